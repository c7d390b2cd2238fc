/*
 * Stand-in for the channel to the helper program inside the Wine guest that turns camera drags
 * into native mouse-look. The drag/move/release shape is the existing CameraGestureQueue, run on
 * one sender thread; its commands (8 right button down, 1 move, 16 right button up) go to where
 * the helper would receive them, which here is a record the app and tests can read. Until the
 * helper reports itself connected (setReady), isReady is false.
 */
package com.caltania.winhandler;

import android.os.SystemClock;

import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WinHandler {
    private final XServer xServer;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WinHandler");
        thread.setDaemon(true);
        return thread;
    });
    private final CameraGestureQueue camera;
    private final List<int[]> sentCommands = new ArrayList<>();
    private volatile boolean ready;

    public WinHandler(XServer xServer) {
        this.xServer = xServer;
        camera = new CameraGestureQueue(sender::execute, this::send, SystemClock::uptimeMillis);
    }

    public boolean isReady() {
        return ready;
    }

    /** The guest helper connected (true) or went away (false). */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * A drag holds the right button through the helper; with sprintAssist it holds the keypad
     * divide key instead, as the touch fallback does, while the motion still goes to the helper.
     */
    public void cameraDrag(boolean pressed, boolean sprintAssist) {
        sender.execute(() -> {
            if (!pressed) camera.end();
            else if (!sprintAssist) camera.begin();
            else camera.begin(() -> xServer.injectKeyPress(XKeycode.KEY_KP_DIVIDE),
                    () -> xServer.injectKeyRelease(XKeycode.KEY_KP_DIVIDE));
        });
    }

    public void cameraMove(int dx, int dy) {
        sender.execute(() -> camera.move(dx, dy));
    }

    /** Every command sent to the helper as {command, dx, dy}, oldest first. */
    public List<int[]> getSentCommands() {
        synchronized (sentCommands) {
            return new ArrayList<>(sentCommands);
        }
    }

    private void send(int command, int dx, int dy) {
        synchronized (sentCommands) {
            sentCommands.add(new int[] {command, dx, dy});
        }
    }
}
