package com.caltania.wowmobile;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * On a device, the launcher's base context (ImitoLanguage.context: a configuration context made
 * from the activity's context) reports the activity's display; under Robolectric the activity's
 * base context is not a UI context, so getDisplay() throws. This answers with the default display,
 * as the phone does. Use with @Config(shadows = DeviceDisplayContext.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceDisplayContext extends ShadowContextImpl {
    @RealObject private Context realContext;

    @Implementation
    public Display getDisplay() {
        return realContext.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }
}
