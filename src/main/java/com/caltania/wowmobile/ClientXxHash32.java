/*
 * Computes a streaming 32-bit xxHash-style digest with a zero seed. `update` feeds 16-byte stripes
 * into four 32-bit lanes and keeps up to 15 leftover bytes in `tail`. `value` combines the lanes
 * (only once 16 or more bytes have been seen), the total length and the leftover bytes, then mixes
 * the result. `value` does not change any state, so it can be called between updates or more than
 * once.
 */
package com.caltania.wowmobile;

import java.util.Locale;

final class ClientXxHash32 {
    /**
     * Multiplier constants shared by the lane rounds, the tail steps and the final mixing.
     */
    private static final int P1 = 0x9E3779B1, P2 = 0x85EBCA77, P3 = 0xC2B2AE3D, P4 = 0x27D4EB2F, P5 = 0x165667B1;
    private final byte[] tail = new byte[16];
    /**
     * `used` counts how many bytes of `tail` are waiting for a full stripe.
     */
    private int v1 = P1 + P2, v2 = P2, v3, v4 = -P1, used;
    private long total;

    void update(byte[] data, int offset, int length) {
        // The bounds test is written as `offset > data.length - length` so that `offset + length`
        // can never overflow.
        if (offset < 0 || length < 0 || offset > data.length - length) throw new IndexOutOfBoundsException();
        total += length; int end = offset + length;
        // Input too small to fill a stripe is only buffered. With `used` = 10, five bytes are
        // buffered (15), while six bytes complete a stripe.
        if (length < 16 - used) { System.arraycopy(data, offset, tail, used, length); used += length; return; }
        // The pending tail is completed and hashed first, so bytes reach the lanes in the order
        // they arrived.
        if (used > 0) {
            int need = 16 - used; System.arraycopy(data, offset, tail, used, need);
            stripe(tail, 0); offset += need; used = 0;
        }
        while (offset <= end - 16) { stripe(data, offset); offset += 16; }
        // Whatever is left (fewer than 16 bytes) moves to the front of `tail`.
        used = end - offset; if (used > 0) System.arraycopy(data, offset, tail, 0, used);
    }

    private void stripe(byte[] data, int offset) {
        v1 = round(v1, read(data, offset)); v2 = round(v2, read(data, offset + 4));
        v3 = round(v3, read(data, offset + 8)); v4 = round(v4, read(data, offset + 12));
    }

    private static int read(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8 |
                (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }
    private static int round(int acc, int value) { return Integer.rotateLeft(acc + value * P2, 13) * P1; }

    int value() {
        // Inputs under 16 bytes never touched the lanes, so the hash starts from P5 instead.
        int hash = total >= 16 ? Integer.rotateLeft(v1, 1) + Integer.rotateLeft(v2, 7) +
                Integer.rotateLeft(v3, 12) + Integer.rotateLeft(v4, 18) : P5;
        // Only the low 32 bits of the byte count are added.
        hash += (int) total;
        int index = 0;
        // The leftover bytes are taken as 4-byte little-endian words, then one byte at a time. For
        // example, with `used` = 7 that is one word and three bytes.
        while (index <= used - 4) { hash = Integer.rotateLeft(hash + read(tail, index) * P3, 17) * P4; index += 4; }
        while (index < used) { hash = Integer.rotateLeft(hash + (tail[index] & 255) * P5, 11) * P1; index++; }
        hash ^= hash >>> 15; hash *= P2; hash ^= hash >>> 13; hash *= P3; hash ^= hash >>> 16;
        return hash;
    }

    /**
     * Always 8 lower-case hex digits, zero-padded, so 0x1a prints as "0000001a".
     */
    String hex() { return String.format(Locale.ROOT, "%08x", value()); }
}
