/*
 * Hosts the GL surface that shows the X server: it sets up an OpenGL ES 3 context, hands drawing
 * to a GLRenderer and redraws only on request. When the server uses native hardware buffers, or
 * once enableVortekFrameQueue is called, GL-thread work goes into a NativeFrameQueue rather than
 * straight onto the GL thread. beforeNativeFrameDraw is the public hook that advances that queue
 * before a draw. The presentationPaused flag, set around pause and resume, keeps queued frames
 * from being applied while no surface is usable. Frame-rate hints go to both the window and the
 * surface, and are reapplied whenever a new surface is created.
 */
package com.caltania.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.caltania.renderer.GLRenderer;
import com.caltania.renderer.NativeFrameQueue;
import com.caltania.xserver.XServer;

@SuppressLint("ViewConstructor")
public class XServerView extends GLSurfaceView {
    private final GLRenderer renderer;
    /**
     * Null means plain GLSurfaceView event queuing; volatile because enableVortekFrameQueue may
     * create it on another thread while the GL thread reads it.
     */
    private volatile NativeFrameQueue nativeFrames;
    private volatile boolean vortekFrameEvents;
    private volatile boolean presentationPaused;
    private float targetFrameRate;

    public XServerView(Context context, XServer xServer) {
        super(context);
        nativeFrames = xServer.nativeHardwareBuffers ? new NativeFrameQueue() : null;
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setEGLContextClientVersion(3);
        // Eight bits each for red, green, blue and alpha, with no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setPreserveEGLContextOnPause(true);

        renderer = new GLRenderer(this, xServer);
        setRenderer(renderer);
        // Nothing is drawn until requestRender is called, which every queuing method below does.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public void enableVortekFrameQueue() {
        if (nativeFrames == null) {
            // Use queue as Vortek frame event marker.
            nativeFrames = new NativeFrameQueue();
        }
        vortekFrameEvents = true;
    }

    public boolean isPresentationPaused() {
        return presentationPaused;
    }

    @Override
    public void onPause() {
        // Set before the GL thread pauses, so an applyVortekFrameEvent that is already queued sees
        // it and skips applying a frame.
        presentationPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared only after the GL thread resumes; the render request then draws whatever built
        // up while paused.
        presentationPaused = false;
        requestRender();
    }

    @Override
    public void queueEvent(Runnable r) {
        if (nativeFrames == null) {
            super.queueEvent(r);
            return;
        }
        // Ordinary events are added with false and native frames with true, so the queue can tell
        // them apart; in this mode only the Vortek trigger reaches the GL thread's own queue.
        nativeFrames.add(r, false);
        if (vortekFrameEvents) {
            super.queueEvent(this::applyVortekFrameEvent);
        }
        requestRender();
    }

    public void queueNativeFrame(Runnable r) {
        if (nativeFrames == null) {
            super.queueEvent(r);
            requestRender();
            return;
        }
        nativeFrames.add(r, true);
        if (vortekFrameEvents) {
            super.queueEvent(this::applyVortekFrameEvent);
        }
        requestRender();
    }

    private void applyVortekFrameEvent() {
        // Only apply frames while a GL context and draw surface are current.
        if (presentationPaused || EGL14.EGL_NO_CONTEXT.equals(EGL14.eglGetCurrentContext())
                || EGL14.EGL_NO_SURFACE.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))) return;
        nativeFrames.beforeDraw();
        requestRender();
    }

    public void beforeNativeFrameDraw() {
        if (nativeFrames == null) return;
        nativeFrames.beforeDraw();
        // Keeps requesting draws until hasPending reports nothing left.
        if (nativeFrames.hasPending()) requestRender();
    }

    public void requestContentRender() {
        // Ignored while the queue reports it is applying the current frame, so applying a frame
        // does not queue an extra redraw.
        if (nativeFrames != null && nativeFrames.isApplyingCurrentFrame()) return;
        requestRender();
    }

    public void queueStatusEvent(Runnable r) {
        // Goes straight to the GL thread and bypasses the frame queue even when one exists.
        super.queueEvent(r);
    }

    public void setTargetFrameRate(int targetFrameRate) {
        this.targetFrameRate = targetFrameRate;
        if (getContext() instanceof Activity) {
            Window window = ((Activity)getContext()).getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Refresh-rate hint for the display mode; only set when the view sits in an Activity
            // window.
            layoutParams.preferredRefreshRate = this.targetFrameRate;
            window.setAttributes(layoutParams);
        }
        applyFrameRate();
    }

    private void applyFrameRate() {
        Surface surface = getHolder().getSurface();
        // Before surfaceCreated the surface may be missing or invalid, so the request is made
        // again from there.
        if (surface == null || !surface.isValid()) return;
        try {
            // Asks only for a switch that can happen without visible interruption.
            surface.setFrameRate(targetFrameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Ignore rejected frame rate requests.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        applyFrameRate();
    }
}
