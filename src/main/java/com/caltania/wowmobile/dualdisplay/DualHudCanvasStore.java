/*
 * Keeps a game's WTF/Config.wtf and a small JSON journal in step so that a dual-display resolution
 * change can be rolled back. arm first replays any leftover journal, then has
 * DualHudCanvasSettings compute a change from the current config and stores only that change's
 * journal. restore reads the journal, has DualHudCanvasSettings compute the rollback, rewrites the
 * config only when the text differs, and deletes the journal last. Both public calls run under one
 * static lock. Every path is rechecked against the canonical game folder before each read, write,
 * move or delete, refusing symbolic links, escapes and case-ambiguous names.
 */
package com.caltania.wowmobile.dualdisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DualHudCanvasStore {
    /**
     * Static, so every store in the process shares it, even stores for different game folders.
     */
    private static final Object LOCK = new Object();
    private static final LinkOption NO_LINK = LinkOption.NOFOLLOW_LINKS;

    /**
     * The absolute folder as given; checkRoot compares its canonical form with root again later,
     * so a folder swapped for a link after construction is refused.
     */
    private final File requestedRoot;
    private final File root;

    /**
     * Throws on a null folder or when the folder itself is a symbolic link; root is then fixed to
     * the canonical form.
     */
    public DualHudCanvasStore(File gameDir) throws IOException {
        if (gameDir == null) throw new IOException("Missing game folder.");
        requestedRoot = gameDir.getAbsoluteFile();
        if (Files.isSymbolicLink(requestedRoot.toPath())) throw unsafe();
        root = requestedRoot.getCanonicalFile();
        checkRoot();
    }

    /**
     * Returns true only when a journal existed and was consumed.
     */
    public boolean restore() throws IOException {
        synchronized (LOCK) {
            return restoreLocked();
        }
    }

    /**
     * Any earlier journal is restored first, before the early return, so an old change is undone
     * even when the call then returns false without arming.
     */
    public boolean arm(DualHudCanvasSettings.Plan plan, boolean resolutionChanged)
            throws IOException {
        synchronized (LOCK) {
            restoreLocked();
            if (plan == null || !resolutionChanged) return false;
            Paths paths = paths();
            // The config is capped at 1,048,576 bytes; a missing file reads as an empty string,
            // which is passed on unchanged.
            String current = read(paths.config, 1_048_576);
            DualHudCanvasSettings.Change change;
            try {
                // An IllegalArgumentException here is reported as the same IOException as a bad
                // record on disk.
                change = DualHudCanvasSettings.arm(current, plan, true);
            } catch (IllegalArgumentException e) {
                throw invalidSettings(e);
            }
            // The journal gets the same 4,096-byte cap that read applies to it, so anything
            // written here can be read back.
            byte[] journalBytes = encode(serialize(change.journal), 4_096);
            writeAtomic(paths.journal, journalBytes);
            return true;
        }
    }

    /**
     * The caller must hold LOCK. The journal is deleted only after the config write succeeds, so a
     * failure part way leaves the journal in place for the next restore to replay.
     */
    private boolean restoreLocked() throws IOException {
        Paths paths = paths();
        if (!Files.exists(paths.journal.toPath(), NO_LINK)) return false;

        DualHudCanvasSettings.Record record =
                parse(read(paths.journal, 4_096));
        String current = read(paths.config, 1_048_576);
        DualHudCanvasSettings.Change change;
        try {
            change = DualHudCanvasSettings.restore(current, record);
        } catch (IllegalArgumentException e) {
            throw invalidSettings(e);
        }
        if (change.configChanged) {
            writeAtomic(paths.config,
                    encode(change.text, 1_048_576));
        }
        // Rechecked right before the delete, because the folder may have changed while the config
        // was being written.
        checkPath(paths.journal);
        Files.delete(paths.journal.toPath());
        return true;
    }

    /**
     * Writes exactly seven keys, and parse refuses any other count, so adding a field means
     * changing both. A null before is stored as JSON null.
     */
    private static String serialize(DualHudCanvasSettings.Record record) throws IOException {
        try {
            JSONObject object = new JSONObject()
                    .put("version", record.version)
                    .put("client", record.client.name())
                    .put("mainWidth", record.mainWidth)
                    .put("mainHeight", record.mainHeight)
                    .put("hudWidth", record.hudWidth)
                    .put("before", record.before == null ? JSONObject.NULL : record.before)
                    .put("applied", record.applied);
            return object.toString();
        } catch (JSONException e) {
            throw invalidSettings(e);
        }
    }

    /**
     * nextClean returning 0 means only whitespace follows the object, so trailing text is refused.
     * An unknown client name makes valueOf throw IllegalArgumentException, which is caught and
     * reported as invalid settings.
     */
    private static DualHudCanvasSettings.Record parse(String text) throws IOException {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
                throw new JSONException("Invalid record");
            }
            JSONObject object = (JSONObject) value;
            if (object.length() != 7) throw new JSONException("Invalid record fields");
            Object before = object.get("before");
            if (before != JSONObject.NULL && !(before instanceof String)) {
                throw new JSONException("Invalid original resolution");
            }
            return DualHudCanvasSettings.Record.fromStored(
                    integer(object, "version"),
                    DualHudCanvasSettings.Client.valueOf(string(object, "client")),
                    integer(object, "mainWidth"),
                    integer(object, "mainHeight"),
                    integer(object, "hudWidth"),
                    before == JSONObject.NULL ? null : (String) before,
                    string(object, "applied"));
        } catch (JSONException | IllegalArgumentException e) {
            throw invalidSettings(e);
        }
    }

    /**
     * Only Integer or Long values pass, so 1.5 or "800" are refused. The range is 0 to 4,096
     * inclusive (5000 throws), so the cast to int cannot overflow.
     */
    private static int integer(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException("Invalid number");
        }
        long parsed = ((Number) value).longValue();
        if (parsed < 0 || parsed > 4_096) throw new JSONException("Invalid number range");
        return (int) parsed;
    }

    /**
     * Allows at most nine characters: "1920x1080" is exactly nine and passes, while "10000x1080"
     * throws.
     */
    private static String string(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).length() > 9) {
            throw new JSONException("Invalid text value");
        }
        return (String) value;
    }

    /**
     * The WTF folder may be absent, but if it exists it must be a real directory. Both file names
     * are looked up case-insensitively through child.
     */
    private Paths paths() throws IOException {
        checkRoot();
        File wtf = child(root, "WTF");
        checkPath(wtf);
        if (Files.exists(wtf.toPath(), NO_LINK) && !Files.isDirectory(wtf.toPath(), NO_LINK)) {
            throw unsafe();
        }
        File config = child(wtf, "Config.wtf");
        File journal = child(wtf, ".imito-dual-display.json");
        checkPath(config);
        checkPath(journal);
        return new Paths(config, journal);
    }

    /**
     * When the parent is missing, the exact name is used. Otherwise a case-insensitive match is
     * taken, so an existing "wtf" folder is reused. If both "WTF" and "wtf" exist, it throws
     * instead of picking one.
     */
    private static File child(File parent, String name) throws IOException {
        if (!Files.exists(parent.toPath(), NO_LINK)) return new File(parent, name);
        File found = null;
        File[] files = parent.listFiles();
        if (files == null) throw new IOException("Cannot inspect game settings folder.");
        for (File file : files) {
            if (file.getName().equalsIgnoreCase(name)) {
                if (found != null) throw new IOException("Ambiguous game settings path.");
                found = file;
            }
        }
        return found == null ? new File(parent, name) : found;
    }

    /**
     * Refuses the root if the given path became a link, now resolves elsewhere, is no longer a
     * directory, or has a real path that differs from its stored form.
     */
    private void checkRoot() throws IOException {
        if (Files.isSymbolicLink(requestedRoot.toPath())
                || !requestedRoot.getCanonicalFile().equals(root)
                || !Files.isDirectory(root.toPath(), NO_LINK)
                || !root.toPath().toRealPath().equals(root.toPath())) {
            throw unsafe();
        }
    }

    /**
     * The file must lie strictly below root. Each component is then probed in turn: for
     * root/WTF/Config.wtf, root/WTF and then root/WTF/Config.wtf are checked, refusing a link or
     * any existing entry whose real path differs. The final canonical comparison catches anything
     * the walk missed.
     */
    private void checkPath(File file) throws IOException {
        checkRoot();
        Path candidate = file.toPath().toAbsolutePath().normalize();
        Path base = root.toPath();
        if (!candidate.startsWith(base) || candidate.equals(base)) throw unsafe();
        Path probe = base;
        for (Path part : base.relativize(candidate)) {
            probe = probe.resolve(part);
            if (Files.isSymbolicLink(probe)) throw unsafe();
            if (Files.exists(probe, NO_LINK) && !probe.toRealPath().equals(probe)) {
                throw unsafe();
            }
        }
        if (!file.getCanonicalFile().toPath().equals(candidate)) throw unsafe();
    }

    private String read(File file, int maximum) throws IOException {
        checkPath(file);
        Path path = file.toPath();
        if (!Files.exists(path, NO_LINK)) return "";
        // The size is checked before reading and the running total is checked again below, so a
        // file that grows while being read still hits the cap.
        if (!Files.isRegularFile(path, NO_LINK) || Files.size(path) > maximum) {
            throw invalidSettings(null);
        }
        try (SeekableByteChannel channel = Files.newByteChannel(
                path, StandardOpenOption.READ, NO_LINK)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                    (int) Math.min(channel.size(), 8_192));
            ByteBuffer buffer = ByteBuffer.allocate(8_192);
            int total = 0;
            int read;
            while ((read = channel.read(buffer)) != -1) {
                total += read;
                if (total > maximum) throw invalidSettings(null);
                output.write(buffer.array(), 0, read);
                ((Buffer) buffer).clear();
            }
            try {
                // Strict decoding, so malformed UTF-8 becomes invalidSettings instead of
                // replacement characters.
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(output.toByteArray())).toString();
            } catch (CharacterCodingException e) {
                throw invalidSettings(e);
            }
        }
    }

    private static byte[] encode(String text, int maximum) throws IOException {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        if (value.length > maximum) throw invalidSettings(null);
        return value;
    }

    /**
     * Creates at most the one missing parent (WTF). The temp file sits in the same folder so the
     * move can be atomic, and it is synced first so the renamed file already holds its bytes.
     * After a successful move the finally block finds no temp file left to delete.
     */
    private void writeAtomic(File destination, byte[] bytes) throws IOException {
        checkPath(destination);
        File parent = destination.getParentFile();
        if (!Files.exists(parent.toPath(), NO_LINK)) {
            Files.createDirectory(parent.toPath());
        }
        checkPath(destination);
        if (Files.exists(destination.toPath(), NO_LINK)
                && !Files.isRegularFile(destination.toPath(), NO_LINK)) {
            throw unsafe();
        }
        File temporary = File.createTempFile(".imito-dual-", ".tmp", parent);
        try {
            checkPath(temporary);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            }
            checkPath(destination);
            checkPath(temporary);
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            checkPath(temporary);
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * All path refusals share one message.
     */
    private static IOException unsafe() {
        return new IOException("Unsafe dual-display settings path.");
    }

    /**
     * The cause is null for size-limit failures and carries the parse or decoding error otherwise.
     */
    private static IOException invalidSettings(Exception cause) {
        return new IOException("Invalid dual-display settings or recovery record.", cause);
    }

    /**
     * The two resolved files, both checked by paths() before being returned.
     */
    private static final class Paths {
        final File config;
        final File journal;

        Paths(File config, File journal) {
            this.config = config;
            this.journal = journal;
        }
    }
}
