/*
 * Stand-in for the GL renderer that draws the X server's screen into XServerView's GLES 3 surface.
 * It draws nothing: the screen's content is a bitmap that the game screen or a test hands over with
 * drawScreen, which then draws one frame as the GL thread would. Every frame first runs the view's
 * queued GL work (beforeNativeFrameDraw). Window changes on the X server ask the view for a frame
 * through requestContentRender. While a companion capture is set, each frame's HUD strip (the right
 * 1 - mainFraction of the canvas) goes to it as a DualHudReadback.Frame; a new canvas or context,
 * or losing the screen, invalidates the frames captured before.
 */
package com.caltania.renderer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.caltania.widget.XServerView;
import com.caltania.wowmobile.WrathRTRenderArea;
import com.caltania.wowmobile.dualdisplay.DualHudGeometry;
import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;
import com.caltania.xserver.XServer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
    public interface CompanionFrames {
        void frame(DualHudReadback.Frame frame, DualHudGeometry geometry);

        void invalidated();
    }

    private final XServerView view;
    private final DualHudReadback readback = new DualHudReadback();
    private float companionFraction;
    private CompanionFrames companionFrames;
    private volatile boolean companionCrop;
    private Bitmap screen;

    public GLRenderer(XServerView view, XServer xServer) {
        this.view = view;
        xServer.windowManager.addOnWindowModificationListener(new WindowManager.OnWindowModificationListener() {
            @Override public void onUpdateWindowContent(Window window) { view.requestContentRender(); }
            @Override public void onUpdateWindowGeometry(Window window, boolean sizeChanged) { view.requestContentRender(); }
            @Override public void onMapWindow(Window window) { view.requestContentRender(); }
            @Override public void onUnmapWindow(Window window) { view.requestContentRender(); }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context: frames read back from the old one are gone.
        invalidateCompanion();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        invalidateCompanion();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        view.beforeNativeFrameDraw();
        captureCompanion();
    }

    /** Hands over the screen's content and draws a frame of it; null means the screen is gone. */
    public void drawScreen(Bitmap screen) {
        boolean newCanvas;
        synchronized (this) {
            Bitmap previous = this.screen;
            this.screen = screen;
            newCanvas = screen == null || previous == null || previous.getWidth() != screen.getWidth()
                    || previous.getHeight() != screen.getHeight();
        }
        if (newCanvas) invalidateCompanion();
        onDrawFrame(null);
    }

    /** mainFraction is the world's share of the canvas width; null frames (or 0) stop the capture. */
    public synchronized void setCompanionCapture(float mainFraction, CompanionFrames frames) {
        if (frames == null || !(mainFraction > 0f && mainFraction < 1f)) {
            companionFrames = null;
            companionFraction = 0f;
            return;
        }
        companionFraction = mainFraction;
        companionFrames = frames;
        view.requestContentRender();
    }

    /** true shows only the world part (the left mainWidth) of the canvas on the phone. */
    public void setCompanionCrop(boolean crop) {
        companionCrop = crop;
        view.requestContentRender();
    }

    public boolean isCompanionCropped() {
        return companionCrop;
    }

    private void invalidateCompanion() {
        CompanionFrames frames;
        synchronized (this) {
            readback.invalidate();
            frames = companionFrames;
        }
        if (frames != null) frames.invalidated();
    }

    private void captureCompanion() {
        CompanionFrames frames;
        DualHudReadback.Frame frame;
        DualHudGeometry geometry;
        synchronized (this) {
            frames = companionFrames;
            if (frames == null || screen == null || screen.isRecycled()) return;
            WrathRTRenderArea canvas = new WrathRTRenderArea(0, 0, screen.getWidth(), screen.getHeight());
            int mainWidth = Math.round(canvas.width * companionFraction);
            if (mainWidth >= canvas.width) return;
            try {
                geometry = new DualHudGeometry(canvas, mainWidth);
            } catch (IllegalArgumentException e) {
                geometry = null;
            }
            frame = readback.capture(screen, mainWidth, canvas.width - mainWidth);
        }
        frames.frame(frame, geometry);
    }
}
