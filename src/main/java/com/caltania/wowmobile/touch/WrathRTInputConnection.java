/*
 * Turns the IME's edit calls into operations on a WrathRTTextInput built from the view's sink, and
 * turns key events and editor actions into key commands on the view. No surrounding text is
 * reported, so the IME sees an empty field and each delete is forwarded as counts rather than
 * applied to a local buffer.
 */
package com.caltania.wowmobile.touch;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

/** IME bridge kept separate from touch: commits are text, key events are commands. */
final class WrathRTInputConnection extends BaseInputConnection {
    private final WrathRTTouchView view;
    private final WrathRTTextInput text;

    WrathRTInputConnection(WrathRTTouchView view) {
        // Passing false means no full editor, so BaseInputConnection keeps no editable text of its
        // own.
        super(view, false);
        this.view = view;
        text = new WrathRTTextInput(view.getTextInputSink());
    }

    @Override public boolean commitText(CharSequence value, int newCursorPosition) {
        text.commit(value); return true;
    }

    @Override public boolean setComposingText(CharSequence value, int newCursorPosition) {
        text.compose(value); return true;
    }

    @Override public boolean finishComposingText() { text.finishComposition(); return true; }

    @Override public boolean deleteSurroundingText(int before, int after) {
        text.delete(before, after); return true;
    }

    @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
        // Code point counts are passed straight through as character counts.
        return deleteSurroundingText(before, after);
    }

    @Override public CharSequence getTextBeforeCursor(int n, int flags) { return ""; }
    @Override public CharSequence getTextAfterCursor(int n, int flags) { return ""; }
    @Override public CharSequence getSelectedText(int flags) { return ""; }
    @Override public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) { return null; }

    @Override public boolean performEditorAction(int actionId) {
        text.finishComposition();
        // Next sends Tab, Previous is declined, every other action sends Enter.
        if (actionId == EditorInfo.IME_ACTION_NEXT) view.sendImeKey(KeyEvent.KEYCODE_TAB);
        else {
            if (actionId == EditorInfo.IME_ACTION_PREVIOUS) return false;
            view.sendImeKey(KeyEvent.KEYCODE_ENTER);
        }
        // The view is told of the action after its key is sent; a declined Previous skips both.
        view.onImeAction(actionId);
        return true;
    }

    @Override public boolean sendKeyEvent(KeyEvent event) {
        // An Enter or numpad Enter release that is not canceled also notifies the view, but only
        // the forwarding result is returned.
        boolean forwarded = view.sendImeKeyEvent(event);
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
            view.onImeEnterKey();
        return forwarded;
    }

    @Override public void closeConnection() { text.finishComposition(); super.closeConnection(); }
    /**
     * Context menu actions such as paste are always declined.
     */
    @Override public boolean performContextMenuAction(int id) { return false; }
}
