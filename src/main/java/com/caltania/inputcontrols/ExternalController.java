/*
 * Tells game controllers and their keys apart from keyboards and touch input by input source.
 */
package com.caltania.inputcontrols;

import android.view.InputDevice;
import android.view.KeyEvent;

public final class ExternalController {
    private ExternalController() {}

    /** A device with gamepad buttons or joystick axes; null (an unknown device id) is not one. */
    public static boolean isGameController(InputDevice device) {
        return device != null && isControllerSource(device.getSources());
    }

    /**
     * A key from a gamepad or joystick source, or a gamepad button code. D-pad codes alone do not
     * count: a keyboard's arrow keys send them too.
     */
    public static boolean isGameControllerKey(KeyEvent event) {
        return isControllerSource(event.getSource()) || KeyEvent.isGamepadButton(event.getKeyCode());
    }

    private static boolean isControllerSource(int sources) {
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}
