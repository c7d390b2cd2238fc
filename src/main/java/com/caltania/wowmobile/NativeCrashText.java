/*
 * Turns a native crash report, encoded in the protobuf wire format, into a short text description
 * of the faulting thread: an abort category, up to 32 frames shown as module name plus hex pc and
 * an optional build id, and any recognised call names. read buffers the whole stream, scans the
 * top-level fields with a Cursor, then scans each collected thread submessage for the one whose id
 * equals the faulting tid. diagnosticSummary takes text in read's output format and folds its
 * abort and call lines into one sentence. Each Cursor reads forward over a shared byte array, and
 * child cursors cover slices of their parent's bytes.
 */
package com.caltania.wowmobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class NativeCrashText {
    /**
     * Only names in this set are ever written as "Native call" lines, and diagnosticSummary checks
     * against it again.
     */
    private static final Set<String> CALLS = new HashSet<>(Arrays.asList(
            "abort","__fortify_fatal","__assert2","__stack_chk_fail","pthread_mutex_lock",
            "pthread_mutex_unlock","pthread_mutex_destroy","android_fdsan_close_with_tag",
            "__FD_SET_chk","glFenceSync","glClientWaitSync","glDeleteSync"));
    /**
     * Holds every non-empty value abortKind can return.
     */
    private static final Set<String> ABORTS = new HashSet<>(Arrays.asList(
            "destroyed_mutex","invalid_mutex","fd_ownership","fd_set_bounds",
            "heap_corruption","stack_corruption","jni_check","assertion"));
    /**
     * Lines must match exactly after their prefix, where 14 and 13 are the prefix lengths. The
     * LinkedHashSet keeps first-seen order and drops repeats, and the loop stops at 6 distinct
     * names. For example, "Native abort: assertion\nNative call: abort\n" gives "Native
     * diagnostic: assertion, abort.\n\n".
     */
    public static String diagnosticSummary(String sanitized) {
        if (sanitized == null) return "";
        Set<String> found = new LinkedHashSet<>();
        for (String line : sanitized.split("\\n")) {
            if (line.startsWith("Native abort: ") && ABORTS.contains(line.substring(14))) found.add(line.substring(14));
            if (line.startsWith("Native call: ") && CALLS.contains(line.substring(13))) found.add(line.substring(13));
            if (found.size() == 6) break;
        }
        if (found.isEmpty()) return "";
        return "Native diagnostic: " + String.join(", ", found) + ".\n\n";
    }

    /**
     * The tests run in order and the first match wins, so a message containing both "fdsan" and
     * "double free" maps to fd_ownership. An empty result means unrecognised.
     */
    private static String abortKind(String m) {
        String t = m.toLowerCase(java.util.Locale.ROOT);
        if (t.contains("pthread_mutex") && t.contains("destroyed mutex")) return "destroyed_mutex";
        if (t.contains("pthread_mutex") && t.contains("invalid mutex")) return "invalid_mutex";
        if (t.contains("fdsan") || t.contains("attempted to close file descriptor")) return "fd_ownership";
        if (t.contains("fortify") && t.contains("fd_set")) return "fd_set_bounds";
        if (t.contains("scudo error") || t.contains("corrupted heap") || t.contains("double free")) return "heap_corruption";
        if (t.contains("stack corruption detected")) return "stack_corruption";
        if (t.contains("jni detected error")) return "jni_check";
        if (t.contains("assertion") && t.contains("failed")) return "assertion";
        return "";
    }
    public static String read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) break;
            // The size is checked before writing, so the buffer never grows past 8 MiB, and the
            // whole read fails instead.
            if (bytes.size() + read > 8 * 1024 * 1024) throw new IOException("Native report too large");
            bytes.write(buffer, 0, read);
        }
        byte[] data = bytes.toByteArray();
        Cursor root = new Cursor(data, 0, data.length);
        long faultingTid = -1;
        ArrayList<Cursor> threads = new ArrayList<>();
        String abort = "";
        // At the top level, field 6 is the faulting tid, field 16 a thread and field 14 the abort
        // message. A later field 6 or 14 overrides an earlier one, an abort message over 16384
        // bytes is skipped, and next steps over unknown fields.
        while (root.next()) {
            if (root.field == 6 && root.wire == 0) faultingTid = root.number;
            // Thread cursors are only sliced here, so bad bytes inside a thread raise an error
            // only when the thread is walked below.
            if (root.field == 16 && root.wire == 2 && threads.size() < 1024) threads.add(root.child());
            if (root.field == 14 && root.wire == 2 && root.length <= 16384)
                abort = abortKind(root.text());
        }
        // A tid decoded above 2^63 becomes negative here and is treated as absent.
        if (faultingTid < 0) return "No faulting thread was recorded.\n";
        for (Cursor thread : threads) {
            long threadId = -1;
            Cursor frames = null;
            while (thread.next()) {
                if (thread.field == 1 && thread.wire == 0) threadId = thread.number;
                if (thread.field == 2 && thread.wire == 2) frames = thread.child();
            }
            // The first thread with a matching id and a frame list produces the result.
            if (threadId != faultingTid || frames == null) continue;
            StringBuilder output = new StringBuilder();
            Set<String> calls = new LinkedHashSet<>();
            if (!abort.isEmpty()) output.append("Native abort: ").append(abort).append('\n');
            int count = 0;
            // Only field 4 entries are frames and count toward the 32-frame limit.
            while (frames.next() && count < 32) {
                if (frames.field != 4 || frames.wire != 2) continue;
                Cursor frame = frames.child();
                long pc = 0;
                String path = "", build = "";
                // In each frame, field 1 is the pc, 6 the path, 8 the build id and 4 a function
                // name; fields over their length limit are ignored.
                while (frame.next()) {
                    if (frame.field == 1 && frame.wire == 0) pc = frame.number;
                    if (frame.field == 6 && frame.wire == 2 && frame.length <= 4096)
                        path = frame.text();
                    if (frame.field == 8 && frame.wire == 2 && frame.length <= 128)
                        build = frame.text();
                    if (frame.field == 4 && frame.wire == 2 && frame.length <= 128) {
                        String call = frame.text();
                        if (CALLS.contains(call)) calls.add(call);
                    }
                }
                // With no separator, slash is -1 and the whole path is kept, so
                // "/system/lib64/libc.so" gives "libc.so". Names that fail the pattern or contain
                // ".." become "anonymous", so free-form path text never reaches the output.
                int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                String file = path.substring(slash + 1);
                if (file.contains("..") || !file.matches(
                        "[A-Za-z0-9_.+-]{1,100}\\.(?:so(?:\\.[0-9]{1,3}){0,3}|dll|exe)|"
                                + "linker64?|box64|FEXInterpreter|wine64?|wineserver"))
                    file = "anonymous";
                output.append("Native frame: ").append(file).append(" + 0x")
                        .append(Long.toUnsignedString(pc, 16));
                // A build id is printed only if it has 8 to 128 hex digits, and it is lowercased.
                if (build.matches("[a-fA-F0-9]{8,128}"))
                    output.append(" build=").append(build.toLowerCase(java.util.Locale.ROOT));
                output.append('\n');
                count++;
            }
            // Calls follow all frames, without repeats, in first-seen order.
            for (String call : calls) output.append("Native call: ").append(call).append('\n');
            // The output is empty only when there is no abort kind and no frame.
            return output.length() > 0 ? output.toString() : "No native frames were available.\n";
        }
        return "Faulting thread is missing from the native report.\n";
    }

    // Minimal reader for the protobuf wire format.
    private static final class Cursor {
        /**
         * pos is the read position. start and length describe the latest length-delimited or
         * fixed-size payload, and field, wire and number describe the latest tag that next read.
         */
        private final byte[] data; private int pos, start, length, field, wire; private long number;
        private final int end;
        Cursor(byte[] value, int first, int last) { data = value; pos = first; end = last; }
        /**
         * Each byte adds 7 bits, least significant first, over at most 10 bytes, and the tenth
         * byte may carry only bit 63. For example, the bytes 0x96 0x01 give 0x16 | 1<<7 = 150.
         */
        long varint() throws IOException {
            long result = 0;
            for (int index = 0, b; index < 10; index++) {
                if (pos == end) throw new IOException("Truncated protobuf");
                b = data[pos++] & 0xff;
                if (index == 9 && (b & 0xfe) != 0) throw new IOException("Invalid protobuf integer");
                result |= (long) (b & 0x7f) << (index * 7);
                if ((b & 0x80) == 0) return result;
            }
            throw new IOException("Invalid protobuf integer");
        }
        boolean next() throws IOException {
            if (pos == end) return false;
            long tag = varint();
            if (tag <= 0 || tag > 0xffff_ffffL) throw new IOException("Invalid field");
            field = (int)(tag >>> 3); wire = (int)(tag & 7); length = 0; number = 0;
            if (field == 0) throw new IOException("Invalid field");
            // Varint values go to number. Wire types 2, 1 and 5 get a payload of the decoded
            // length, 8 bytes or 4 bytes, and any other wire type is rejected.
            if (wire == 0) { number = varint(); return true; }
            long n = wire == 2 ? varint() : wire == 1 ? 8 : wire == 5 ? 4 : -1;
            // Checking against the remaining bytes keeps pos from passing end.
            if (n < 0 || n > end - pos) throw new IOException("Invalid protobuf length");
            start = pos; length = (int)n; pos += length;
            return true;
        }
        /**
         * The child shares the array and covers the last payload, so it is meaningful only after
         * next has read a length-delimited field.
         */
        Cursor child() { return new Cursor(data, start, start + length); }
        String text() { return new String(data, start, length, StandardCharsets.UTF_8); }
    }
}
