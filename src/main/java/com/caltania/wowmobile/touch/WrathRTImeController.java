/*
 * Keeps the soft keyboard in step with the touch editor and, while the keyboard is up, scales and
 * shifts the container so the focused field stays in view. Insets arrive from the decor's
 * apply-insets listener, from the end of an IME animation and from parent layout passes. Each path
 * funnels into updateInsets through one posted Runnable, which is removed before reposting so that
 * a burst collapses into a single pass. show and hide track a requested flag plus the editor's
 * field and revision, so input is restarted only when the target changes. dispose detaches
 * everything and sets disposed, which show, receiveInsets and updateInsets check.
 */
package com.caltania.wowmobile.touch;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/** Shows and hides the IME and fits the game surface around the focused field. */
public final class WrathRTImeController {
    private final Activity activity;
    private final View container;
    private final View parent;
    private final View decor;
    private final WrathRTTouchView editor;
    private final InputMethodManager manager;
    private final boolean automaticZoom;
    private final boolean automaticKeyboard;
    /**
     * IME visibility as last seen by updateInsets; it gates the editor-bounds callback.
     */
    private boolean visible;
    /**
     * Set by show and cleared by hide or by an IME seen to close; it suppresses duplicate requests
     * and cancels a pending showSoftInput.
     */
    private boolean requested;
    private boolean disposed;
    private long editorRevision = -1;
    /**
     * Most recent insets from a listener, preferred over the decor's root insets.
     */
    private WindowInsets lastInsets;
    private WrathRTTouchView.TextField field;
    /**
     * A single instance, so removeCallbacks can cancel a pass that is already pending.
     */
    private final Runnable applyInsets = this::updateInsets;
    private final Rect visibleFrame = new Rect();
    private final int[] location = new int[2];
    private int resizeLogs;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateInsets;

