/*
 * Downloads a ZIP from a checked URL and unpacks it under a destination folder, resuming across
 * runs without rewriting files it can prove are already correct. install first tries random access
 * through RemoteZipChannel and a Commons Compress ZipFile: it validates every central-directory
 * entry, fingerprints the archive, checks storage, and then extracts only the missing files. If
 * the server cannot serve byte ranges (NoRanges), it falls back to one sequential ZipInputStream
 * pass under a fixed storage budget. Progress survives between runs in files under stateRoot
 * (target.path, completed.properties, planned.properties, pending.path, archive.identity), all
 * written atomically except pending.path. removeDownloaded reads the same files to delete only
 * recorded downloads. The instance fields are reset by each install call and shared by its
 * helpers, so calls on one instance are not independent.
 */
package com.caltania.wowmobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public final class PublicZipInstaller {
    /**
     * Receives a stage tag ("checking", "downloading" or "downloading_unknown"), a done count and
     * a total count (bytes or files; the total is 0 when unknown), and a message or entry name.
     */
    public interface Listener { void progress(String stage, long doneBytes, long totalBytes, String message); }

    /**
     * Supplies usable bytes at a path; requireSpace clamps negative answers to 0.
     */
    public interface FreeSpace { long available(File path); }

    private static final long GIB = 1024L * 1024L * 1024L;

    // Fixed headroom kept free on top of every storage requirement.
    private static final long FILESYSTEM_RESERVE_BYTES = 2 * GIB;

    // A streamed ZIP lacks declared element sizes, so use a fixed total-capacity fallback.
    // Together with the reserve this makes the 20 GiB budget.
    private static final long STREAM_SIZE_BUDGET_BYTES = 18 * GIB;

    // Largest single entry accepted.
    private static final long MAX_SINGLE_EXPANDED_BYTES = 16 * GIB;

    // Hard limit against ZIP bombs.
    private static final long MAX_EXPANDED_BYTES = 64 * GIB;

    private final FreeSpace freeSpace;
    private final Listener listener;
    private final RemoteZipChannel.Cancellation cancellation;
    /**
     * Absolute destination, equal to its canonical form; every entry name and ledger key is
     * resolved relative to it.
     */
    private File root;
    private File ledgerFile;
    /**
     * Ledger loaded from completed.properties, mapping entry name to "size:crc:lastModified" for
     * each file this code finished; it is rewritten after every extracted file.
     */
    private Properties ledger;
    /**
     * Lower-cased names already passed through checkedPath in the current pass, used to reject
     * case-insensitive duplicates; each pass clears it because every pass re-checks all names.
     */
    private Set<String> seen;
    /**
     * Bytes counted in the current pass, used both for progress and for the 64 GiB expansion
     * limit.
     */
    private long written;
    /**
     * Time of the last progress report, shared by the extraction throttle (500 ms) and the
     * checksum throttle (750 ms).
     */
    private long lastProgress;
    /**
     * Bytes still expected to be written; extract re-checks free space against this figure plus
     * the reserve.
     */
    private long remainingStorage;
    /**
     * True in streaming mode, where it changes the progress stage tag and skips the block-rounding
     * adjustment in extract.
     */
    private boolean unknownSize;

    public PublicZipInstaller(Listener listener, RemoteZipChannel.Cancellation cancellation) {
        // Defaults to File.getUsableSpace of the destination root.
        this(listener, cancellation, root -> root.getUsableSpace());
    }

    // Allows injecting the free-space source.
    public PublicZipInstaller(Listener listener, RemoteZipChannel.Cancellation cancellation, FreeSpace freeSpace) {
        this.listener = listener;
        this.cancellation = cancellation;
        this.freeSpace = freeSpace;
    }

    /**
     * Returns whatever PublicClientValidator.find reports for the unpacked root. Cancellation
     * surfaces as InterruptedIOException("Paused."), and the state files left behind let a later
     * call resume.
     */
    public File install(File stateRoot, String zipUrl, File destination) throws IOException {
        URL checked = RemoteZipChannel.validate(zipUrl);
        // mkdirs returns false when the folder already exists, so isDirectory tells an existing
        // folder apart from a failure.
        if (!stateRoot.mkdirs() && !stateRoot.isDirectory()) throw new IOException("Cannot create the download folder.");
        root = destination.getAbsoluteFile();
        // Rejects a destination whose absolute path differs from its canonical path, for example
        // one reached through a symbolic link; checkedPath's canonical comparison relies on this.
        if (!root.equals(root.getCanonicalFile())) throw new IOException("Invalid download folder.");
        mkdir(root);
        // Fails early unless at least the 2 GiB reserve is free.
        requireSpace(0);
        // target.path pins the state to one destination, because ledger keys are relative names
        // and would otherwise point into a different folder.
        File targetState = new File(stateRoot, "target.path");
        if (targetState.isFile() && !new String(Files.readAllBytes(targetState.toPath()), StandardCharsets.UTF_8).equals(root.getPath()))
            throw new IOException("The download folder changed. Remove the previous download before choosing another destination.");
        writeAtomic(targetState, root.getPath().getBytes(StandardCharsets.UTF_8));
        // The identity is keyed by the SHA-256 hex of the URL, so archive.identity holds only that
        // hash and never the link itself.
        ArchiveIdentity identity = ArchiveIdentity.load(stateRoot, hash(zipUrl));
        ledgerFile = new File(stateRoot, "completed.properties");
        ledger = new Properties();
        if (ledgerFile.isFile()) try (InputStream input = new FileInputStream(ledgerFile)) {
            ledger.load(input);
        }
        // Reset all per-run state, because an earlier call on this instance may have left it set.
        seen = new HashSet<>();
        written = 0;
        unknownSize = false;
        remainingStorage = 0;
        lastProgress = 0;
        listener.progress("checking", 0, 0, "1/4 - Connecting to the ZIP server");
        // Connection phases from the channel are shown as "checking" progress; a NoRanges thrown
        // anywhere in this block switches to the streaming branch below.
        try (RemoteZipChannel channel = new RemoteZipChannel(checked, cancellation,
                (phase, received) -> listener.progress("checking", 0, 0, phase + (received > 0 ? String.format(Locale.ROOT, " - %.1f KiB received", received / 1024d) : "")));
             ZipFile zip = ZipFile.builder().setSeekableByteChannel(channel).setIgnoreLocalFileHeader(true).get()) {
            // Physical order makes extraction read the archive from front to back.
            List<ZipArchiveEntry> entries = Collections.list(zip.getEntriesInPhysicalOrder());
            if (entries.size() > 100000) throw new IOException("The ZIP contains too many files.");
            Set<String> complete = new HashSet<>();
            long total = 0;
            ArchiveFingerprint fingerprint = new ArchiveFingerprint();
            int checked_files = 0;
            // First pass: validates each name (filling seen, so duplicates fail here), hashes the
            // entry metadata, and rejects symlinks, unreadable data (encryption or unsupported
            // methods), unknown sizes and entries over 16 GiB, with the running total capped at 64
            // GiB.
            for (ZipArchiveEntry entry : entries) {
                check();
                checked_files++;
                listener.progress("checking", checked_files, entries.size(), "3/4 - Checking files " + checked_files + " / " + entries.size() + " - " + entry.getName());
                checkedPath(entry.getName(), entry.isDirectory());
                fingerprint.add(entry);
                if (entry.isDirectory()) continue;
                if (entry.isUnixSymlink() || !zip.canReadEntryData(entry)
                        || entry.getSize() < 0 || entry.getSize() > MAX_SINGLE_EXPANDED_BYTES)
                    throw new IOException("Unsupported ZIP entry. Use a single, unencrypted ZIP with regular game files.");
                total += entry.getSize();
                if (total > MAX_EXPANDED_BYTES) throw new IOException("The unpacked client is too large.");
            }
            String archiveFingerprint = fingerprint.finish();
            // A changed link must have a saved fingerprint, and any saved fingerprint must equal
            // this one; files on disk are untouched until this passes.
            identity.verify(archiveFingerprint);
            long needed = 0;
            // Second pass: complete() throws on an unrecorded file that differs; needed sums the 4
            // KiB-rounded sizes of files still to write, so ten 1-byte files need 40960 bytes.
            for (ZipArchiveEntry entry : entries) if (!entry.isDirectory()) {
                if (complete(entry.getName(), entry.getSize(), entry.getCrc())) complete.add(entry.getName());
                else needed += allocated(entry.getSize());
            }
            listener.progress("checking", 0, 0, String.format(Locale.ROOT,
                    "4/4 - Checking storage: %.2f GiB to unpack + 2 GiB reserve", needed / (double) GIB));
            requireSpace(needed);
            remainingStorage = needed;
            // Mode "range" is saved before extraction, so a later run that falls back to streaming
            // knows it must prove the stream matches first.
            identity.save(archiveFingerprint, "range");
            // planned.properties lists every file about to be written, so removeDownloaded can
            // find its partial file even if no ledger line was ever added.
            Properties journal = new Properties();
            for (ZipArchiveEntry entry : entries) if (!entry.isDirectory() && !complete.contains(entry.getName()))
                journal.setProperty(entry.getName(), "pending");
            writeProperties(new File(stateRoot, "planned.properties"), journal);
            // Cleared because the extraction loop calls checkedPath on every name again.
            seen.clear();
            channel.extractionStarted();
            for (ZipArchiveEntry entry : entries) {
                check();
                File output = checkedPath(entry.getName(), entry.isDirectory());
                if (entry.isDirectory()) mkdir(output);
                else if (!complete.contains(entry.getName())) try (InputStream input = zip.getInputStream(entry)) {
                    // Passes the archive total as base, so progress reports written bytes out of
                    // the whole unpacked size.
                    extract(input, output, entry.getName(), entry.getSize(), entry.getCrc(), total);
                } else {
                    // Skipped files still count toward written, so progress reaches the total.
                    written += entry.getSize();
                    progress(total, entry.getName(), true);
                }
            }
        } catch (RemoteZipChannel.NoRanges ignored) {
            StreamProof proof = null;
            // After a link change or a range-mode run, the whole stream is read once and its
            // fingerprint compared before any file is touched. A strong ETag is then required so
            // the second request can be matched to the one just verified.
            if (identity.changedLink() || "range".equals(identity.mode)) {
                identity.requireComplete();
                proof = inspectStream(checked);
                identity.verify(proof.fingerprint);
                proof.requireStableValidator();
            }
            long reserved = 0;
            listener.progress("checking", 0, 0, "Unpacked size unavailable. Checking a 20 GiB storage budget...");
            // reserved sums the sizes of ledger files still verified on disk; each check reads the
            // whole file for its CRC. With 5 GiB verified, the budget is 13 GiB and 15 GiB must be
            // free.
            for (String name : ledger.stringPropertyNames()) {
                // Ledger keys go through the same path checks as archive names before any of them
                // is read from disk.
                checkedPath(name, false);
                String[] info = ledger.getProperty(name).split(":");
                try {
                    if (info.length == 3 && complete(name, Long.parseLong(info[0]), Long.parseLong(info[1])))
                        reserved += Long.parseLong(info[0]);
                } catch (NumberFormatException ignoredMetadata) {
                    // Malformed ledger entries are not counted as already unpacked.
                }
            }
            long budget = Math.max(0, STREAM_SIZE_BUDGET_BYTES - reserved);
            try {
                requireSpace(budget);
            } catch (IOException e) {
                throw new IOException("Unpacked size unavailable. " + e.getMessage());
            }
            unknownSize = true;
            // In streaming mode stream() sets the reservation per entry from its declared size.
            remainingStorage = 0;
            listener.progress("downloading_unknown", 0, 0, "Size unavailable; storage check passed. Starting download...");
            // proof is null when no inspection ran; stream then compares against the saved stream
            // identity instead.
            StreamProof opened = stream(checked, proof, identity);
            identity.verify(opened.fingerprint);
            // The final identity stores the streamed fingerprint with the ETag and length of the
            // response actually unpacked.
            identity.save(opened.fingerprint, "stream", opened.etag, opened.length);
        }
        listener.progress("checking", written, written, "Download complete - recognising WoW 3.3.5a (12340)...");
        return PublicClientValidator.find(root);
    }

    /**
     * Rounds up to a whole 4096-byte block and never returns less than one block: 5000 gives 8192,
     * and 0 gives 4096.
     */
    private static long allocated(long bytes) {
        long block = 4096;
        return Math.max(block, ((bytes + block - 1) / block) * block);
    }

    /**
     * Downloads the archive once, sequentially, extracting entries not already complete. It
     * returns the fingerprint of what was read, with the response's ETag and length.
     */
    private StreamProof stream(URL checked, StreamProof expected, ArchiveIdentity identity) throws IOException {
        seen.clear();
        written = 0;
        int entries = 0;
        ArchiveFingerprint fingerprint = new ArchiveFingerprint();
        // The ETag verified during inspection takes priority; otherwise the one saved by an
        // earlier streaming run is used. When non-empty it is handed to RemoteZipChannel.connect.
        String etag = expected == null ? identity.streamEtag : expected.etag;
        HttpURLConnection response = RemoteZipChannel.connect(checked, null, etag.isEmpty() ? null : etag, null);
        // pending.path names the entry currently being written; no planned.properties is written
        // in this mode, so this is removeDownloaded's only record of that partial file.
        File pending = new File(ledgerFile.getParentFile(), "pending.path");
        try {
            // Anything but 200 is refused, so a partial or not-modified reply is never unpacked as
            // a whole archive.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("The ZIP link did not return a downloadable file.");
            // With a proof, ETag and length must equal the verified ones; otherwise a previous
            // streaming run's saved ETag and length must still match.
            if (expected != null) expected.verifyResponse(response);
            else identity.verifyStreamResponse(response);
            String finalEtag = response.getHeaderField("ETag");
            long finalLength = response.getContentLengthLong();
            // With the same link, the old fingerprint is re-saved with this response's ETag and
            // length before extraction, so an interrupted run can detect a changed file next time.
            if (!identity.changedLink()) identity.save(identity.fingerprint, "stream", finalEtag, finalLength);
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(response.getInputStream(), 128 * 1024))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    check();
                    // Same 100000-entry limit as the range path.
                    if (++entries > 100000) throw new IOException("The ZIP contains too many files.");
                    File output = checkedPath(entry.getName(), entry.isDirectory());
                    if (entry.isDirectory()) { mkdir(output); zip.closeEntry(); fingerprint.add(entry); continue; }
                    // The local header may give size -1 when a data descriptor follows; only a
                    // known size is checked here, and extract enforces the limits while writing.
                    if (entry.getSize() > MAX_SINGLE_EXPANDED_BYTES) throw new IOException("A ZIP entry is too large.");
                    // A size or CRC of -1 makes a recorded file count as incomplete, so it is
                    // rewritten; an unrecorded existing file still makes complete() throw.
                    if (complete(entry.getName(), entry.getSize(), entry.getCrc())) {
                        // Already unpacked: read through it so progress and the expansion limit still count it.
                        byte[] buffer = new byte[128 * 1024];
                        for (int read; (read = zip.read(buffer)) != -1; ) {
                            check();
                            // Skipped bytes still count toward the 64 GiB limit; base 0 reports
                            // progress without a total.
                            if ((written += read) > MAX_EXPANDED_BYTES) throw new IOException("ZIP expansion limit exceeded.");
                            progress(0, entry.getName(), false);
                        }
                        zip.closeEntry();
                        fingerprint.add(entry);
                        continue;
                    }
                    // Reserve the entry's declared size and record it as pending while it is written.
                    remainingStorage = Math.max(0, entry.getSize());
                    Files.write(pending.toPath(), entry.getName().getBytes(StandardCharsets.UTF_8));
                    extract(zip, output, entry.getName(), entry.getSize(), entry.getCrc(), 0);
                    // Removed only after extract succeeds; on failure the marker stays so
                    // removeDownloaded can delete the partial file.
                    Files.deleteIfExists(pending.toPath());
                    zip.closeEntry();
                    // The entry is hashed only after its data is read, when ZipInputStream has
                    // filled in sizes and CRC that the local header may leave unset;
                    // ArchiveFingerprint rejects any still negative.
                    fingerprint.add(entry);
                }
                // A response that decodes to no entries, such as an HTML page, is rejected.
                if (entries == 0) throw new IOException("This link is not a ZIP file. Use a direct download link, not a web page.");
                return new StreamProof(fingerprint.finish(), finalEtag, finalLength);
            }
        } finally { response.disconnect(); }
    }

    /**
     * Reads the entire archive without writing anything, applying the same name checks and the 16
     * GiB per-entry and 64 GiB total limits to the decompressed bytes. It returns the fingerprint
     * with the response's ETag and Content-Length, sending no validator with the request.
     */
    private StreamProof inspectStream(URL checked) throws IOException {
        seen.clear();
        int entries = 0;
        long total = 0;
        long lastUi = 0;
        ArchiveFingerprint fingerprint = new ArchiveFingerprint();
        HttpURLConnection response = RemoteZipChannel.connect(checked, null, null, null);
        try {
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("The ZIP link did not return a downloadable file.");
            String etag = response.getHeaderField("ETag");
            long length = response.getContentLengthLong();
            listener.progress("checking", 0, 0, "Verifying renewed ZIP link before resuming. No game files are being changed...");
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(response.getInputStream(), 128 * 1024))) {
                byte[] buffer = new byte[128 * 1024];
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    check();
                    if (++entries > 100000) throw new IOException("The ZIP contains too many files.");
                    checkedPath(entry.getName(), entry.isDirectory());
                    long entryBytes = 0;
                    for (int read; (read = zip.read(buffer)) != -1; ) {
                        check();
                        entryBytes += read;
                        total += read;
                        if (entryBytes > MAX_SINGLE_EXPANDED_BYTES || total > MAX_EXPANDED_BYTES)
                            throw new IOException("ZIP expansion limit exceeded.");
                        // Progress shows decompressed bytes, with no total, at most every 750 ms.
                        long now = System.currentTimeMillis();
                        if (now - lastUi >= 750) {
                            listener.progress("checking", total, 0, "Verifying renewed ZIP link: " + entry.getName());
                            lastUi = now;
                        }
                    }
                    zip.closeEntry();
                    fingerprint.add(entry);
                }
                if (entries == 0) throw new IOException("This link is not a ZIP file. Use a direct download link, not a web page.");
                check();
                return new StreamProof(fingerprint.finish(), etag, length);
            }
        } finally {
            response.disconnect();
            // Keep the new download's path set separate from this read-only preflight.
            seen.clear();
        }
    }

    /**
     * Requires the needed bytes plus the 2 GiB reserve: needing 3 GiB with 4 GiB free means 5 GiB
     * required, and the message asks to free 1.00 GiB. Negative needs count as 0.
     */
    private void requireSpace(long neededBytes) throws IOException {
        long available = Math.max(0, freeSpace.available(root));
        long required = Math.max(0, neededBytes) + FILESYSTEM_RESERVE_BYTES;
        if (available < required) throw new IOException(String.format(Locale.ROOT,
                "Not enough storage.\nNeeded: %.2f GiB including 2 GiB reserve.\nAvailable: %.2f GiB. Free up %.2f GiB and tap Resume.",
                required / (double) GIB, available / (double) GIB, (required - available) / (double) GIB));
    }

    /**
     * Returns the output file for an entry name, or throws. Backslashes become slashes and a
     * trailing slash is dropped only for directories, so "dir/" named as a file keeps an empty
     * last segment and fails. Names that are empty, absolute, over 1024 characters or containing
     * ':' are rejected.
     */
    private File checkedPath(String name, boolean directory) throws IOException {
        String normalized = name.replace('\\', '/'); if (directory && normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        if (normalized.isEmpty() || normalized.length() > 1024 || normalized.startsWith("/") || normalized.contains(":") ) throw new IOException("Unsafe path in ZIP.");
        // Split with -1 keeps trailing empty segments. A segment is refused if it is empty
        // ("a//b"), ".", "..", ends in a dot or space, contains a control character, or ends in
        // ".mobile-part", the suffix reserved for partial files.
        for (String part : normalized.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ") || part.endsWith(".mobile-part")) throw new IOException("Unsafe path in ZIP.");
            for (int i = 0; i < part.length(); i++) if (Character.isISOControl(part.charAt(i))) throw new IOException("Unsafe path in ZIP.");
        }
        // Compares names case-insensitively, so "Data/x" and "data/X" count as duplicates.
        String key = normalized.toLowerCase(Locale.ROOT); if (!seen.add(key)) throw new IOException("Duplicate path in ZIP.");
        File file = new File(root, normalized);
        // A symbolic link anywhere under root changes the canonical path, so the exact comparison
        // rejects output redirected outside the expected location.
        if (!file.getCanonicalPath().equals(root.getCanonicalPath() + File.separator + normalized.replace('/', File.separatorChar))) throw new IOException("ZIP path escapes its download folder.");
        return file;
    }

    /**
     * Returns true only for a file proven correct. An unrecorded file already at the path is
     * accepted only if its size and CRC match, and otherwise throws so it is never overwritten. A
     * recorded file must match the ledger line exactly (size, CRC, modification time) and pass a
     * fresh CRC read; any mismatch returns false so it is extracted again.
     */
    private boolean complete(String name, long size, long crc) throws IOException { 
        File output = new File(root, name.replace('\\', '/')); 
        String marker = ledger.getProperty(name); 
        if (marker == null && output.exists()) {
            if (output.isFile() && output.length() == size && verifyChecksum(output, name) == crc) return true;
            // Files not recorded in the ledger are never overwritten.
            throw new IOException("The client folder contains different files copied by you. Use Choose folder, or move those files before downloading here.");
        }
        return size >= 0 && crc >= 0 && marker != null && output.isFile() && output.length() == size && marker.equals(size + ":" + crc + ":" + output.lastModified()) && verifyChecksum(output, name) == crc; }

    /**
     * Recomputes the file's CRC32, reporting progress at most every 750 ms through the shared
     * lastProgress.
     */
    private long verifyChecksum(File file, String name) throws IOException {
        long total = file.length();
        listener.progress("checking", 0, total, "Checking saved file: " + name);
        return checksum(file, cancellation, done -> { long now = System.currentTimeMillis(); if (now - lastProgress >= 750) {
            lastProgress = now;
            listener.progress("checking", done, total, String.format(Locale.ROOT, "Checking saved file: %s - %.1f / %.1f MiB",
                    name, done / 1048576d, total / 1048576d));
        }});
    }

    /**
     * Writes one entry to output and records it in the ledger. base is the total passed to
     * progress (0 when unknown), and a size or crc of -1 disables that check.
     */
    private void extract(InputStream input, File output, String name, long size, long crc, long base) throws IOException {
        requireSpace(remainingStorage);
        // Data goes to a sibling ".mobile-part" file, a suffix no entry name may use. Writing
        // stops past 16 GiB per entry, 64 GiB in total or the declared size. (copied & 0x7FFFFF) <
        // read is true when a read crosses a multiple of 8 MiB: copied going from 8257536 to
        // 8388608 by 131072 gives 0, so space is checked again. The data is synced before the
        // rename so the ledger never vouches for unflushed data. In range mode the unused block
        // rounding is released: size 5000 reserved 8192, so 3192 more is freed. The ledger line is
        // written only after the move, and finally removes any leftover part.
        mkdir(output.getParentFile()); File part = new File(output.getPath() + ".mobile-part"); if (Files.isSymbolicLink(part.toPath())) throw new IOException("Unsafe partial file."); long copied = 0; CRC32 actualCrc = new CRC32(); try { try (FileOutputStream out = new FileOutputStream(part)) { byte[] b = new byte[128 * 1024]; for (int read; (read = input.read(b)) != -1; ) { check(); copied += read; written += read; if (copied > MAX_SINGLE_EXPANDED_BYTES || written > MAX_EXPANDED_BYTES || (size >= 0 && copied > size)) throw new IOException("ZIP expansion limit exceeded."); if ((copied & 0x7FFFFF) < read) requireSpace(remainingStorage); out.write(b, 0, read); remainingStorage = Math.max(0, remainingStorage - read); actualCrc.update(b, 0, read); progress(base, name, false); } out.getFD().sync(); } if ((size >= 0 && copied != size) || (crc >= 0 && actualCrc.getValue() != crc)) throw new IOException("ZIP checksum mismatch. Resume to retry the file."); if (!unknownSize) remainingStorage = Math.max(0, remainingStorage - (allocated(size) - size)); Files.move(part.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING); ledger.setProperty(name, copied + ":" + actualCrc.getValue() + ":" + output.lastModified()); writeProperties(ledgerFile, ledger); progress(base, name, true); } finally { Files.deleteIfExists(part.toPath()); } }

    /**
     * Plain CRC32 without cancellation or progress, for the static removeDownloaded.
     */
    private static long checksum(File file) throws IOException { return checksum(file, () -> false, ignored -> {}); }

    /**
     * Checks for a pause before every 128 KiB read and throws the same "Paused."
     * InterruptedIOException as check().
     */
    private static long checksum(File file, RemoteZipChannel.Cancellation cancellation, LongConsumer progress) throws IOException { CRC32 crc = new CRC32(); byte[] buffer = new byte[128 * 1024]; long total = 0; try (InputStream input = new FileInputStream(file)) { while (true) { if (cancellation.cancelled() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Paused."); int read = input.read(buffer); if (read < 0) break; crc.update(buffer, 0, read); total += read; progress.accept(total); } } return crc.getValue(); }
    /**
     * Serialises the properties in memory so the file is replaced in one atomic move.
     */
    private static void writeProperties(File file, Properties values) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); values.store(output, null); writeAtomic(file, output.toByteArray()); }

    /**
     * Refuses a symbolic-link target and skips the write when the bytes are already identical. The
     * temporary file sits in the same directory so ATOMIC_MOVE stays on one filesystem, and it is
     * synced before the move; finally removes it if the move failed.
     */
    private static void writeAtomic(File file, byte[] bytes) throws IOException { if (Files.isSymbolicLink(file.toPath())) throw new IOException("Unsafe download state."); if (file.isFile() && file.length() == bytes.length && Arrays.equals(Files.readAllBytes(file.toPath()), bytes)) return; Path directory = file.getParentFile().toPath(); Path temporary = Files.createTempFile(directory, ".download-state-", ".tmp"); try { try (FileOutputStream output = new FileOutputStream(temporary.toFile())) { output.write(bytes); output.getFD().sync(); } Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } finally { Files.deleteIfExists(temporary); } }

    /**
     * Deletes only files this code recorded, and only if their size, modification time and CRC
     * still match the ledger. It also removes partial files for planned names and then empty
     * parent folders. Nothing happens without target.path, and a different destination is refused.
     * The state files themselves are left in place.
     */
    public static void removeDownloaded(File stateRoot, File destination) throws IOException {
        File root = destination.getAbsoluteFile();
        File target = new File(stateRoot, "target.path");
        if (!target.isFile()) return;
        if (!root.equals(root.getCanonicalFile()) || !new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).equals(root.getPath()))
            throw new IOException("Cannot safely identify the downloaded files. Manage this folder using your file manager.");
        Properties completed = new Properties();
        Properties planned = new Properties();
        File completedFile = new File(stateRoot, "completed.properties");
        File plannedFile = new File(stateRoot, "planned.properties");
        if (completedFile.isFile()) try (InputStream input = new FileInputStream(completedFile)) { completed.load(input); }
        if (plannedFile.isFile()) try (InputStream input = new FileInputStream(plannedFile)) { planned.load(input); }
        File pending = new File(stateRoot, "pending.path");
        if (pending.isFile()) planned.setProperty(new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8), "pending");
        Set<String> names = new HashSet<>(planned.stringPropertyNames());
        names.addAll(completed.stringPropertyNames());
        for (String name : names) {
            File output = new File(root, name.replace('\\', '/'));
            String base = root.getPath();
            String expected = base + File.separator + name.replace('\\', '/').replace('/', File.separatorChar);
            // Repeats the canonical check from checkedPath, so a name routed through a symbolic
            // link or escaping root is refused before anything is deleted.
            if (!output.getCanonicalPath().equals(expected) || !expected.startsWith(base + File.separator))
                throw new IOException("Unsafe downloaded file path.");
            String signature = completed.getProperty(name);
            if (signature != null && output.isFile()) {
                String[] information = signature.split(":");
                try {
                    if (information.length == 3 && output.length() == Long.parseLong(information[0])
                            && output.lastModified() == Long.parseLong(information[2])
                            && checksum(output) == Long.parseLong(information[1]))
                        Files.delete(output.toPath());
                } catch (NumberFormatException ignored) {
                    // Malformed completion metadata: leave the file.
                }
            }
            File part = new File(output.getPath() + ".mobile-part");
            // The partial file is deleted only when its canonical and absolute forms agree,
            // meaning no symbolic link lies on its path.
            if (planned.containsKey(name) && part.getCanonicalFile().equals(part.getAbsoluteFile()))
                Files.deleteIfExists(part.toPath());
            File directory = output.getParentFile();
            // Climbs toward root but never deletes root itself, stopping at the first folder that
            // still has contents.
            while (directory != null && directory.getPath().startsWith(root.getPath() + File.separator)) {
                try { Files.deleteIfExists(directory.toPath()); directory = directory.getParentFile(); }
                catch (DirectoryNotEmptyException stop) { break; }
            }
        }
    }

    /**
     * Throttled to 500 ms unless forced; reports written as done and base as total, which is 0 in
     * streaming mode.
     */
    private void progress(long base, String name, boolean force) { long now = System.currentTimeMillis(); if (!force && now - lastProgress < 500) return; lastProgress = now; listener.progress(unknownSize ? "downloading_unknown" : "downloading", written, base, name); }
    private void check() throws InterruptedIOException { if (cancellation.cancelled() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Paused."); }
    private static void mkdir(File directory) throws IOException { if (!directory.mkdirs() && !directory.isDirectory()) throw new IOException("Cannot create the game folder."); }
    /**
     * Lowercase 64-character SHA-256 hex, the form ArchiveIdentity's pattern checks; any failure
     * becomes an IOException.
     */
    private static String hash(String value) throws IOException { try { StringBuilder text = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) text.append(String.format("%02x", b & 0xff)); return text.toString(); } catch (Exception e) { throw new IOException("Cannot identify the download."); } }

    /**
     * State kept in archive.identity: schema "1", the URL hash, the archive fingerprint, the mode
     * ("range" or "stream") and the stream's ETag and length. It ties resumed files to the archive
     * they came from.
     */
    private static final class ArchiveIdentity {
        private final File file;
        private final String currentLink;
        private final String previousLink;
        private final String fingerprint;
        private final String mode;
        private final String streamEtag;
        private final long streamLength;
        private ArchiveIdentity(File file, String currentLink, String previousLink, String fingerprint, String mode,
                String streamEtag, long streamLength) {
            this.file = file; this.currentLink = currentLink; this.previousLink = previousLink;
            this.fingerprint = fingerprint; this.mode = mode; this.streamEtag = streamEtag;
            this.streamLength = streamLength;
        }
        /**
         * Missing files give empty values and length -1. A present file must be a small regular
         * file with schema 1, hex hashes, a length from -1 to 64 GiB and an ETag up to 1024
         * characters. Without it, source.id can supply only the previous link's hash, with no
         * fingerprint.
         */
        static ArchiveIdentity load(File stateRoot, String currentLink) throws IOException {
            File identity = new File(stateRoot, "archive.identity"); String previous = ""; String fingerprint = "";
            String mode = ""; String etag = ""; long length = -1;
            if (identity.exists()) {
                // Do not read or allocate a huge or corrupted identity file.
                if (Files.isSymbolicLink(identity.toPath()) || identity.length() > 4096)
                    throw new IOException("Invalid download identity. Existing files have been kept.");
                Properties values = new Properties();
                try (InputStream input = new FileInputStream(identity)) { values.load(input); }
                catch (IllegalArgumentException malformedEscape) { throw new IOException("Invalid download identity. Existing files have been kept.", malformedEscape); }
                previous = values.getProperty("url", ""); fingerprint = values.getProperty("fingerprint", "");
                mode = values.getProperty("mode", ""); etag = values.getProperty("etag", "");
                try { length = Long.parseLong(values.getProperty("length", "-1")); }
                catch (NumberFormatException malformedLength) { throw new IOException("Invalid download identity. Existing files have been kept.", malformedLength); }
                if (!"1".equals(values.getProperty("schema")) || !previous.matches("[a-f0-9]{64}")
                        || (!fingerprint.isEmpty() && !fingerprint.matches("[a-f0-9]{64}"))
                        || length < -1 || length > MAX_EXPANDED_BYTES || etag.length() > 1024)
                    throw new IOException("Invalid download identity. Existing files have been kept.");
            } else {
                File legacy = new File(stateRoot, "source.id"); // Holds only the previous link's SHA-256.
                if (legacy.exists()) {
                    if (Files.isSymbolicLink(legacy.toPath()) || legacy.length() != 64)
                        throw new IOException("Invalid previous download identity. Existing files have been kept.");
                    previous = new String(Files.readAllBytes(legacy.toPath()), StandardCharsets.UTF_8);
                    if (!previous.matches("[a-f0-9]{64}"))
                        throw new IOException("Invalid previous download identity. Existing files have been kept.");
                }
            }
            return new ArchiveIdentity(identity, currentLink, previous, fingerprint, mode, etag, length);
        }
        /**
         * False on a first run, when no previous link hash exists.
         */
        boolean changedLink() { return !previousLink.isEmpty() && !previousLink.equals(currentLink); }
        void requireComplete() throws IOException {
            if (fingerprint.isEmpty()) throw new IOException("This older or unfinished download has no complete ZIP identity. Resume its original link first, or use Game files to remove only recorded downloads before choosing a different ZIP. Existing files have been kept.");
        }
        /**
         * With the link unchanged and no saved fingerprint, any archive is accepted.
         */
        void verify(String archiveFingerprint) throws IOException {
            if (changedLink()) requireComplete();
            if (!fingerprint.isEmpty() && !fingerprint.equals(archiveFingerprint))
                throw new IOException("This ZIP has different contents from the saved download. Use its original archive, or remove recorded downloads in Game files first. Existing files have been kept.");
        }
        /**
         * Range mode stores no ETag and a length of -1.
         */
        void save(String archiveFingerprint, String archiveMode) throws IOException {
            save(archiveFingerprint, archiveMode, "", -1);
        }
        void save(String archiveFingerprint, String archiveMode, String archiveEtag, long archiveLength)
                throws IOException {
            Properties values = new Properties();
            values.setProperty("schema", "1");
            values.setProperty("url", currentLink);
            values.setProperty("fingerprint", archiveFingerprint);
            values.setProperty("mode", archiveMode);
            // Weak or over-long ETags are not stored, so a later load gets an empty ETag and
            // verifyStreamResponse skips that comparison.
            if (archiveEtag != null && !archiveEtag.startsWith("W/") && archiveEtag.length() <= 1024)
                values.setProperty("etag", archiveEtag);
            values.setProperty("length", Long.toString(archiveLength));
            writeProperties(file, values);
        }
        /**
         * Applies only after a streaming run; the length is compared only when a non-negative one
         * was saved.
         */
        void verifyStreamResponse(HttpURLConnection response) throws IOException {
            if ("stream".equals(mode) && (
                    (!streamEtag.isEmpty() && !streamEtag.equals(response.getHeaderField("ETag")))
                    || (streamLength >= 0 && streamLength != response.getContentLengthLong())))
                throw new IOException("The ZIP changed since this download started. Existing download progress has been kept.");
        }
    }

    /**
     * SHA-256 over one record per entry in the order added: name length and UTF-8 bytes, directory
     * flag, size, compressed size, CRC and method. The same entries in another order give a
     * different result. finish resets the digest, so each instance yields one result.
     */
    private static final class ArchiveFingerprint {
        private final MessageDigest digest;
        private int entries;
        ArchiveFingerprint() { try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); } }
        void add(ZipEntry entry) throws IOException {
            if (entry.getSize() < 0 || entry.getCompressedSize() < 0 || entry.getCrc() < 0)
                throw new IOException("The ZIP is missing its file integrity metadata.");
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(value)) {
                byte[] name = entry.getName().getBytes(StandardCharsets.UTF_8);
                output.writeInt(name.length); output.write(name); output.writeBoolean(entry.isDirectory());
                output.writeLong(entry.getSize()); output.writeLong(entry.getCompressedSize());
                output.writeLong(entry.getCrc()); output.writeInt(entry.getMethod());
            }
            digest.update(value.toByteArray());
            entries++;
        }
        String finish() {
            // The entry count is appended as a 4-byte big-endian int before the digest is taken.
            digest.update(ByteBuffer.allocate(4).putInt(entries).array());
            StringBuilder text = new StringBuilder();
            for (byte b : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return text.toString();
        }
    }

    /**
     * Result of a full sequential read: the fingerprint plus the ETag and Content-Length (-1 if
     * absent) of the response that produced it.
     */
    private static final class StreamProof {
        private final String fingerprint;
        private final String etag;
        private final long length;
        StreamProof(String fingerprint, String etag, long length) {
            this.fingerprint = fingerprint; this.etag = etag; this.length = length;
        }
        /**
         * Only a strong, non-empty ETag lets the follow-up request be tied to the response just
         * verified.
         */
        void requireStableValidator() throws IOException {
            if (etag == null || etag.isEmpty() || etag.startsWith("W/"))
                throw new IOException("This streaming server cannot keep a renewed ZIP link stable during verification. Resume the original link or use a ZIP server with byte-range support. Existing files have been kept.");
        }
        /**
         * Used only after requireStableValidator, so etag is non-null; lengths must match exactly,
         * including both being -1.
         */
        void verifyResponse(HttpURLConnection response) throws IOException {
            if (!etag.equals(response.getHeaderField("ETag")) || length != response.getContentLengthLong())
                throw new IOException("The ZIP changed after verification. Existing download progress has been kept.");
        }
    }
}
