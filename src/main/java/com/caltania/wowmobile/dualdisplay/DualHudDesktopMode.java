/*
 * Sets or clears the Wine virtual desktop "Default" resolution in user.reg inside the game folder,
 * and keeps a JSON journal so the change can be undone. injectResolution validates the request,
 * rolls back any earlier journal, lets the Editor change a temporary copy of the registry, and
 * checks that only the Default value changed. It then writes the journal and swaps the new
 * registry in. restoreLocked reverts the change only while the registry still holds the applied
 * value. Every file must be a regular, non-link file directly inside the canonical root, and all
 * work is serialized on one static lock.
 */
package com.caltania.wowmobile.dualdisplay;

import com.caltania.core.WineRegistryEditor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DualHudDesktopMode {
    /**
     * Edits the given copy in place; a null resolution means the Default value is removed. The
     * package-private constructor accepts any implementation.
     */
    interface Editor { void edit(File copy, String resolution) throws IOException; }
    /**
     * Backslashes are doubled because user.reg section headers escape them; inspect compares this
     * text with header keys case-insensitively.
     */
    private static final String HEADER_KEY = "Software\\Wine\\Explorer\\Desktops"
            .replace("\\", "\\\\");
    private static final Object LOCK = new Object();
    /**
     * Matches a whole header line such as "[key] 123", capturing the key without its brackets and
     * ignoring any trailer.
     */
    private static final Pattern HEADER = Pattern.compile(
            "^\\[([^\\]]+)\\](?:[ \\t]+[^\\r\\n]*)?$");
    /**
     * DEFAULT_START catches any Default assignment, and DEFAULT requires the exact quoted WxH
     * form. A Default line that starts but does not fully match is an error, not an ordinary line.
     */
    private static final Pattern DEFAULT = Pattern.compile(
            "(?i)^\"Default\"[ \\t]*=[ \\t]*\"([0-9]{1,5}x[0-9]{1,5})\"[ \\t]*$");
    private static final Pattern DEFAULT_START =
            Pattern.compile("(?i)^\"Default\"[ \\t]*=.*$");
    private final File requestedRoot, root, registry, journal;
    private final Editor editor;

    public DualHudDesktopMode(File gameDir) throws IOException {
        // Default editor: removes the Desktops Default value for null, or sets it as a string.
        this(gameDir, (registry, resolution) -> {
            try (WineRegistryEditor editor = new WineRegistryEditor(registry)) {
                if (resolution == null) editor.removeValue("Software\\Wine\\Explorer\\Desktops", "Default");
                else editor.setStringValue("Software\\Wine\\Explorer\\Desktops", "Default", resolution);
            }
        });
    }
    /**
     * The registry and journal names are fixed, directly inside the canonical root.
     */
    DualHudDesktopMode(File gameDir, Editor editor) throws IOException {
        if (gameDir == null || editor == null) throw invalid();
        requestedRoot = gameDir.getAbsoluteFile();
        if (Files.isSymbolicLink(requestedRoot.toPath())) throw invalid();
        root = requestedRoot.getCanonicalFile();
        this.editor = editor;
        registry = new File(root, "user.reg");
        journal = new File(root, ".imito-dual-desktop.json");
        checkRoot();
    }
    /**
     * Validated before locking. "1920x1080" passes, "1080x1920" fails because width is less than
     * height, and 640x360 is the smallest accepted. A null only restores and returns false. The
     * journal is written before the registry commit, so a failure after that point leaves a
     * journal describing the pending change.
     */
    public boolean injectResolution(String resolution) throws IOException {
        if (resolution != null) {
            if (!resolution.matches("[0-9]{3,4}x[0-9]{3,4}")) throw invalid();
            String[] parts = resolution.split("x");
            int width = Integer.parseInt(parts[0]), height = Integer.parseInt(parts[1]);
            if (width < 640 || width > 4096 || height < 360 || height > 4096 || width < height)
                throw invalid();
        }
        synchronized (LOCK) {
            restoreLocked();
            if (resolution == null) return false;
            byte[] before = read(registry, 32 * 1_048_576, true);
            Value current = inspect(decode(before));
            // Already set, so nothing is written and no journal is created; a later restore then
            // leaves this value alone.
            if (Objects.equals(current.value, resolution)) return true;
            byte[] upgraded = prepare(before, current, resolution);
            writeAtomic(journal, journalBytes(current.value, resolution));
            commit(before, upgraded);
        }
        return true;
    }
    /**
     * The caller must hold LOCK. The journal's before value is put back only when the registry
     * still shows its applied value; a before of null removes Default. If anything else has
     * changed the value since, it is kept and only the journal is dropped.
     */
    private boolean restoreLocked() throws IOException {
        check(journal);
        if (!Files.exists(journal.toPath(), LinkOption.NOFOLLOW_LINKS)) return false;
        String[] record = parseJournal(decode(read(journal, 4_096, true)));
        byte[] current = read(registry, 32 * 1_048_576, true);
        Value value = inspect(decode(current));
        if (Objects.equals(value.value, record[1])) commit(current, prepare(current, value, record[0]));
        check(journal); Files.delete(journal.toPath());
        return true;
    }
    /**
     * Works on a copy in root, then re-inspects the result. The Default value must equal the
     * request, and the collected other lines must match the original exactly, which rejects any
     * wider edit. The finally block deletes the copy and any "*.tmp" entries named after it:
     * ".imito-dual-mode-123.reg" gives the prefix ".imito-dual-mode-123-".
     */
    private byte[] prepare(byte[] before, Value current, String resolution) throws IOException {
        checkRoot();
        File copy = File.createTempFile(".imito-dual-mode-", ".reg", root);
        try {
            Files.write(copy.toPath(), before);
            editor.edit(copy, resolution);
            byte[] upgraded = read(copy, 32 * 1_048_576, true);
            Value after = inspect(decode(upgraded));
            if (!Objects.equals(after.value, resolution)
                    || !current.otherLines.toString().contentEquals(after.otherLines)) {
                throw invalid();
            }
            return upgraded;
        } finally {
            check(copy);
            Files.deleteIfExists(copy.toPath());
            String prefix = copy.getName().substring(0, copy.getName().length() - 4) + "-";
            File[] temporary = root.listFiles();
            for (File item : temporary != null ? temporary : new File[0]) {
                if (item.getName().startsWith(prefix) && item.getName().endsWith(".tmp")) {
                    check(item);
                    Files.deleteIfExists(item.toPath());
                }
            }
        }
    }
    /**
     * Works like compare-and-swap: it writes only if the registry still equals the bytes prepare
     * started from, then rereads to confirm the new bytes landed.
     */
    private void commit(byte[] original, byte[] upgraded) throws IOException {
        if (!Arrays.equals(original, read(registry, 32 * 1_048_576, true))) {
            throw new IOException("Wine registry changed during display preparation.");
        }
        writeAtomic(registry, upgraded);
        if (!Arrays.equals(upgraded, read(registry, 32 * 1_048_576, true))) throw invalid();
    }
    /**
     * Splits with limit -1 so trailing empty lines are kept. A second Desktops header or a second
     * Default line throws. Timestamp "#time=" lines inside that section and blank lines are
     * skipped, so only real content is compared. Every other line, including headers of other
     * sections, goes into otherLines.
     */
    private static Value inspect(String text) throws IOException {
        if (!text.startsWith("WINE REGISTRY Version 2")) throw invalid();
        Value value = new Value(); boolean section = false, haveValue = false, haveSection = false;
        for (String line : text.split("\\r?\\n", -1)) {
            Matcher header = HEADER.matcher(line);
            if (header.matches()) {
                section = header.group(1).equalsIgnoreCase(HEADER_KEY);
                if (section) { if (haveSection) throw invalid(); haveSection = true; continue; }
            }
            if (section && DEFAULT_START.matcher(line).matches()) {
                Matcher assignment = DEFAULT.matcher(line);
                if (haveValue || !assignment.matches() || !validResolution(assignment.group(1)))
                    throw invalid();
                value.value = assignment.group(1); haveValue = true;
            } else if (!section || !line.matches("#time=[0-9a-fA-F]+")) {
                if (!line.trim().isEmpty()) value.otherLines.append(line).append('\n');
            }
        }
        return value;
    }
    /**
     * Writes three keys, with a null before stored as JSON null; parseJournal requires exactly
     * this shape.
     */
    private static byte[] journalBytes(String before, String applied) throws IOException {
        try { return new JSONObject()
                .put("version", 1).put("before", before == null ? JSONObject.NULL : before)
                .put("applied", applied).toString().getBytes(StandardCharsets.UTF_8); }
        catch (JSONException e) { throw invalid(); }
    }
    /**
     * Accepts only the three keys, with version as Integer 1, applied as a valid resolution, and
     * before as null or a valid resolution. Returns {before, applied}.
     */
    private static String[] parseJournal(String text) throws IOException {
        try {
            JSONTokener tokener = new JSONTokener(text); Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw invalid();
            JSONObject object = (JSONObject) value;
            if (object.length() != 3 || !(object.get("version") instanceof Integer)
                    || object.getInt("version") != 1) throw invalid();
            Object before = object.get("before"), applied = object.get("applied");
            if (((before != JSONObject.NULL && (!(before instanceof String)
                    || !validResolution((String) before)))
                    || !(applied instanceof String) || !validResolution((String) applied))) throw invalid();
            return new String[] { before == JSONObject.NULL ? null : (String) before, (String) applied };
        } catch (JSONException e) { throw invalid(); }
    }
    /**
     * Looser than injectResolution's check: one to five digits per side and values from 1 to
     * 32,768, so "0x0" and "99999x1" fail.
     */
    private static boolean validResolution(String value) {
        if (value == null || !value.matches("[0-9]{1,5}x[0-9]{1,5}")) return false;
        String[] parts = value.split("x"); int width = Integer.parseInt(parts[0]),
                height = Integer.parseInt(parts[1]);
        return width > 0 && width <= 32_768 && height > 0 && height <= 32_768;
    }
    private void checkRoot() throws IOException {
        if (Files.isSymbolicLink(requestedRoot.toPath())
                || !requestedRoot.getCanonicalFile().equals(root)
                || !Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)
                || !root.toPath().toRealPath().equals(root.toPath())) throw invalid();
    }
    /**
     * The file's parent must be root itself. The file must not be a link, and if it exists it must
     * be a regular file whose real path is itself; a missing file passes.
     */
    private void check(File file) throws IOException {
        checkRoot(); Path path = file.toPath();
        if (!root.equals(file.getParentFile()) || Files.isSymbolicLink(path)
                || (Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                && (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || !path.toRealPath().equals(path)))) throw invalid();
    }
    /**
     * With required set, a missing file throws instead of returning an empty array. The size is
     * checked up front and again while reading.
     */
    private byte[] read(File file, int limit, boolean required) throws IOException {
        check(file); Path path = file.toPath();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            if (required) throw invalid();
            return new byte[0];
        }
        if (Files.size(file.toPath()) > limit) throw invalid();
        try (SeekableByteChannel channel = Files.newByteChannel(file.toPath(),
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                    (int) Math.min(channel.size(), 8_192));
            ByteBuffer buffer = ByteBuffer.allocate(8_192); int total = 0;
            while (true) {
                int read = channel.read(buffer); if (read == -1) return output.toByteArray();
                if ((total += read) > limit) throw invalid();
                output.write(buffer.array(), 0, read); ((Buffer) buffer).clear();
            }
        }
    }
    /**
     * Strict UTF-8, so malformed bytes throw instead of being replaced.
     */
    private static String decode(byte[] bytes) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }
    /**
     * The temp file is in root so the move can be atomic, and it is synced before the move. Both
     * paths are rechecked just before the rename.
     */
    private void writeAtomic(File file, byte[] bytes) throws IOException {
        check(file); File temporary = File.createTempFile(".imito-dual-desktop-", ".tmp", root);
        try {
            check(temporary);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes); output.getFD().sync();
            }
            check(file); check(temporary);
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally { check(temporary); Files.deleteIfExists(temporary.toPath()); }
    }
    private static IOException invalid() {
        return new IOException("Invalid or unavailable Wine desktop mode settings.");
    }
    /**
     * value stays null when the Desktops section has no Default line, and otherLines holds every
     * kept line ending in '\n'.
     */
    private static final class Value { String value; final StringBuilder otherLines = new StringBuilder(); }
}