    public WrathRTImeController(Activity activity, View container, View parent, WrathRTTouchView editor,
                                boolean automaticKeyboard, boolean automaticZoom) {
        this.automaticKeyboard = automaticKeyboard;
        this.automaticZoom = automaticZoom;
        this.activity = activity;
        this.container = container;
        this.parent = parent;
        decor = activity.getWindow().getDecorView();
        this.editor = editor;
        manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // ADJUST_NOTHING stops the window from resizing or panning for the IME, because this class
        // fits the container itself; without the automatic keyboard the IME starts always hidden.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        | (automaticKeyboard ? WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));
        parent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Records the insets and still lets the decor apply them normally.
        decor.setOnApplyWindowInsetsListener((view, insets) -> { receiveInsets(insets); return view.onApplyWindowInsets(insets); });
        // CONTINUE_ON_SUBTREE still dispatches the animation to children; onProgress passes insets
        // through unchanged, and only the end of an animation that includes the IME triggers a
        // refit.
        decor.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override public void onEnd(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) receiveInsets(decor.getRootWindowInsets());
            }
            @Override public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) { return insets; }
        });
        // Forces a first dispatch so lastInsets is filled without waiting for a system change.
        decor.requestApplyInsets();
        editor.setImeDismissCallback(this::hide);
        // Field moves matter only while the keyboard is visible, since only then is a transform
        // applied.
        editor.setEditorBoundsCallback(() -> { if (visible && !disposed) { parent.removeCallbacks(applyInsets); parent.post(applyInsets); } });
    }

    private void receiveInsets(WindowInsets insets) {
        // Null insets are ignored, so lastInsets keeps its previous value.
        if (disposed || insets == null) return;
        lastInsets = insets;
        parent.removeCallbacks(applyInsets);
        parent.post(applyInsets);
    }

    public void showAutomatically() {
        if (automaticKeyboard) {
            show();
        } else if (!disposed && editor.isAttachedToWindow()) {
            editor.requestFocus();
        }
    }

    /**
     * Held inputs are released and the editor focused before the IME is requested. A repeat call
     * for the same field and revision while a request is pending does nothing. A new field or
     * revision restarts input so the IME rebinds. showSoftInput is posted and rechecks requested,
     * so a hide in between cancels it.
     */
    public void show() {
        if (disposed || !editor.isAttachedToWindow()) return;
        editor.releaseAllInputs();
        editor.requestFocus();
        final boolean changedField = field != editor.getTextField();
        final boolean changedRevision = editorRevision != editor.getEditorRevision();
        field = editor.getTextField();
        editorRevision = editor.getEditorRevision();
        if (!requested || changedField || changedRevision) {
            requested = true;
            parent.post(applyInsets);
            if (changedField || changedRevision) if (manager != null) manager.restartInput(editor);
            editor.post(() -> { if (requested && !disposed && manager != null) manager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT); });
        }
    }

    public boolean hide() {
        // Returns whether anything was shown or pending. The composition is ended before the IME
        // is hidden through both the input manager and the insets controller; the final insets
        // request reposts updateInsets so it sees the close.
        boolean changed = requested || visible;
        editor.finishImeComposition();
        requested = false; if (manager != null) manager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        if (decor.getWindowInsetsController() != null) decor.getWindowInsetsController().hide(WindowInsets.Type.ime());
        decor.requestApplyInsets(); editor.releaseAllInputs();
        return changed;
    }

    private void updateInsets() {
        // Does nothing until the parent has been laid out.
        if (disposed || parent.getHeight() <= 0) return;
        WindowInsets insets = lastInsets != null ? lastInsets : decor.getRootWindowInsets();
        final boolean wasVisible = visible;
        int keyboardHeight;
        final boolean imeVisible;
        if (insets != null) {
            imeVisible = insets.isVisible(WindowInsets.Type.ime());
            keyboardHeight = imeVisible ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
        } else {
            // Without insets, infer the keyboard from how much of the parent the visible frame hides.
            parent.getWindowVisibleDisplayFrame(visibleFrame);
            parent.getLocationOnScreen(location);
            final int bottom = location[1] + parent.getHeight();
            keyboardHeight = bottom - visibleFrame.bottom;
            // Example: with a parent 1000 tall, a 300 gap counts as a keyboard because it exceeds
            // 150; a 100 gap is treated as none.
            imeVisible = keyboardHeight > parent.getHeight() * .15f;
            if (!imeVisible) keyboardHeight = 0;
        }
        // An IME that closed on its own clears requested, so the next show asks again.
        if (wasVisible && !imeVisible) requested = false;
        visible = imeVisible;
        // The parent's top in window coordinates is what contentHeight subtracts along with the
        // inset.
        parent.getLocationInWindow(location);
        final int adjustedHeight = WrathRTImeBounds.contentHeight(
                parent.getHeight(), location[1], decor.getHeight(), keyboardHeight, imeVisible);
        final ViewGroup.LayoutParams layout = container.getLayoutParams();
        // A transform is computed only for a visible keyboard with nonzero height; otherwise the
        // identity values below reset the container.
        final boolean fitToKeyboard = imeVisible && keyboardHeight > 0;
        final ViewGroup.MarginLayoutParams marginLayout = layout instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) layout : null;
        // Any margins, or a height other than MATCH_PARENT, are reset so the container fills the
        // parent; fitting is done only through scale and translation. Held inputs are released
        // whenever the geometry changes.
        if ((marginLayout != null
                && (marginLayout.bottomMargin != 0 || marginLayout.leftMargin != 0
                    || marginLayout.rightMargin != 0 || marginLayout.topMargin != 0))
                || layout.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            editor.releaseAllInputs();
            if (marginLayout != null) {
                marginLayout.bottomMargin = marginLayout.leftMargin = marginLayout.rightMargin = marginLayout.topMargin = 0;
                layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            container.setLayoutParams(layout);
            if (++resizeLogs <= 12) {
                decor.getHeight();
            }
        }
        float scale = 1f, translationX = 0f, translationY = 0f;
        if (fitToKeyboard) {
            final RectF focus = editor.getEditorBounds();
            // Uses the shrunken height when contentHeight found one, else the full parent; the
            // padding is 16dp in pixels.
            final float[] transform = WrathRTImeBounds.focusTransform(
                    container.getWidth(), adjustedHeight > 0 ? adjustedHeight : parent.getHeight(),
                    focus.left, focus.top, focus.right, focus.bottom,
                    16f * activity.getResources().getDisplayMetrics().density, automaticZoom);
            scale = transform[0];
            translationX = transform[1];
            translationY = transform[2];
        }
        // Writes only on change, so repeated passes with nothing moved do not release inputs.
        if (container.getScaleX() != scale || container.getTranslationX() != translationX
                || container.getTranslationY() != translationY) {
            editor.releaseAllInputs();
            // With the pivot at top-left, focusTransform's translation is measured from the
            // unscaled origin.
            container.setPivotX(0); container.setPivotY(0);
            container.setScaleX(scale); container.setScaleY(scale);
            container.setTranslationX(translationX); container.setTranslationY(translationY);
        }
    }

    /**
     * Hides the IME and restores the identity transform before removing every listener and pending
     * pass. The observer is checked with isAlive because using a dead ViewTreeObserver throws.
     */
    public void dispose() {
        hide();
        container.setScaleX(1f); container.setScaleY(1f);
        container.setTranslationX(0f); container.setTranslationY(0f);
        disposed = true;
        editor.setEditorBoundsCallback(null); parent.removeCallbacks(applyInsets);
        editor.setImeDismissCallback(null);
        decor.setOnApplyWindowInsetsListener(null); decor.setWindowInsetsAnimationCallback(null);
        if (parent.getViewTreeObserver().isAlive()) parent.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
}
