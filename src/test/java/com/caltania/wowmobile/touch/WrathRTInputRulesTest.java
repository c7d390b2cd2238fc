/*
 * Checks the input rules of the game screen and of the login detector, driving them with plain
 * values and times. WowGamepadRouter turns pad buttons and sticks into keys sent to a Sink.
 * WrathRTInputRouter decides, per touch contact, whether a finger moves the stick, turns the
 * camera or presses the interface. WrathRTLoginDetector debounces probe results and matches edges
 * in pixel bands. The routers are configured with scheme, context, geometry or game-state calls
 * before any event. Their sinks here record only held keys and event strings, which are all the
 * assertions read.
 */
package com.caltania.wowmobile.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltania.xserver.XKeycode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** The routing rules the game screen's input rests on, and the login detector's. */
public class WrathRTInputRulesTest {
    /** In console-port world mode each layout's modifier pair holds Shift and Ctrl; the spare shoulder is F7. */
    @Test
    public void modifierLayers() {
        // Per layout, the first two buttons of a row hold Shift and Ctrl, and the third is the
        // spare shoulder that gives F7.
        WowGamepadRouter.Button[][] layers = {
                {WowGamepadRouter.Button.LT, WowGamepadRouter.Button.RT, WowGamepadRouter.Button.LB},
                {WowGamepadRouter.Button.LB, WowGamepadRouter.Button.LT, WowGamepadRouter.Button.RB},
                {WowGamepadRouter.Button.LB, WowGamepadRouter.Button.RB, WowGamepadRouter.Button.LT}};
        for (int layout = 0; layout < 3; layout++) {
            Set<XKeycode> held = EnumSet.noneOf(XKeycode.class);
            WowGamepadRouter router = new WowGamepadRouter(pad(held), layout);
            router.consolePort(true, false, false, false);
            router.context(true, false);
            router.activate();
            // The three buttons plus A end with Shift, Ctrl, F7 and F11 held, so A adds F11 here.
            for (WowGamepadRouter.Button button : layers[layout]) router.button(button, true, 0L);
            router.button(WowGamepadRouter.Button.A, true, 0L);
            assertEquals(EnumSet.of(XKeycode.KEY_SHIFT_L, XKeycode.KEY_CTRL_L, XKeycode.KEY_F7, XKeycode.KEY_F11), held);
            // Releasing the row's first button drops Shift, which shows that button holds Shift in
            // every layout.
            router.button(layers[layout][0], false, 0L);
            assertFalse(held.contains(XKeycode.KEY_SHIFT_L));
        }
        // Outside the console-port scheme only the triggers are modifiers, whatever the layout.
        WowGamepadRouter router = new WowGamepadRouter(pad(EnumSet.noneOf(XKeycode.class)), 2);
        router.context(true, false);
        assertTrue(router.isModifier(WowGamepadRouter.Button.LT));
        assertFalse(router.isModifier(WowGamepadRouter.Button.LB));
    }

    /** After a scheme change the sticks must come back to neutral first, also across a context change. */
    @Test
    public void sticksReturnToNeutralAfterASchemeChange() {
        WowGamepadRouter router = new WowGamepadRouter(pad(EnumSet.noneOf(XKeycode.class)), 0);
        router.consolePort(true, false, false, false);
        router.context(true, false);
        assertFalse(router.canTakeMotion());
        // Only a report of all four axes at zero lets motion through again.
        router.axes(0f, 0f, 0f, 0f);
        assertTrue(router.canTakeMotion());
    }

    /** One finger owns the stick; a second one there is ignored; a native crafting window takes its touches from the camera. */
    @Test
    public void touchOwners() {
        List<String> events = new ArrayList<>();
        Set<XKeycode> held = EnumSet.noneOf(XKeycode.class);
        WrathRTInputRouter router = new WrathRTInputRouter(touch(events, held));
        router.setPlayModeAvailable(true);
        // The geometry is 1672 × 941 px at scale 1, so the crafting rectangle covers x 836..1337.6
        // and y 188.2..470.5.
        router.setControlGeometry(new WrathRTControlGeometry(1672f, 941f, 1f, null, false));
        WrathRTGameState world = new WrathRTGameState(true, 1, 5, 1_000L);
        world.craftingRect = new float[]{.5f, .2f, .3f, .3f};
        router.applyGameState(world, null, 1_000L);
        assertEquals(WrathRTInputRouter.Mode.PLAY, router.getMode());

        router.down(0, 243f, 704f, 1_010L);
        // Moving the first contact 84 px up from its start on the stick holds W.
        router.moveContact(0, 243f, 620f, 1_020L);
        assertEquals(EnumSet.of(XKeycode.KEY_W), held);
        // The second finger on the stick moves down and lifts without changing the held keys,
        // because the first owns the stick.
        router.down(1, 250f, 700f, 1_030L);
        router.moveContact(1, 250f, 790f, 1_040L);
        router.up(1, 250f, 790f, 1_050L);
        assertEquals(EnumSet.of(XKeycode.KEY_W), held);
        // Lifting the owning finger releases every held key.
        router.up(0, 243f, 620f, 1_060L);
        assertTrue(held.isEmpty());

        // A drag outside the crafting window (x 0.5..0.8, y 0.2..0.5 of the screen) turns the
        // camera; inside it the same drag is an interface press.
        router.down(2, 600f, 400f, 1_100L);
        router.moveContact(2, 700f, 420f, 1_110L);
        router.up(2, 700f, 420f, 1_120L);
        assertTrue(events.contains("camera true"));
        assertFalse(events.contains("button LEFT true"));
        events.clear();
        // A drag at x 1000..1100, y 300..320 lies inside the crafting window, so it is a
        // left-button press.
        router.down(3, 1_000f, 300f, 1_200L);
        router.moveContact(3, 1_100f, 320f, 1_210L);
        router.up(3, 1_100f, 320f, 1_220L);
        assertTrue(events.contains("button LEFT true"));
        assertFalse(events.contains("camera true"));
    }

