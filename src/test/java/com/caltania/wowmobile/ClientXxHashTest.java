/*
 * Checks the 64-bit and 32-bit xxHash digesters against fixed expected hex digests, feeding each
 * input in two update calls cut at a chosen offset, so the digest must not depend on where the
 * data is split.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The update verifier's xxHash digests against the published reference vectors, whole and split. */
public class ClientXxHashTest {
    private static final String LONG = "Nobody inspects the spammish repetition";

    /**
     * Hashes the ASCII bytes as a prefix of split bytes and then the rest; a split of 0 or the
     * full length makes one of the two calls empty.
     */
    private static String h64(String text, int split) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        ClientXxHash64 h = new ClientXxHash64();
        h.update(data, 0, split);
        h.update(data, split, data.length - split);
        return h.hex();
    }

    private static String h32(String text, int split) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        ClientXxHash32 h = new ClientXxHash32();
        h.update(data, 0, split);
        h.update(data, split, data.length - split);
        return h.hex();
    }

    @Test
    public void digestsMatchReferenceVectorsWhereverTheInputIsSplit() {
        assertEquals("ef46db3751d8e999", h64("", 0));
        assertEquals("44bc2cf5ad770999", h64("abc", 1));
        // On the 39-byte string this tries splits 0, 7, 14, 21, 28 and 35; a split at 39 is never
        // reached.
        for (int split = 0; split <= LONG.length(); split += 7) {
            assertEquals("fbcea83c8a378bf1", h64(LONG, split));
            assertEquals("e2293b2f", h32(LONG, split));
        }
        assertEquals("02cc5d05", h32("", 0));
        assertEquals("32d153ff", h32("abc", 2));
    }
}
