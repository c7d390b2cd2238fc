/*
 * Runs a one-shot handshake on the main thread that picks a secondary display and a stable content
 * size before a game activity is launched, then lets the launched activity take over the
 * controller that was already prepared. start posts beginPreparation, and the controller reports
 * back through offered, waitingForWindow, measured and lostWindow. Either settled or
 * withoutDisplay ends the preparation by calling the continuation once, with a Selection or with
 * null. handoff puts the token on the launch intent and adopt claims it from PENDING; cancel tears
 * everything down unless adopt got there first.
 */
package com.caltania.wowmobile.dualdisplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.caltania.xserver.XServer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class DualDisplayPreparation {
    /**
     * Holds the result passed to the continuation and later to the adopted controller: the chosen
     * display id and the settled content size in pixels.
     */
    public static final class Selection {
        public final int displayId;
        public final int contentWidth;
        public final int contentHeight;

        Selection(int displayId, int contentWidth, int contentHeight) {
            this.displayId = displayId;
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
        }
    }

    /**
     * Holds completed preparations keyed by token until adopt runs in the launched activity; adopt
     * or cancel removes each entry. The values are weak, so an entry here does not keep an
     * otherwise unreferenced preparation alive.
     */
    private static final HashMap<String, WeakReference<DualDisplayPreparation>> PENDING = new HashMap<>();

    private final String token = UUID.randomUUID().toString();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fixed Runnable instances, so removeCallbacks drops exactly what was posted.
     */
    private final Runnable settle = this::settled;
    private final Runnable deadline = this::withoutDisplay;
    private final Runnable abandoned = this::cancel;
    /**
     * Weak, so a pending preparation does not keep a finished activity alive; adopt clears it.
     */
    private final WeakReference<Activity> owner;
    private Consumer<Selection> continuation;
    private DualDisplayController controller;
    private View measuredView;
    private int width;
    private int height;
    private Selection selection;
    /**
     * The field attempted only affects handoff's extra; completed and cancelled are terminal and
     * every callback checks them first; adopted stops cancel from closing a controller that now
     * belongs elsewhere.
     */
    private boolean attempted;
    private boolean completed;
    private boolean cancelled;
    private boolean adopted;

    private DualDisplayPreparation(Activity activity, Consumer<Selection> continuation) {
        owner = new WeakReference<>(activity);
        this.continuation = continuation;
        controller = DualDisplayController.forPreparation(activity, this);
    }

    public static DualDisplayPreparation start(Activity activity, Consumer<Selection> continuation) {
        DualDisplayPreparation preparation = new DualDisplayPreparation(activity, continuation);
        // Begin on the main looper once construction has returned.
        preparation.handler.post(() -> {
            if (preparation.cancelled) return;
            Activity current = preparation.owner.get();
            // The activity may have finished between start and this post, and then nothing is
            // prepared. If beginPreparation returns false, the continuation gets null.
            if (current == null || current.isFinishing() || current.isDestroyed()) {
                preparation.cancel();
            } else if (!preparation.controller.beginPreparation()) {
                preparation.withoutDisplay();
            }
        });
        return preparation;
    }

    void offered() {
        attempted = true;
    }

    /**
     * Each call restarts a 10 s deadline; if settling has not completed before it fires,
     * withoutDisplay ends the preparation with null.
     */
    void waitingForWindow() {
        if (completed || cancelled) return;
        handler.removeCallbacks(deadline);
        handler.postDelayed(deadline, 10_000L);
    }

    /**
     * Debounces size reports. A detached view, or one under 64 px in either dimension, is ignored.
     * An unchanged view and size does nothing, so the timer is not pushed back, and any new size
     * restarts the 120 ms settle timer. For example, reports of 1080x2400 and then 1080x2340
     * within 120 ms settle only on 1080x2340.
     */
    void measured(View view) {
        if (completed || cancelled || view == null || !view.isAttachedToWindow()
                || view.getWidth() < 64 || view.getHeight() < 64) return;
        if (measuredView == view && width == view.getWidth() && height == view.getHeight())
            return;
        measuredView = view;
        width = view.getWidth();
        height = view.getHeight();
        handler.removeCallbacks(settle);
        handler.postDelayed(settle, 120L);
    }

    private void settled() {
        if (completed || cancelled || controller == null) return;
        Activity activity = owner.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            cancel(); return;
        }
        View view = measuredView;
        // A detached view or a size that no longer matches the last report simply returns; the
        // next measured call posts settle again.
        if (view == null || !view.isAttachedToWindow()
                || view.getWidth() != width || view.getHeight() != height) return;
        // Neither the activity nor the panel has focus yet, so the check repeats in 120 ms instead
        // of completing.
        if (!activity.hasWindowFocus() && !controller.hasPanelWindowFocus()) {
            handler.postDelayed(settle, 120L); return;
        }
        int displayId = controller.preparedDisplay();
        if (displayId < 0) { withoutDisplay(); return; }
        selection = new Selection(displayId, width, height);
        completed = true;
        handler.removeCallbacks(deadline);
        measuredView = null;
        // Registered before the continuation runs, so a handoff made inside it finds the token
        // adoptable.
        PENDING.put(token, new WeakReference<>(this));
        // Cleared before the call, so the continuation runs at most once even if it re-enters this
        // object.
        Consumer<Selection> next = continuation;
        continuation = null;
        if (next != null) next.accept(selection);
    }

    void withoutDisplay() {
        if (completed || cancelled) return;
        completed = true;
        handler.removeCallbacks(settle); handler.removeCallbacks(deadline);
        measuredView = null; closeController();
        Consumer<Selection> next = continuation; continuation = null;
        // Posted rather than called directly, and skipped if cancel ran in the meantime or the
        // activity went away; the controller is already closed by now.
        if (next != null) handler.post(() -> {
            Activity activity = owner.get();
            if (!cancelled && activity != null && !activity.isFinishing()
                    && !activity.isDestroyed()) next.accept(null);
        });
    }

    /**
     * Before completion this falls back to no display; after completion it cancels, which drops
     * the PENDING entry and closes the controller.
     */
    void lostWindow() {
        if (!completed) withoutDisplay(); else cancel();
    }

    public boolean isCancelled() { return cancelled; }

    public boolean hasPanelWindowFocus() {
        return controller != null && controller.hasPanelWindowFocus();
    }

    /** Whether the panel window holds focus for a preparation that is neither cancelled nor adopted. */
    public boolean belongsToPanelFocus() {
        return !cancelled && !adopted && hasPanelWindowFocus();
    }

    public void handoff(android.content.Intent intent) {
        // Set whenever a panel was offered, even if preparation later failed, so that adopt calls
        // choiceHandled on a fresh controller.
        if (attempted) intent.putExtra("imito_panel_choice_handled", true);
        if (cancelled || !completed || selection == null || controller == null) return;
        intent.putExtra("imito_panel_preparation", token);
        // Arms a 30 s cancel, so an intent that is never adopted does not leave the controller
        // open; adopt removes this timer.
        handler.removeCallbacks(abandoned);
        handler.postDelayed(abandoned, 30_000L);
    }

    public static DualDisplayController adopt(Activity activity, XServer xServer,
                                              BooleanSupplier grab, Runnable reset) {
        String token = activity.getIntent().getStringExtra("imito_panel_preparation");
        WeakReference<DualDisplayPreparation> reference = token == null ? null : PENDING.remove(token);
        DualDisplayPreparation preparation = reference == null ? null : reference.get();
        // A missing, stale or mismatched preparation is cancelled and replaced with a new
        // controller. This includes one whose controller now reports a different display from the
        // one selected.
        if (preparation == null || preparation.cancelled || preparation.adopted
                || preparation.controller == null || preparation.selection == null
                || preparation.controller.preparedDisplay() != preparation.selection.displayId) {
            if (preparation != null) preparation.cancel();
            DualDisplayController controller = new DualDisplayController(activity, xServer, grab, reset);
            if (activity.getIntent().getBooleanExtra("imito_panel_choice_handled", false))
                controller.choiceHandled();
            return controller;
        }
        DualDisplayController controller = preparation.controller;
        // Ownership moves to the new activity: with controller nulled and adopted set, later
        // cancel or closeController calls leave it alone, and every timer is dropped.
        preparation.adopted = true; preparation.controller = null;
        preparation.measuredView = null; preparation.owner.clear();
        preparation.handler.removeCallbacks(preparation.settle);
        preparation.handler.removeCallbacks(preparation.deadline);
        preparation.handler.removeCallbacks(preparation.abandoned);
        controller.adoptPrepared(activity, xServer, grab, reset, preparation.selection);
        return controller;
    }

    public void cancel() {
        // Repeat calls do nothing; after adoption the controller belongs to the adopting activity
        // and is not closed here.
        if (cancelled || adopted) return;
        cancelled = true; continuation = null; measuredView = null;
        handler.removeCallbacks(settle); handler.removeCallbacks(deadline);
        handler.removeCallbacks(abandoned);
        PENDING.remove(token); closeController();
    }

    private void closeController() {
        // The field is cleared before close, so re-entry sees no controller; detachPreparation
        // runs before close.
        DualDisplayController victim = controller; controller = null;
        if (victim != null) { victim.detachPreparation(this); victim.close(); }
    }
}
