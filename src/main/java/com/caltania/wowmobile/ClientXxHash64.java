/*
 * Computes a streaming 64-bit xxHash-style digest with a zero seed. It follows the same plan as
 * the 32-bit class, but with 32-byte stripes across four 64-bit lanes and up to 31 buffered bytes.
 * When 32 or more bytes have been seen, `value` also folds each lane back in through `merge`. It
 * then adds the length, consumes the tail in 8-byte, 4-byte and 1-byte steps, and mixes the
 * result. Calls to `update` can split the data anywhere and still give the same digest as one call
 * with all of it.
 */
package com.caltania.wowmobile;

import java.util.Locale;

final class ClientXxHash64 {
    private static final long P1 = 0x9E3779B185EBCA87L, P2 = 0xC2B2AE3D27D4EB4FL,
            P3 = 0x165667B19E3779F9L, P4 = 0x85EBCA77C2B2AE63L, P5 = 0x27D4EB2F165667C5L;
    /**
     * Holds input that has not yet filled a 32-byte stripe. `used` says how many bytes of it are
     * valid.
     */
    private final byte[] tail = new byte[32];
    private long v1 = P1 + P2, v2 = P2, v3, v4 = -P1, total;
    private int used;

    void update(byte[] data, int offset, int length) {
        // The bounds test avoids computing `offset + length`, so that sum can never overflow.
        if (offset < 0 || length < 0 || offset > data.length - length) throw new IndexOutOfBoundsException();
        total += length; int end = offset + length;
        // Input too small to finish the pending stripe is only buffered.
        if (length < 32 - used) { System.arraycopy(data, offset, tail, used, length); used += length; return; }
        if (used > 0) { int need = 32 - used; System.arraycopy(data, offset, tail, used, need);
            stripe(tail, 0); offset += need; used = 0; }
        // Full stripes are read straight from the caller's array, without copying.
        while (offset <= end - 32) { stripe(data, offset); offset += 32; }
        used = end - offset; if (used > 0) System.arraycopy(data, offset, tail, 0, used);
    }

    private void stripe(byte[] data, int offset) {
        v1 = round(v1, read64(data, offset)); v2 = round(v2, read64(data, offset + 8));
        v3 = round(v3, read64(data, offset + 16)); v4 = round(v4, read64(data, offset + 24));
    }
    private static long round(long acc, long value) { return Long.rotateLeft(acc + value * P2, 31) * P1; }
    /**
     * Folds one finished lane into the hash. It runs only during `value`, once per lane, in lane
     * order.
     */
    private static long merge(long hash, long value) { return (hash ^ round(0, value)) * P1 + P4; }
    private static long read32(byte[] data, int offset) {
        // Masking with 255L keeps the value positive, so shifting the top byte by 24 cannot
        // sign-extend into the upper bits of the long.
        return (data[offset] & 255L) | (data[offset + 1] & 255L) << 8 |
                (data[offset + 2] & 255L) << 16 | (data[offset + 3] & 255L) << 24;
    }
    /**
     * Little-endian: the word at offset+4 becomes the high half.
     */
    private static long read64(byte[] data, int offset) { return read32(data, offset) | read32(data, offset + 4) << 32; }

    long value() {
        long hash = P5;
        if (total >= 32) {
            hash = Long.rotateLeft(v1, 1) + Long.rotateLeft(v2, 7) + Long.rotateLeft(v3, 12) + Long.rotateLeft(v4, 18);
            hash = merge(hash, v1); hash = merge(hash, v2); hash = merge(hash, v3); hash = merge(hash, v4);
        }
        // The full 64-bit byte count is added, including for inputs under 32 bytes.
        hash += total;
        int index = 0;
        while (index <= used - 8) { hash ^= round(0, read64(tail, index));
            hash = Long.rotateLeft(hash, 27) * P1 + P4; index += 8; }
        if (index <= used - 4) { hash ^= read32(tail, index) * P1;
            hash = Long.rotateLeft(hash, 23) * P2 + P3; index += 4; }
        while (index < used) { hash ^= (tail[index] & 255L) * P5;
            hash = Long.rotateLeft(hash, 11) * P1; index++; }
        hash ^= hash >>> 33; hash *= P2; hash ^= hash >>> 29; hash *= P3; hash ^= hash >>> 32;
        return hash;
    }

    /**
     * 16 lower-case hex digits. `%x` prints a negative long in its unsigned two's-complement form,
     * so the output never has a minus sign.
     */
    String hex() { return String.format(Locale.ROOT, "%016x", value()); }
}
