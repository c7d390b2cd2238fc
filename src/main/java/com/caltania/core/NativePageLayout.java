/*
 * Checks, before a packaged native runtime file is used, that it can be mapped with the device's
 * memory page size. verifyPackaged routes files by their first bytes. A file starting with the PE
 * marker is accepted only on 4 KB pages, after its header offset, signature and machine code are
 * checked. Anything else goes to verify, which parses a 64-bit little-endian ELF header and walks
 * its program header table. Every rejection is an IOException whose message names the failure;
 * success simply returns.
 */
package com.caltania.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NativePageLayout {
    public static void verifyPackaged(File file, long pageSize) throws IOException {
        try (RandomAccessFile native_file = new RandomAccessFile(file, "r")) {
            // The length test comes first, so a file under 64 bytes is never read here and goes to
            // verify, which rejects it as incomplete.
            if (native_file.length() < 64 || native_file.readUnsignedShort() != 0x4d5a) {
                verify(file, pageSize); return;
            }
            if (pageSize != 4096) throw new IOException("This Wine PE runtime requires 4 KB pages.");
            native_file.seek(60);
            // RandomAccessFile reads big-endian, so the 32-bit offset stored little-endian at byte
            // 60 is byte-swapped and widened unsigned. It must leave room for the 4-byte signature
            // and the header fields after it.
            long pe_offset = Integer.toUnsignedLong(Integer.reverseBytes(native_file.readInt()));
            if (pe_offset < 64 || pe_offset > native_file.length() - 24)
                throw new IOException("Invalid Wine PE header.");
            native_file.seek(pe_offset);
            if (native_file.readInt() != 0x50450000)
                throw new IOException("Invalid Wine PE signature.");
            // The machine field follows the signature and is swapped the same way; only five
            // machine codes are accepted.
            int architecture = Short.toUnsignedInt(Short.reverseBytes(native_file.readShort()));
            if (architecture != 0x014c && architecture != 0x8664
                    && architecture != 0xaa64 && architecture != 0xa641
                    && architecture != 0xa64e)
                throw new IOException("Unsupported Wine PE architecture.");
        }
    }

    public static void verify(File file, long pageSize) throws IOException {
        if (!supported(pageSize)) throw new IOException("Unsupported Android memory page size.");
        try (RandomAccessFile native_file = new RandomAccessFile(file, "r")) {
            long length = native_file.length();
            if (length < 64) throw new IOException("Incomplete native runtime header.");
            byte[] header = new byte[64];
            native_file.readFully(header);
            ByteBuffer image = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The checks below require, as the message says, a 64-bit little-endian ARM64 ELF of
            // type 2 or 3, that is an executable or a shared object.
            int type = image.getShort(16) & 0xffff;
            if (image.getInt(0) != 0x464c457f || header[4] != 2 || header[5] != 1
                    || header[6] != 1 || (image.getShort(18) & 0xffff) != 183
                    || (type != 2 && type != 3))
                throw new IOException("The runtime requires an ARM64 ELF executable or library.");
            // These are the program header table offset, entry size and entry count. The long
            // multiplication below keeps size times count from overflowing int while it checks
            // that the table lies inside the file.
            long table_offset = image.getLong(32);
            int entry_size = image.getShort(54) & 0xffff;
            int entry_count = image.getShort(56) & 0xffff;
            if (entry_size < 56 || entry_count == 0 || entry_count > 4096
                    || table_offset < 64 || table_offset > length
                    || (long)entry_size * entry_count > length - table_offset)
                throw new IOException("Invalid native runtime segment table.");
            // Only the first 56 bytes of each entry are read, which is why entry_size must be at
            // least 56. Larger entries are stepped over using entry_size as the stride.
            byte[] entry = new byte[56];
            ByteBuffer table = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
            boolean has_load = false;
            for (int index = 0; index < entry_count; ++index) {
                native_file.seek(table_offset + (long)index * entry_size);
                native_file.readFully(entry);
                // Only type-1 entries, the loadable segments, are checked; has_load records that
                // at least one exists.
                if (table.getInt(0) != 1) continue; 
                has_load = true;
                long source = table.getLong(8), target = table.getLong(16);
                long copy_size = table.getLong(32), memory_size = table.getLong(40);
                long alignment = table.getLong(48);
                // The range source..source+copy_size must lie inside the file, memory_size may not
                // be smaller than copy_size, and target+memory_size must not overflow a long.
                if (source < 0 || target < 0 || copy_size < 0 || memory_size < copy_size
                        || source > length || copy_size > length - source
                        || memory_size > Long.MAX_VALUE - target)
                    throw new IOException("Invalid native runtime segment bounds.");
                // The alignment must be a power of two and at least the page size, and source and
                // target must agree modulo both. With 16384-byte pages, a segment aligned to 4096
                // fails. Alignment 65536 with source 0x10000 and target 0x20000 passes.
                if (alignment < pageSize || (alignment & alignment - 1) != 0
                        || source % pageSize != target % pageSize
                        || source % alignment != target % alignment)
                    throw new IOException(
                            "The selected runtime is not compatible with this Android memory page size.");
            }
            if (!has_load) throw new IOException("Native runtime has no loadable segments.");
        }
    }

    /**
     * Only 4096-byte and 16384-byte pages are accepted.
     */
    public static boolean supported(long pageSize) {
        return pageSize == 4096 || pageSize == 16384;
    }
}
