/*
 * Rebuilds a new APK from the installed base APK plus a binary delta, and refuses to keep it
 * unless every input and the result match the expected SHA-256 values. apply first checks the
 * output path and the size and hash of both inputs. It then reads a fixed magic tag and a
 * length-prefixed JSON header that must describe the same release and delta. Next comes a
 * gzip-compressed instruction stream that copies base ranges or literal bytes into the output
 * while hashing it. The cancel check is polled throughout, and any failure deletes the partly
 * written output.
 */
package com.caltania.wowmobile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdatePatch {
    /**
     * Every patch must begin with exactly these eight ASCII bytes; anything else is rejected
     * before the header length is even read.
     */
    private static final byte[] MAGIC =
        "IMITOD1\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Requires that output does not yet exist and is neither input. Cancellation surfaces as
     * InterruptedIOException. onOutput receives the running total of bytes written after each
     * chunk, not the chunk size.
     */
    public static void apply(File baseApk, File patch, File output, AppUpdateRelease release,
                      AppUpdateDelta delta, BooleanSupplier cancelled, LongConsumer onOutput)
        throws IOException {
        Path target = output.toPath();
        // NOFOLLOW_LINKS makes a symlink at the target count as existing even if it dangles;
        // CREATE_NEW below refuses an existing file as well.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Output already exists.");
        }
        // Canonical paths catch the same file reached through different names; writing to either
        // input would corrupt data that is still being read.
        if (baseApk.getCanonicalFile().equals(output.getCanonicalFile()) ||
            patch.getCanonicalFile().equals(output.getCanonicalFile())) {
            throw new IOException("Unsafe patch output.");
        }
        // Lengths are compared before hashing, so the || short-circuit skips the costly full-file
        // hash when a size already differs.
        if (baseApk.length() != delta.baseBytes ||
            !hash(baseApk, cancelled).equals(delta.baseSha256) ||
            patch.length() != delta.bytes ||
            !hash(patch, cancelled).equals(delta.sha256)) {
            throw new IOException("Patch or installed APK has changed.");
        }
        // The finally block deletes the target only if this call created it and did not finish, so
        // a pre-existing file is never removed.
        boolean created = false;
        boolean finished = false;
        try (DataInputStream in = new DataInputStream(
            new BufferedInputStream(new FileInputStream(patch), 256 * 1024));
             RandomAccessFile base = new RandomAccessFile(baseApk, "r")) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("Unsupported patch.");
            // readInt reads a big-endian 32-bit length. The 2..16 KiB range caps the allocation,
            // and 2 is the smallest JSON object.
            int headerLength = in.readInt();
            if (headerLength < 2 || headerLength > 16 * 1024) {
                throw new IOException("Patch header is invalid.");
            }
            byte[] headerBytes = new byte[headerLength];
            in.readFully(headerBytes);
            try {
                // The opt getters return defaults for missing or mistyped keys instead of
                // throwing, so an absent field fails the comparison unless the expected value
                // equals the default. JSONException comes only from malformed JSON text.
                JSONObject header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
                if (header.optInt("schema") != 1 ||
                    !release.packageName.equals(header.optString("package")) ||
                    !release.version.equals(header.optString("version")) ||
                    release.versionCode != header.optLong("versionCode") ||
                    release.bytes != header.optLong("bytes") ||
                    !release.sha256.equals(header.optString("sha256")) ||
                    delta.baseBytes != header.optLong("baseBytes") ||
                    delta.baseCode != header.optLong("baseCode") ||
                    !delta.baseSha256.equals(header.optString("baseSha256")) ||
                    !delta.signerSha256.equals(header.optString("signerSha256"))) {
                    throw new IOException("Patch belongs to a different build.");
                }
            } catch (JSONException e) {
                throw new IOException("Invalid patch header.", e);
            }

            // Checked before creating the output, so a cancel during header parsing leaves nothing
            // on disk.
            check(cancelled);
            try (OutputStream file = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW,
                 StandardOpenOption.WRITE)) {
                created = true;
                MessageDigest digest = sha256();
                // GZIPInputStream wraps the same buffered stream, because that buffer may already
                // hold bytes past the header; the raw file position cannot be used. The digest
                // sits below the output buffer, so it hashes exactly the bytes that reach the
                // file.
                try (DataInputStream stream = new DataInputStream(
                        new GZIPInputStream(in, 256 * 1024));
                     OutputStream out = new BufferedOutputStream(
                        new DigestOutputStream(file, digest), 256 * 1024)) {
                    byte[] buffer = new byte[256 * 1024];
                    long written = 0;
                    int operations = 0;
                    // Opcode 0 copies a range of the base APK, 1 copies bytes stored in the patch, 255 ends.
                    while (true) {
                        check(cancelled);
                        // If the stream ends before the 255 terminator, readUnsignedByte throws
                        // EOFException, which fails the rebuild.
                        int opcode = stream.readUnsignedByte();
                        if (opcode == 255) break;
                        // The counter caps a patch at 200,000 instructions to bound work. It is
                        // incremented before the opcode is validated.
                        if (++operations > 200_000 || opcode != 0 && opcode != 1) {
                            throw new IOException("Invalid patch instruction.");
                        }
                        // Opcode 1 has no position field; its length is followed directly by that
                        // many literal bytes.
                        long position = opcode == 0 ? stream.readLong() : 0;
                        long length = stream.readLong();
                        // Subtractions avoid overflow of position + length. For example, with
                        // baseBytes 1000, position 900 and length 200: 200 > 1000 - 900, so the
                        // range is rejected. Length may never exceed the bytes still owed to
                        // release.bytes.
                        if (length <= 0 ||
                            length > release.bytes - written ||
                            opcode == 0 &&
                            (position < 0 || position > delta.baseBytes ||
                             length > delta.baseBytes - position)) {
                            throw new IOException("Patch range is invalid.");
                        }
                        // One seek per instruction is enough, since readFully advances the file
                        // pointer through the range.
                        if (opcode == 0) base.seek(position);
                        while (length > 0) {
                            check(cancelled);
                            // The cast is safe because count is at most the buffer size. A 600 KiB
                            // range runs as chunks of 256, 256 and 88 KiB.
                            int count = (int) Math.min(length, buffer.length);
                            if (opcode == 0) base.readFully(buffer, 0, count);
                            else stream.readFully(buffer, 0, count);
                            out.write(buffer, 0, count);
                            written += count;
                            length -= count;
                            onOutput.accept(written);
                        }
                    }
                    // The output must be exactly release.bytes long, and the gzip body must end
                    // right after the terminator; trailing data is rejected.
                    if (written != release.bytes || stream.read() != -1) {
                        throw new IOException("Patch output length is invalid.");
                    }
                    // Flushing pushes buffered bytes through DigestOutputStream before the digest
                    // is taken; otherwise the hash would miss the tail.
                    out.flush();
                    // hex yields lowercase, so release.sha256 must be lowercase hex to match.
                    if (!hex(digest.digest()).equals(release.sha256)) {
                        throw new IOException("Reconstructed APK is damaged.");
                    }
                    check(cancelled);
                }
            }
            // This is reached only after the output streams close without error, so a failure
            // while closing still deletes the file.
            finished = true;
        } finally {
            if (created && !finished) Files.deleteIfExists(target);
        }
    }

    /**
     * Streams the file in 256 KiB reads and returns the lowercase hex SHA-256. The final check
     * also catches a cancel when the file is empty and the loop never runs.
     */
    public static String hash(File file, BooleanSupplier cancelled) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[256 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            for (int count; (count = in.read(buffer)) != -1;) {
                check(cancelled);
                digest.update(buffer, 0, count);
            }
        }
        check(cancelled);
        return hex(digest.digest());
    }

    /**
     * SHA-256 must be present on every Java platform, so its absence is treated as impossible
     * rather than as an I/O error.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Masking with 0xff turns a signed byte into 0..255, so -1 prints as ff. Locale.ROOT keeps the
     * digits ASCII.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte current : bytes) result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return result.toString();
    }

    /**
     * Honours both the supplied flag and thread interruption without clearing the interrupt
     * status. The exception is an IOException, so the callers' cleanup runs.
     */
    private static void check(BooleanSupplier cancelled) throws InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Update cancelled.");
        }
    }
}
