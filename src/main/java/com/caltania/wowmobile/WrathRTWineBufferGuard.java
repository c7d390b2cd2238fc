/*
 * Builds a longer patched copy of one exact-size Wine image and can turn such a copy back into the
 * shorter length. apply appends 4096 zero bytes, rewrites little-endian header fields at fixed
 * offsets, writes a 40-byte ".immap" section entry and splices byte sequences into both the old
 * body and the new tail. removePreviousGuard truncates, writes fixed values into the same header
 * fields, clears the section entry and rewrites the first splice. Both check the length first, so
 * any other image is rejected with IllegalArgumentException rather than changed.
 */
package com.caltania.wowmobile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class WrathRTWineBufferGuard {
    static byte[] apply(byte[] original) {
        if (original.length != 3194880) throw new IllegalArgumentException("Unexpected Wine image");
        // copyOf pads with zeros: 3194880 + 4096 = 3198976, so the appended region begins at
        // offset 3194880, which is where the second splice below starts.
        byte[] copied = Arrays.copyOf(original, 3198976);
        ByteBuffer output = ByteBuffer.wrap(copied).order(ByteOrder.LITTLE_ENDIAN);
        output.putShort(134, (short) 0x0b);
        output.putInt(156, output.getInt(156) + 0x1000);
        output.putInt(208, 3235840);
        output.putInt(216, 0);
        ((Buffer) output).position(776);
        output.put(new byte[]{'.','i','m','m','a','p',0,0});
        output.putInt(83).putInt(3231744).putInt(4096).putInt(3194880);
        output.putInt(0).putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0x60000020);
        putHex(copied, 109214, "e95da52f0090");
        putHex(copied, 3194880,
                "85c075178b5510c70200000000836b0801b80e000780e99a5ad0ff8b5d108d1430e97e5ad0ff");
        putHex(copied, 1609005, "e90ec31800");
        putHex(copied, 3194944, "85c07505e94d39e7ff8b4df089c2e9df3ce7ff");
        return copied;
    }

    static byte[] removePreviousGuard(byte[] modified) {
        if (modified.length != 3198976) throw new IllegalArgumentException("Unexpected Wine image");
        byte[] copied = Arrays.copyOf(modified, 3194880);
        ByteBuffer output = ByteBuffer.wrap(copied).order(ByteOrder.LITTLE_ENDIAN);
        output.putShort(134, (short) 0x0a);
        output.putInt(156, 2068480);
        output.putInt(208, 3231744);
        output.putInt(216, 3258617);
        Arrays.fill(copied, 776, 816, (byte) 0);
        putHex(copied, 109214, "8b5d108d1430");
        return copied;
    }

    /**
     * Each pair of hex digits becomes one byte at offset + index / 2, so "ab12" writes 0xab at
     * offset and 0x12 at offset + 1; an odd-length string fails in substring.
     */
    private static void putHex(byte[] target, int offset, String value) {
        for (int index = 0; index < value.length(); index += 2) {
            target[offset + index / 2] =
                    (byte) Integer.parseInt(value.substring(index, index + 2), 16);
        }
    }
}
