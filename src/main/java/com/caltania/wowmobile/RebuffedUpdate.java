/*
 * Brings an installed game client up to date against the update server's channel manifest. A
 * manifest line (a `Root`) names the channel, version, archives and component file. `select` and
 * `current` pick and compare that line, and `prepare` checks the file list against the archives
 * and files on disk to build a `Plan` of changed entries. `apply` then downloads each change,
 * rebuilds every affected archive in a staged copy and swaps it in, and writes `.version` last. A
 * journal under `.imito-update` and a `.properties` checkpoint in `state` carry progress across
 * pauses, so `prepare` must run before `apply` and the two share that on-disk state.
 */
package com.caltania.wowmobile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class RebuffedUpdate {
    /**
     * Host allow-list passed to every engine fetch and download, and to the download manifest
     * built in `apply`.
     */
    static final Set<String> HOSTS = Collections.singleton("rebuffed.gamefreedom.org");
    private final File root;
    private final File state;
    private final ClientUpdateEngine engine;
    private final ClientUpdateEngine.Cancel cancel;
    private final ClientUpdateEngine.Progress progress;

    /**
     * The channel comes from the first line of an existing `.version`. If there is no `.version`,
     * a lone `rebuffed-ptr.dll` selects "ptr" and anything else selects "live". The manifest must
     * then contain exactly one non-blank line for that channel; zero matches or two matches both
     * throw.
     */
    static Root select(File root, String manifest) throws IOException {
        File channelFile = new File(root, ".version");
        String channel = channelFile.isFile() ? new Root(ClientUpdateEngine.read(channelFile, 8192).split("\\r?\\n")[0]).channel :
            !new File(root, "rebuffed.dll").isFile() && new File(root, "rebuffed-ptr.dll").isFile() ? "ptr" : "live";
        Root selected = null;
        for (String line : manifest.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            Root candidate = new Root(line);
            if (!candidate.channel.equals(channel)) continue;
            if (selected != null) throw new IOException("Duplicate Rebuffed channel.");
            selected = candidate;
        }
        if (selected == null) throw new IOException("The client's update channel is unavailable.");
        return selected;
    }

    /**
     * Any incomplete or pending marker makes the client stale even if `.version` matches. The
     * comparison uses the whole trimmed manifest line, so a changed archive list or component also
     * counts as a new version.
     */
    static boolean current(File game, Root selected) throws IOException {
        if (ClientUpdateEngine.incomplete(game) ||
            new File(game, ".rebuffed-update-incomplete").exists() ||
            new File(game, ".version-pending").exists()) return false;
        File versionFile = new File(game, ".version");
        if (!versionFile.isFile()) return false;
        Root installed = new Root(ClientUpdateEngine.read(versionFile, 8192).split("\\r?\\n")[0]);
        return installed.line.equals(selected.line);
    }

    RebuffedUpdate(File root, File state, ClientUpdateEngine engine, ClientUpdateEngine.Cancel cancel, ClientUpdateEngine.Progress progress) {
        this.root = root;
        this.state = state;
        this.engine = engine;
        this.cancel = cancel;
        this.progress = progress;
    }

    /**
     * Called between units of work so that cancelling or interrupting the thread stops an update
     * at a resumable point; `InterruptedIOException` marks it as a pause rather than a failure.
     */
    private void check() throws IOException {
        if (cancel.cancelled() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Update paused.");
    }

    private File resolve(String relative) throws IOException {
        return ClientUpdateManifest.resolve(root, relative);
    }

    private interface Row { void read(Entry entry) throws IOException; }

    /**
     * Validates the whole list by scanning it once per archive group plus once for the component
     * group (""), with each scan rereading the file. Paths must be unique within a group
     * (case-insensitive), every group needs at least one row, and the component group exactly one.
     * Sizes are summed across all groups against a 128 GiB cap.
     */
    private void rows(File file, Root version, Row action) throws IOException {
        int count = 0;
        int lines = 0;
        long[] bytes = {0};
        // The list is copied because `Root.archives` comes from `Arrays.asList` and cannot grow.
        List<String> archives = new ArrayList<>(version.archives);
        archives.add("");
        for (String archive : archives) {
            Set<String> paths = new HashSet<>();
            lines = groupRows(file, version, archive, entry -> {
                if (!paths.add(entry.path.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate archive entry.");
                bytes[0] += entry.size;
                if (bytes[0] > 128L * 1024 * 1024 * 1024) throw new IOException("Update list exceeds client size limit.");
                action.read(entry);
            });
            if (paths.isEmpty() || archive.isEmpty() && paths.size() != 1)
                throw new IOException("Incomplete Rebuffed update list.");
            count += paths.size();
        }
        // Every line of the list has to belong to one of the known groups.
        if (count != lines) throw new IOException("Unknown component in Rebuffed update list.");
    }

    /**
     * Feeds `action` each line whose last field equals `archive`. The leading "|" keeps the empty
     * component group from matching archive rows. Returns the total number of lines read, matched
     * or not, after capping line length at 4096 and line count at 500000.
     */
    private int groupRows(File file, Root version, String archive, Row action) throws IOException {
        String suffix = "|" + archive;
        int lines = 0;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null;) {
                check();
                if (line.length() > 4096 || ++lines > 500000) throw new IOException("Invalid update list size.");
                if (line.endsWith(suffix)) action.read(new Entry(line, version));
            }
        }
        return lines;
    }

    /**
     * Reuses the downloaded list only if the checkpoint records the same manifest line and the
     * file still hashes to the saved value; otherwise it downloads the list again (up to 64 MiB).
     */
    private File loadList(Root version) throws IOException {
        File file = new File(state, "rebuffed-files.txt");
        File metadata = new File(state, "rebuffed-list.properties");
        Properties saved = ClientUpdateEngine.load(metadata);
        if (file.isFile() && version.line.equals(saved.getProperty("root")) &&
            RebuffedArchive.fileHash(file.getAbsolutePath()).equals(saved.getProperty("hash"))) return file;
        engine.fetchFile(new URL("https://rebuffed.gamefreedom.org/.version-" + version.channel), HOSTS, file, 64L * 1024 * 1024);
        // Refetches the manifest after the list download so that a list published under a newer
        // version is not paired with the old version line.
        Root latest = select(root, engine.fetch(new URL("https://rebuffed.gamefreedom.org/.version"), HOSTS, 8192));
        if (!latest.line.equals(version.line)) throw new IOException("The server published another update. Please try again.");
        // Clearing drops any cached component fields, so callers holding older metadata must
        // reload it after this call.
        saved.clear();
        saved.setProperty("root", version.line);
        saved.setProperty("hash", RebuffedArchive.fileHash(file.getAbsolutePath()));
        ClientUpdateEngine.save(metadata, saved);
        return file;
    }

    /**
     * Cheaper check used when the client already looks current: it hashes only the component file
     * and checks that each archive exists and is non-empty, without opening the archives. The
     * component's path, hash and size are cached in the checkpoint and rebuilt from the list only
     * when missing, malformed or tied to another version line.
     */
    boolean currentVerified(Root version) throws IOException {
        if (!current(root, version)) return false;
        check();
        File checkpoint = new File(state, "rebuffed-list.properties");
        Properties metadata = ClientUpdateEngine.load(checkpoint);
        if (!version.line.equals(metadata.getProperty("root")) ||
            !version.dll.equals(metadata.getProperty("componentPath")) ||
            !metadata.getProperty("componentHash", "").matches("[a-f0-9]{32}") ||
            !metadata.getProperty("componentSize", "").matches("[0-9]{1,12}")) {
            File file = loadList(version);
            // Reloaded because `loadList` may have rewritten the checkpoint and cleared earlier
            // component fields.
            metadata = ClientUpdateEngine.load(checkpoint);
            Entry[] component = new Entry[1];
            // `rows` guarantees exactly one component-group entry, so `component[0]` is set once
            // the call returns.
            rows(file, version, entry -> { if (entry.archive.isEmpty()) component[0] = entry; });
            metadata.setProperty("componentPath", component[0].path);
            metadata.setProperty("componentHash", component[0].hash);
            metadata.setProperty("componentSize", Long.toString(component[0].size));
            ClientUpdateEngine.save(checkpoint, metadata);
        }
        boolean valid = componentMatches(resolve(version.dll),
            Long.parseLong(metadata.getProperty("componentSize")),
            metadata.getProperty("componentHash"));
        for (String archive : version.archives) {
            File target = resolve("Data/" + archive);
            if (!target.isFile() || target.length() == 0) return false;
        }
        return valid;
    }

    /**
     * A size mismatch fails before any hashing. When the file itself does not match, a second file
     * supplied by `PublicClientPerformance.originalRebuffedComponent` is hashed instead, if that
     * call returns one.
     */
    private static boolean componentMatches(File file, long size, String hash) throws IOException {
        if (!file.isFile() || file.length() != size) return false;
        if (hash.equals(RebuffedArchive.fileHash(file.getAbsolutePath()))) return true;
        File original = PublicClientPerformance.originalRebuffedComponent(file);
        return original != null && hash.equals(RebuffedArchive.fileHash(original.getAbsolutePath()));
    }

    /**
     * Returns only the entries whose size or hash differ from disk, plus the bytes to download and
     * an estimate of the free space needed.
     */
    Plan prepare(Root version) throws IOException {
        // Removes a staged archive left by an earlier run, because `apply` refuses to start while
        // that file exists.
        discardAbandonedCopy();
        File file = loadList(version);
        // An empty action still runs every validation in `rows`, so a malformed list fails before
        // any archive is opened.
        rows(file, version, entry -> {
        });
        List<Entry> changed = new ArrayList<>();
        long[] bytes = {0};
        long[] largest = {0};
        List<String> groups = new ArrayList<>(version.archives);
        groups.add("");
        for (String archive : groups) {
            check();
            progress.report("verifying", 0, 0, "Checking " + (archive.isEmpty() ? "game component" : archive) + "...");
            if (archive.isEmpty()) {
                groupRows(file, version, archive, entry -> {
                    if (!componentMatches(resolve(entry.path), entry.size, entry.hash)) {
                        changed.add(entry);
                        bytes[0] += entry.size;
                        // The component is replaced by moving one downloaded file, so its own size
                        // is enough for its space estimate.
                        largest[0] = Math.max(largest[0], entry.size);
                    }
                });
                continue;
            }
            File target = resolve("Data/" + archive);
            if (!target.isFile()) throw new IOException("A required game archive is missing. Add a complete client first.");
            int before = changed.size();
            long[] archiveChanged = {0};
            // The archive is opened read-only; the stored "checksum" record (written by `apply`)
            // lets unchanged entries skip hashing inside the archive.
            try (RebuffedArchive source = new RebuffedArchive(target, false)) {
                Map<String, String> recorded = new HashMap<>();
                File record = new File(state, "rebuffed-record.txt");
                long recordBytes = source.size("checksum");
                // The record is extracted only when it is non-empty and at most 32 MiB. Otherwise
                // `recorded` stays empty and every same-size entry is hashed.
                if (recordBytes > 0 && recordBytes <= 32L * 1024 * 1024) {
                    source.extract("checksum", record);
                    try (BufferedReader reader = Files.newBufferedReader(record.toPath(), StandardCharsets.UTF_8)) {
                        for (String line; (line = reader.readLine()) != null;) {
                            // Each record line is split at its last space, so paths that contain
                            // spaces still parse. Lines whose tail is not 32 lowercase hex
                            // characters are skipped, and backslashes become "/" to match list
                            // paths.
                            int separator = line.lastIndexOf(' ');
                            if (separator > 0 && line.substring(separator + 1).matches("[a-f0-9]{32}")) {
                                recorded.put(line.substring(0, separator).replace('\\', '/').toLowerCase(Locale.ROOT),
                                    line.substring(separator + 1));
                            }
                        }
                    } finally {
                        Files.deleteIfExists(record.toPath());
                    }
                }
                groupRows(file, version, archive, entry -> {
                    // A size mismatch marks the entry changed with no hashing at all.
                    boolean same = source.size(entry.path) == entry.size;
                    if (same) {
                        String hash = recorded.get(entry.path.toLowerCase(Locale.ROOT));
                        if (hash == null) {
                            progress.report("verifying", 0, 0, "Verifying " + archive + "...");
                            hash = source.hash(entry.path);
                        }
                        same = entry.hash.equals(hash);
                    }
                    if (!same) {
                        changed.add(entry);
                        bytes[0] += entry.size;
                        archiveChanged[0] += entry.size;
                    }
                });
            }
            if (changed.size() > before) {
                // A rebuilt archive needs room for a full copy plus twice the changed data and 32
                // MiB. For example, a 2 GiB archive with 100 MiB of changes reserves 2 GiB + 200
                // MiB + 32 MiB, and the plan then adds 256 MiB on top of the largest such figure.
                largest[0] = Math.max(largest[0], target.length() + archiveChanged[0] * 2 + 32L * 1024 * 1024);
            }
        }
        return new Plan(version, file, changed, bytes[0], largest[0] + 256L * 1024 * 1024);
    }

    /**
     * Applies changes one archive at a time, each through a staged copy, so a failure leaves the
     * live archive untouched. The journal is created first and deleted last, so an interrupted run
     * stays marked for this provider and can be resumed.
     */
    void apply(Plan plan) throws IOException {
        check();
        ClientUpdateEngine.mkdir(resolve(".imito-update"));
        File journal = resolve(".imito-update/pending.properties");
        // Any journal from another provider blocks this one.
        if (journal.exists() && !"wrath-rebuffed".equals(ClientUpdateEngine.load(journal).getProperty("provider")))
            throw new IOException("Finish the previous update first.");
        File working = resolve(".imito-update/rebuffed-stage.mpq");
        if (working.exists()) throw new IOException("An unexpected staged archive already exists.");
        if (root.getUsableSpace() < plan.space)
            throw new IOException(String.format(Locale.ROOT, "Not enough storage for this update. Need %.2f GiB free.", plan.space / 1073741824.0));
        Properties pending = new Properties();
        pending.setProperty("provider", "wrath-rebuffed");
        pending.setProperty("fingerprint", plan.version.version);
        ClientUpdateEngine.save(journal, pending);
        ClientUpdateManifest manifest = new ClientUpdateManifest("wrath-rebuffed", plan.version.version, "{}",
            Collections.emptyList(), HOSTS);
        long done = 0;
        for (String archive : plan.version.archives) {
            List<Entry> changes = new ArrayList<>();
            for (Entry change : plan.changed) if (change.archive.equals(archive)) changes.add(change);
            if (changes.isEmpty()) continue;
            File target = resolve("Data/" + archive);
            // The whole archive is copied so that entries are written into the copy, never into
            // the live file.
            copyArchive(target, working);
            try (RebuffedArchive archiveFile = new RebuffedArchive(working, true)) {
                for (Entry entry : changes) {
                    check();
                    File part = download(manifest, entry, done, plan.bytes);
                    archiveFile.put(entry.path, part);
                    done += entry.size;
                    progress.report("installing", done, plan.bytes, "Installing " + archive + "...");
                }
                // Rewrites the archive's checksum record with every list row of this group, not
                // only the changed ones, so the next `prepare` can match all entries without
                // hashing.
                File record = new File(state, "rebuffed-record.txt");
                try (BufferedWriter writer = Files.newBufferedWriter(record.toPath(), StandardCharsets.UTF_8)) {
                    groupRows(plan.list, plan.version, archive,
                        entry -> writer.write(entry.path + " " + entry.hash + "\r\n"));
                }
                archiveFile.put("checksum", record);
                Files.delete(record.toPath());
            }
            // The copy is flushed to disk and reopened read-only so the check reads back what was
            // actually written before the live archive is replaced.
            sync(working);
            try (RebuffedArchive staged = new RebuffedArchive(working, false)) {
                for (Entry entry : changes) {
                    check();
                    if (staged.size(entry.path) != entry.size || !staged.hash(entry.path).equals(entry.hash))
                        throw new IOException("Client archive failed verification. Resume to retry.");
                }
            }
            check();
            // The atomic replace means a crash leaves either the old archive or the fully verified
            // new one at `target`.
            Files.move(working.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Parts are deleted only after the move, so a failure before the move can reuse
            // already downloaded parts on resume.
            for (Entry entry : changes) Files.deleteIfExists(part(entry).toPath());
        }
        for (Entry entry : plan.changed) {
            if (!entry.archive.isEmpty()) continue;
            // Component entries go last and need no staging; the verified part is moved straight
            // over the live file.
            File part = download(manifest, entry, done, plan.bytes);
            check();
            File target = resolve(entry.path);
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            done += entry.size;
        }
        check();
        // If the server moved on during the install, the journal and markers stay in place and
        // `.version` is not written, so `current` keeps reporting an update.
        Root latest = select(root, engine.fetch(new URL("https://rebuffed.gamefreedom.org/.version"), HOSTS, 8192));
        if (!latest.line.equals(plan.version.line))
            throw new IOException("Another update is available. Resume to finish updating.");
        for (String left : Arrays.asList(".version-pending", ".version-pending-dll", ".rebuffed-update-incomplete"))
            Files.deleteIfExists(resolve(left).toPath());
        // `.version` is written only after every archive and file is in place, which is what
        // `current` relies on.
        ClientUpdateEngine.write(resolve(".version"), (plan.version.line + "\n").getBytes(StandardCharsets.UTF_8));
        Files.delete(journal.toPath());
        progress.report("checking", plan.bytes, plan.bytes, "Update complete");
    }

    /**
     * Downloads one entry into its part file. If no part exists yet, a regular file under `.cache`
     * with the right name, size and hash is copied in first. The CDN path is built from the first
     * two and next two hex characters, so hash "ab12…" maps to cdn/ab/12/ab12….
     */
    private File download(ClientUpdateManifest manifest, Entry entry, long done, long total) throws IOException {
        File part = part(entry);
        File cache = resolve(".cache");
        File cached = new File(cache, entry.hash);
        if (!part.exists() && !Files.isSymbolicLink(cached.toPath()) && cached.isFile() && cached.length() == entry.size &&
            RebuffedArchive.fileHash(cached.getAbsolutePath()).equals(entry.hash)) {
            Files.copy(cached.toPath(), part.toPath());
            sync(part);
        }
        URL url = new URL("https://rebuffed.gamefreedom.org/cdn/" + entry.hash.substring(0, 2) + "/" +
            entry.hash.substring(2, 4) + "/" + entry.hash);
        ClientUpdateManifest.Entry download = new ClientUpdateManifest.Entry(entry.path, "b3-" + entry.hash,
            entry.size, url, Collections.emptyList());
        // `done` and `total` are the overall progress figures, so reports from the engine continue
        // from the bytes already installed.
        engine.downloadVerified(manifest, download, part, done, total);
        return part;
    }

    /**
     * Streams in 1 MiB chunks so that cancellation and progress are handled mid-copy.
     */
    private void copyArchive(File source, File destination) throws IOException {
        long expected = source.length();
        long modified = source.lastModified();
        long copied = 0;
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[1024 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                check();
                output.write(buffer, 0, read);
                copied += read;
                progress.report("installing", copied, expected, "Preparing " + source.getName() + "...");
            }
            // The byte count, length and modification time are rechecked after the copy, so a
            // source written to while copying is rejected rather than staged.
            if (copied != expected || source.length() != expected || source.lastModified() != modified) {
                throw new IOException("The client archive changed during the update.");
            }
            output.getFD().sync();
        }
    }

    /**
     * Part files are keyed by hash, so two entries with the same content share one part.
     */
    private File part(Entry entry) throws IOException {
        File directory = resolve(".imito-update");
        File file = new File(directory, entry.hash + ".part");
        if (Files.isSymbolicLink(file.toPath())) throw new IOException("Unsafe update part.");
        return file;
    }

    /**
     * Only a journal owned by this provider is taken to own the staged file; otherwise it is left
     * alone, and `apply` later refuses to start.
     */
    private void discardAbandonedCopy() throws IOException {
        File pending = resolve(".imito-update/pending.properties");
        if (pending.isFile() && "wrath-rebuffed".equals(ClientUpdateEngine.load(pending).getProperty("provider")))
            Files.deleteIfExists(resolve(".imito-update/rebuffed-stage.mpq").toPath());
    }

    private static void sync(File file) throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            output.getFD().sync();
        }
    }

    /**
     * One manifest line of the form channel|version|archives|component. For example, "live|<32
     * hex>|rebuffed.mpq,rebuffed-extra.mpq|rebuffed.dll" gives two archives and the component
     * "rebuffed.dll".
     */
    static final class Root {
        final String channel;
        final String version;
        final String dll;
        final String line;
        final List<String> archives;

        Root(String raw) throws IOException {
            // The -1 limit keeps empty trailing fields, so a missing component field fails the
            // count of four.
            String[] values = raw.trim().split("\\|", -1);
            if (values.length != 4 || !values[0].matches("live|ptr") || !values[1].matches("[a-f0-9]{32}"))
                throw new IOException("Unsupported Rebuffed update list.");
            channel = values[0];
            version = values[1];
            dll = values[3];
            line = raw.trim();
            // The component name is fixed by the channel, so a "ptr" line must name
            // "rebuffed-ptr.dll".
            if (!dll.equals(channel.equals("ptr") ? "rebuffed-ptr.dll" : "rebuffed.dll"))
                throw new IOException("Invalid Rebuffed component.");
            archives = Arrays.asList(values[2].split(",", -1));
            Set<String> names = new HashSet<>();
            if (archives.size() < 1 || archives.size() > 12) throw new IOException("Invalid Rebuffed archive list.");
            for (String archive : archives) {
                // Archive names must carry the channel's prefix and must not repeat. Between 1 and
                // 12 are allowed, and an empty name from a stray comma fails the pattern.
                if (!archive.matches(channel.equals("ptr") ? "rebuffed-ptr(?:-[a-z0-9-]+)?\\.mpq" :
                    "rebuffed(?:-[a-z0-9-]+)?\\.mpq") || !names.add(archive))
                    throw new IOException("Invalid Rebuffed archive name.");
            }
        }
    }

    static final class Entry {
        final String path;
        final String hash;
        final String archive;
        final long size;

        /**
         * List rows are name|directory|size|hash|archive. For example, "a.blp|Interface/X|1024|<32
         * hex>|rebuffed.mpq" gives path "Interface/X/a.blp", and an empty directory leaves just
         * "a.blp".
         */
        Entry(String row, Root version) throws IOException {
            String[] values = row.split("\\|", -1);
            if (values.length != 5) throw new IOException("Invalid Rebuffed update entry.");
            path = values[1].isEmpty() ? values[0] : values[1] + "/" + values[0];
            hash = values[3];
            archive = values[4];
            ClientUpdateManifest.validatePath(path);
            if (!hash.matches("[a-f0-9]{32}") || path.length() > 1024 || path.indexOf('|') >= 0)
                throw new IOException("Invalid Rebuffed update checksum.");
            try {
                size = Long.parseLong(values[2]);
            } catch (NumberFormatException error) {
                throw new IOException("Invalid Rebuffed update size.");
            }
            // Each entry is capped at 16 GiB. A row with no archive must be the manifest's
            // component file, and a row with an archive must name one listed in the manifest.
            if (size < 0 || size > 16L * 1024 * 1024 * 1024 || archive.isEmpty() && !path.equals(version.dll) ||
                !archive.isEmpty() && !version.archives.contains(archive))
                throw new IOException("Unsupported Rebuffed update component.");
            // Names used for the archive's own bookkeeping, including the checksum record that
            // `apply` writes, cannot be replaced from the list.
            if (!archive.isEmpty() && Arrays.asList("checksum", "(listfile)", "(attributes)", "(signature)", "signaturefile")
                .contains(path.toLowerCase(Locale.ROOT))) throw new IOException("Reserved archive entry in update.");
        }
    }

    /**
     * Carries the result of `prepare` to `apply`: the changed entries, the total bytes to
     * download, and the free space required.
     */
    static final class Plan {
        final Root version;
        final File list;
        final List<Entry> changed;
        final long bytes;
        final long space;

        Plan(Root version, File list, List<Entry> changed, long bytes, long space) {
            this.version = version;
            this.list = list;
            this.changed = changed;
            this.bytes = bytes;
            this.space = space;
        }
    }
}