    /** Two matching probes confirm, two misses end it, and a long gap starts over. */
    @Test
    public void loginDetectorDebounces() {
        WrathRTLoginDetector detector = new WrathRTLoginDetector();
        assertFalse(detector.observe(true, 0L));
        // The second matching probe, 500 ms after the first, confirms.
        assertTrue(detector.observe(true, 500L));
        // One miss keeps the confirmation; the second, at 1 500, ends it.
        assertTrue(detector.observe(false, 1_000L));
        assertFalse(detector.observe(false, 1_500L));
        assertFalse(detector.observe(true, 2_000L));
        assertTrue(detector.observe(true, 2_500L));
        // After a 2 500 ms gap, the match starts over, so one probe is not enough.
        assertFalse(detector.observe(true, 5_000L));
        // A probe stamped before the previous one does not complete a pair.
        assertFalse(detector.observe(true, 4_900L));
    }

    /** A frame line needs a lit row across the band beside a dark one; the side form needs six rows. */
    @Test
    public void loginEdges() {
        // The band is 20 pixels wide and 4 rows high; filling indexes 20..39 lights row 1 while
        // rows 0, 2 and 3 stay dark.
        int[] band = new int[20 * 4];
        java.util.Arrays.fill(band, 20, 40, 0xb0b0b0);
        assertTrue(WrathRTLoginDetector.matchesEdge(band, 20, 4));
        // Darkening columns 5..7 of row 1 breaks the lit row, so it no longer spans the band.
        java.util.Arrays.fill(band, 25, 28, 0x101010);
        assertFalse(WrathRTLoginDetector.matchesEdge(band, 20, 4));
        // With every row lit, no dark row lies beside a lit one.
        java.util.Arrays.fill(band, 0xb0b0b0);
        assertFalse(WrathRTLoginDetector.matchesEdge(band, 20, 4));
        int[] side = new int[5 * 6];
        // Side form: column 2 is lit in each of six rows of a 5-wide band.
        for (int row = 0; row < 6; row++) side[row * 5 + 2] = 0xc0c0c0;
        assertTrue(WrathRTLoginDetector.matchesEdge(side, 5, 6, true));
        // Read as five rows, the same column falls short of the six the side form needs.
        assertFalse(WrathRTLoginDetector.matchesEdge(side, 5, 5, true));
        // Read as 6 wide without the side flag, the lit pixels fall on different columns of each
        // row, so no row is lit across.
        assertFalse(WrathRTLoginDetector.matchesEdge(side, 6, 6));
        assertEquals(1, WrathRTLoginDetector.fieldAt(1, 836f, 493f, 16f / 9f));
        assertEquals(0, WrathRTLoginDetector.fieldAt(0, 836f, 493f, 16f / 9f));
    }

    private static WowGamepadRouter.Sink pad(Set<XKeycode> held) {
        return new WowGamepadRouter.Sink() {
            // Only key changes are recorded, as the set of keys currently held; the other
            // callbacks do nothing.
            @Override public void key(XKeycode key, boolean down) { if (down) held.add(key); else held.remove(key); }
            @Override public void camera(boolean on) { }
            @Override public void cameraMove(float dx, float dy) { }
            @Override public void mouse(boolean right, boolean down) { }
            @Override public void bank(boolean second) { }
            @Override public void pointer(float x, float y) { }
            @Override public void cursor(boolean visible) { }
            @Override public void scroll(int detents) { }
            @Override public void escape() { }
            @Override public void keyboard() { }
            @Override public void inventory() { }
        };
    }

    private static WrathRTInputRouter.Sink touch(List<String> events, Set<XKeycode> held) {
        return new WrathRTInputRouter.Sink() {
            @Override public void pointer(float x, float y) { }
            @Override public void relativePointer(float dx, float dy) { }
            // Buttons and camera drags are recorded as strings such as "button LEFT true" and
            // "camera true", which touchOwners searches for.
            @Override public void button(WrathRTInputRouter.MouseButton button, boolean down) { events.add("button " + button + " " + down); }
            @Override public void cameraDrag(boolean down, boolean throughUi) { events.add("camera " + down); }
            @Override public void key(XKeycode key, boolean down) { if (down) held.add(key); else held.remove(key); }
            @Override public void scroll(int clicks) { }
            @Override public void modeChanged(WrathRTInputRouter.Mode mode) { }
            @Override public void menuRequested() { }
            @Override public void keyboardRequested() { }
        };
    }
}
