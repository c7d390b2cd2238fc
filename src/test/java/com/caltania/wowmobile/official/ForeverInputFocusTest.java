/*
 * Tests ForeverInputFocus.restore against an X server holding a launcher toplevel and a game
 * toplevel, each named through WM_CLASS, where the game's unnamed child is the key window. Focus
 * starts on the launcher, and restore should move it into the game once, sending one focus-out and
 * one focus-in, then do nothing on a repeat call. It must leave focus where it is when a dialog
 * transient for the game already holds it, when the game is unmapped, or when the game's
 * descendants are disabled.
 */
package com.caltania.wowmobile.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltania.xserver.Atom;
import com.caltania.xserver.Property;
import com.caltania.xserver.ScreenInfo;
import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;
import com.caltania.xserver.XServer;
import com.caltania.xserver.events.Event;
import com.caltania.xserver.events.FocusNotify;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForeverInputFocusTest {
    /**
     * 1 << 21, the X11 focus-change event mask bit, so these windows receive focus events.
     */
    private static final int FOCUS_CHANGE = 2097152;
    private XServer server;
    private WindowManager windows;
    private Window launcher;
    private Window game;
    private Window gameView;

    @Before
    public void setUp() {
        server = new XServer(new ScreenInfo(1280, 720));
        windows = server.windowManager;
        launcher = toplevel(0x200001, "battle.net.exe");
        game = toplevel(0x400001, "wow.exe");
        // The game's drawing child has no class name and is the one that takes keys.
        gameView = windows.createWindow(0x400002, game, 0, 0, 1280, 720);
        // Selects key presses (mask bit 1) as well as focus changes.
        gameView.setEventMask(1 | FOCUS_CHANGE);
        windows.mapWindow(gameView);
        windows.setFocus(launcher, WindowManager.FocusRevertTo.PARENT);
    }

    private Window toplevel(int id, String className) {
        Window window = windows.createWindow(id, windows.rootWindow, 0, 0, 1280, 720);
        // WM_CLASS holds an instance name and a class name, each NUL-terminated, as 8-bit
        // ISO-8859-1 text; here both are the same.
        windows.changeProperty(window, new Property(Atom.WM_CLASS, Atom.intern("STRING"), 8,
                (className + "\0" + className + "\0").getBytes(StandardCharsets.ISO_8859_1)));
        window.setEventMask(FOCUS_CHANGE);
        windows.mapWindow(window);
        return window;
    }

    @Test
    public void movesFocusFromTheLauncherIntoTheGameOnce() {
        ForeverInputFocus.restore(server, gameView);

        assertSame(gameView, windows.getFocusedWindow());
        assertFocus(launcher.getDeliveredEvents(), false, launcher.id);
        assertFocus(gameView.getDeliveredEvents(), true, gameView.id);

        // Focus already inside the game window: nothing is sent again.
        ForeverInputFocus.restore(server, gameView);
        // A second restore adds no events, so each window still holds exactly its one focus event.
        assertEquals(1, launcher.getDeliveredEvents().size());
        assertEquals(1, gameView.getDeliveredEvents().size());
    }

    @Test
    public void leavesFocusAloneWhenItBelongsOrCannotMove() {
        // A dialog transient for the game already belongs to it.
        Window dialog = windows.createWindow(0x400003, windows.rootWindow, 100, 100, 300, 150);
        windows.changeProperty(dialog, new Property(Atom.WM_TRANSIENT_FOR, Atom.intern("WINDOW"), 32, new byte[] {1, 0, 0x40, 0}));
        windows.mapWindow(dialog);
        windows.setFocus(dialog, WindowManager.FocusRevertTo.PARENT);
        ForeverInputFocus.restore(server, gameView);
        assertSame(dialog, windows.getFocusedWindow());

        // The game hidden: focus stays on the launcher.
        windows.setFocus(launcher, WindowManager.FocusRevertTo.PARENT);
        windows.unmapWindow(game);
        ForeverInputFocus.restore(server, gameView);
        assertSame(launcher, windows.getFocusedWindow());

        // The key window disabled: focus stays too.
        windows.mapWindow(game);
        game.disableAllDescendants();
        ForeverInputFocus.restore(server, gameView);
        assertSame(launcher, windows.getFocusedWindow());
        // The launcher has no delivered events at all in this test, so none of the refused cases
        // sent it a focus change.
        assertTrue(launcher.getDeliveredEvents().isEmpty());
    }

    /**
     * Expects exactly one delivered event, a FocusNotify with X11's FocusIn code 9 or FocusOut
     * code 10, naming the given window.
     */
    private static void assertFocus(List<Event> events, boolean in, int window) {
        assertEquals(1, events.size());
        FocusNotify event = (FocusNotify) events.get(0);
        assertEquals(in ? 9 : 10, event.code);
        assertEquals(window, event.window);
    }
}
