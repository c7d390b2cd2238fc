/*
 * Each edit first backspaces over the composition that the sink still holds and then writes the
 * new text. The only state is the number of uncommitted code points.
 */
package com.caltania.wowmobile.touch;

/** Forwards IME composition and commits to a key sink as code points and deletions. */
public final class WrathRTTextInput {
    public interface Sink { void codePoint(int codePoint); void backspace(); void deleteForward(); }

    private final Sink sink; private int composingLength;
    public WrathRTTextInput(Sink sink) { this.sink = sink; }

    public void compose(CharSequence text) { replace(text, true); }
    public void commit(CharSequence text) { replace(text, false); }

    private void replace(CharSequence text, boolean composing) {
        // Composing "ab" and then "abc" sends two backspaces followed by three code points.
        for (int i = 0; i < composingLength; i++) sink.backspace();
        composingLength = 0;
        if (text == null) return;
        int written = 0;
        for (int index = 0; index < text.length();) {
            int point = Character.codePointAt(text, index); index += Character.charCount(point);
            // Skip unpaired surrogates.
            if (Character.isSurrogate((char)point) && point <= 0xffff) continue;
            sink.codePoint(point); written++;
        }
        composingLength = composing ? written : 0;
    }

    /**
     * Keeps the composed text by forgetting its length, so the next edit does not erase it.
     */
    public void finishComposition() { composingLength = 0; }

    public void delete(int before, int after) {
        // Counts are clamped to 0..4096.
        before = Math.max(0, Math.min(4096, before)); after = Math.max(0, Math.min(4096, after));
        composingLength = Math.max(0, composingLength - before);
        for (int i = 0; i < before; i++) sink.backspace();
        for (int i = 0; i < after; i++) sink.deleteForward();
    }

    public static int xKeysym(int codePoint) {
        if (!Character.isValidCodePoint(codePoint)) throw new IllegalArgumentException("Invalid Unicode code point");
        // Latin-1 code points are used as keysyms directly, and others take the X11 Unicode
        // offset, so 0x416 becomes 0x1000416.
        return codePoint <= 0xff ? codePoint : 0x1000000 | codePoint;
    }
}
