/*
 * Keeps a game folder chosen on shared storage tied to a fixed slot inside the private files
 * directory. select checks the picked folder and its storage volume, then writes a small text
 * setting under forever/ and keeps it only if the caller's commit step succeeds. read and validate
 * reload and recheck that setting on every later call. attach turns the private slot into a
 * symbolic link to the selected folder, beforeBootstrap removes that link, and gameFolder reports
 * the _forever_ directory to use, falling back to the private slot when nothing is selected.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class ForeverExternalStorage {
    private static final int REV = 1;
    private static final String SETTING = "external-game.path";
    /**
     * Relative to the private files directory; safeSlot allows it only to be absent, an empty
     * directory, or a symbolic link to the selected root.
     */
    private static final String SLOT = "forever/runtime/home/xuser/.wine/drive_c/Program Files (x86)/World of Warcraft";
    private static final int MAX_SETTING_BYTES = 8_192;

    /**
     * Only tests that the setting file exists, without parsing it; an I/O or security failure
     * while resolving the path counts as not configured.
     */
    public static boolean configured(File filesDir) {
        try {
            return Files.exists(privatePath(filesDir, "forever/" + SETTING), LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | SecurityException ignored) {
            return false;
        }
    }

    public static ForeverInstallation select(File filesDir,
                                             File picked,
                                             Iterable<File> storageVolumes,
                                             Iterable<File> exportRoots,
                                             BooleanSupplier commit) throws IOException {
        // The handle from ForeverStorage.acquire stays open for the whole selection and is closed
        // on every exit, including the exceptions below.
        try (ForeverStorage ignored = ForeverStorage.acquire(filesDir)) {
            ForeverInstallation installation = ForeverInstallation.inspectExisting(picked);
            File root = null;
            // Picks the first volume whose canonical path is a strict ancestor of the
            // installation. Path.startsWith compares whole names, so /storage/emulated/0 contains
            // /storage/emulated/0/Games but not /storage/emulated/01.
            for (File volume : storageVolumes) {
                if (volume == null) continue;
                File candidate = volume.getCanonicalFile();
                if (!installation.root.equals(candidate) &&
                        installation.root.toPath().startsWith(candidate.toPath())) {
                    root = candidate;
                    break;
                }
            }
            if (root == null) {
                throw new IOException("Choose a game folder inside internal storage or an SD card, not the storage root.");
            }
            rejectGameLinks(picked, root, storageVolumes);
            Selection selected = new Selection(installation.root, root);
            validate(filesDir, selected, true);
            probeWritable(selected.root);
            ForeverInstallation.requireIndependentRoot(installation.root, exportRoots);
            // Reselecting the same root skips the write but still runs commit; any other root is
            // refused while a setting exists.
            Selection existing = read(filesDir);
            if (existing != null && !existing.root.equals(selected.root)) {
                throw new IOException("Remove Forever setup before choosing another installation. Files on external storage will be kept.");
            }
            // Stops here if the slot holds a non-empty real directory, or a link that does not
            // point at the existing root.
            safeSlot(filesDir, existing);
            boolean saved = false;
            // The setting is written before commit runs. The finally block deletes it when commit
            // returns false or throws, but only when this call created it.
            if (existing == null) write(filesDir, selected);
            try {
                saved = commit.getAsBoolean();
            } finally {
                if (!saved && existing == null) {
                    Files.deleteIfExists(privatePath(filesDir, "forever/" + SETTING));
                }
            }
            if (!saved) throw new IOException("Cannot save this selection. Please try again.");
            return installation;
        }
    }

    /**
     * With no setting, the private slot's _forever_ path is returned unchecked. Otherwise required
     * decides whether access checks run, and any link on the returned path is refused.
     */
    public static File gameFolder(File filesDir, boolean required) throws IOException {
        Selection selected = read(filesDir);
        if (selected == null) {
            return new File(privatePath(filesDir, SLOT).toFile(), "_forever_");
        }
        validate(filesDir, selected, required);
        File path = new File(selected.root, "_forever_");
        rejectLinks(path.toPath());
        return path;
    }

    /**
     * safeSlot first confirms that the link points at the selected root, so a foreign link raises
     * an error instead of being deleted.
     */
    public static void beforeBootstrap(File filesDir) throws IOException {
        Selection selected = read(filesDir);
        if (selected == null) return;
        validate(filesDir, selected, true);
        probeWritable(selected.root);
        Path slot = safeSlot(filesDir, selected);
        if (Files.isSymbolicLink(slot)) Files.delete(slot);
    }

    public static void attach(File filesDir) throws IOException {
        Selection selected = read(filesDir);
        if (selected == null) return;
        validate(filesDir, selected, true);
        ForeverInstallation.inspectExisting(selected.root);
        Path slot = safeSlot(filesDir, selected);
        if (Files.isSymbolicLink(slot)) return;
        Files.createDirectories(slot.getParent());
        // Recomputed after createDirectories, so a link that appears among the new parent
        // directories is caught before the slot link is made.
        slot = safeSlot(filesDir, selected);
        // safeSlot lets an existing directory through only when it is empty, so deleting it loses
        // no files. The flag lets the catch block restore the empty directory if link creation
        // fails.
        boolean replacingEmpty = Files.isDirectory(slot, LinkOption.NOFOLLOW_LINKS);
        if (replacingEmpty) Files.delete(slot);
        try {
            Files.createSymbolicLink(slot, selected.root.toPath());
        } catch (IOException | RuntimeException error) {
            if (replacingEmpty && !Files.exists(slot, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(slot);
            }
            throw new IOException("Could not connect the selected Forever folder. Its game files were not changed.", error);
        }
    }

    /**
     * Structural checks always run: root must lie strictly inside volume, volume must not be a
     * filesystem root, and neither path may overlap the private directory. Both must equal their
     * canonical form and contain no link. read passes false, so a setting loads even when its
     * storage is absent.
     */
    private static void validate(File filesDir, Selection selected, boolean requireAccess)
            throws IOException {
        File privateRoot = filesDir.getCanonicalFile();
        if (selected.root.equals(selected.volume) ||
                !selected.root.toPath().startsWith(selected.volume.toPath()) ||
                selected.volume.getParentFile() == null ||
                selected.root.toPath().startsWith(privateRoot.toPath()) ||
                privateRoot.toPath().startsWith(selected.root.toPath())) {
            throw new IOException("The Forever storage selection is invalid.");
        }
        // Example: volume /storage/emulated/0 and root /storage/emulated/0/android/DATA/x give
        // android/DATA/x. Its first two names match case-insensitively, so the root is refused.
        Path relative = selected.volume.toPath().relativize(selected.root.toPath());
        if (relative.getNameCount() >= 2 &&
                relative.getName(0).toString().equalsIgnoreCase("Android") &&
                (relative.getName(1).toString().equalsIgnoreCase("data") ||
                        relative.getName(1).toString().equalsIgnoreCase("obb"))) {
            throw new IOException("Choose a game folder outside Android/data and Android/obb.");
        }
        if (!selected.root.equals(selected.root.getCanonicalFile()) ||
                !selected.volume.equals(selected.volume.getCanonicalFile())) {
            throw new IOException("The Forever folder has moved or points to another location. Select it again.");
        }
        rejectLinks(selected.root.toPath());
        if (!requireAccess) return;
        if (!selected.volume.isDirectory() || !selected.root.isDirectory() ||
                !selected.root.canRead()) {
            throw new IOException("The selected Forever folder is unavailable. Reconnect its storage and try again.");
        }
        if (!selected.root.canWrite()) {
            throw new IOException("The selected Forever folder is read-only. Allow storage access so Battle.net can update it.");
        }
        for (String name : new String[] {"Data", "_forever_"}) {
            File child = new File(selected.root, name);
            rejectLinks(child.toPath());
            if (child.exists() && (!child.isDirectory() || !child.canRead() || !child.canWrite())) {
                throw new IOException("The selected Forever folder is read-only. Allow storage access so Battle.net can update it.");
            }
        }
    }

    private static void probeWritable(File root) throws IOException {
        // The empty probe verifies write and delete access without
        // changing the selected Forever installation.
        Path probe;
        try {
            probe = Files.createTempFile(root.toPath(), ".imito-access-", ".tmp");
        } catch (IOException error) {
            throw new IOException("The selected Forever folder is read-only. Allow storage access so Battle.net can update it.", error);
        }
        if (probe != null) {
            Files.deleteIfExists(probe);
        }
    }

    /**
     * A link is allowed only at the slot itself, and it must point exactly at selected.root; a
     * null selection rejects any link. An absent or empty slot is returned for the caller to fill.
     */
    private static Path safeSlot(File filesDir, Selection selected)
            throws IOException {
        Path slot = privatePath(filesDir, SLOT, true);
        if (Files.isSymbolicLink(slot)) {
            if (selected == null || !Files.readSymbolicLink(slot).equals(selected.root.toPath())) {
                throw new IOException("The Forever installation link is not owned by this selection.");
            }
            return slot;
        }
        if (Files.exists(slot, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(slot, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("An existing Forever installation will not be replaced.");
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(slot)) {
                if (stream.iterator().hasNext()) {
                    throw new IOException("An existing Forever installation will not be replaced. Remove its setup first if you want to use another folder.");
                }
            }
        }
        return slot;
    }

    /**
     * Returns null when no setting exists. The size is checked again after reading because the
     * file can change in between.
     */
    private static Selection read(File filesDir) throws IOException {
        Path sourcePath = privatePath(filesDir, "forever/" + SETTING);
        if (!Files.exists(sourcePath, LinkOption.NOFOLLOW_LINKS)) return null;
        if (!Files.isRegularFile(sourcePath, LinkOption.NOFOLLOW_LINKS) ||
                Files.size(sourcePath) < 1 || Files.size(sourcePath) > MAX_SETTING_BYTES) {
            throw new IOException("The saved Forever storage selection is invalid.");
        }
        byte[] setting = Files.readAllBytes(sourcePath);
        if (setting.length > MAX_SETTING_BYTES) throw new IOException("The saved Forever storage selection is invalid.");
        String text = new String(setting, StandardCharsets.UTF_8);
        // Malformed UTF-8 decodes to replacement characters, which re-encode to different bytes,
        // so the comparison fails.
        if (!Arrays.equals(setting, text.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("The saved Forever storage selection is invalid.");
        }
        // The limit -1 keeps trailing empty strings. Text from write, "1\n<root>\n<volume>\n",
        // therefore gives exactly four fields with an empty last one; a missing final newline
        // fails.
        String[] fields = text.split("\n", -1);
        if (fields.length != 4 || !fields[0].equals(String.valueOf(REV)) || !fields[3].isEmpty()) {
            throw new IOException("The saved Forever storage selection is invalid.");
        }
        File root = pathValue(fields[1]);
        File volume = pathValue(fields[2]);
        Selection selected = new Selection(root, volume);
        validate(filesDir, selected, false);
        return selected;
    }

    /**
     * Values must be absolute and already normalised, so /a/../b is refused.
     */
    private static File pathValue(String value) throws IOException {
        if (value.isEmpty() || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0) {
            throw new IOException("The saved Forever storage selection is invalid.");
        }
        File file = new File(value);
        if (!file.isAbsolute() || !file.toPath().normalize().equals(file.toPath())) {
            throw new IOException("The saved Forever storage selection is invalid.");
        }
        return file;
    }

    private static void write(File filesDir, Selection selected) throws IOException {
        String text = REV + "\n" + selected.root.getPath() + "\n" + selected.volume.getPath() + "\n";
        byte[] setting = text.getBytes(StandardCharsets.UTF_8);
        if (setting.length > MAX_SETTING_BYTES ||
                selected.root.getPath().contains("\n") || selected.volume.getPath().contains("\n")) {
            throw new IOException("The selected Forever path is too long or invalid.");
        }
        Path target = privatePath(filesDir, "forever/" + SETTING);
        Files.createDirectories(target.getParent());
        target = privatePath(filesDir, "forever/" + SETTING);
        // The temporary file sits in the target's directory and is forced to disk before an atomic
        // rename, so read sees the old or the new setting. After a successful move the finally
        // delete finds nothing to remove.
        Path temp = Files.createTempFile(target.getParent(), ".external-game-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(setting);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static Path privatePath(File filesDir, String relative) throws IOException {
        return privatePath(filesDir, relative, false);
    }

    /**
     * Checks every level from the target up to, but not including, the canonical files directory.
     * allowLeafLink exempts only the target itself.
     */
    private static Path privatePath(File filesDir, String relative, boolean allowLeafLink) throws IOException {
        Path root = filesDir.getCanonicalFile().toPath();
        Path target = root.resolve(relative);
        for (Path path = target; !path.equals(root); path = path.getParent()) {
            if (allowLeafLink && path.equals(target)) continue;
            if (Files.isSymbolicLink(path)) {
                throw new IOException("The private Forever storage path is invalid.");
            }
        }
        return target;
    }

    /**
     * Unlike privatePath, walks up to the filesystem root, so a link anywhere above the path is
     * refused.
     */
    private static void rejectLinks(Path path) throws IOException {
        for (Path probe = path.toAbsolutePath(); probe != null; probe = probe.getParent()) {
            if (Files.isSymbolicLink(probe)) {
                throw new IOException("Choose the original Forever folder, not a linked folder.");
            }
        }
    }

    /**
     * Accepts the picked path when it lies under root, under a media entry that resolves to root,
     * or under /sdcard when that resolves to root. Only names below the matched prefix are
     * link-checked, so an aliased prefix passes while any link inside the volume is refused.
     */
    private static void rejectGameLinks(File picked, File root, Iterable<File> media)
            throws IOException {
        Path target = picked.getAbsoluteFile().toPath();
        if (!target.normalize().equals(target)) {
            throw new IOException("Choose the original Forever folder, not a linked folder.");
        }
        ArrayList<File> roots = new ArrayList<>();
        roots.add(root);
        for (File volume : media) {
            if (volume != null && volume.getCanonicalFile().equals(root)) {
                roots.add(volume.getAbsoluteFile());
            }
        }
        File emulated = new File("/sdcard");
        if (emulated.getCanonicalFile().equals(root)) roots.add(emulated);
        for (File resultRoot : roots) {
            Path matched = resultRoot.toPath();
            if (!target.startsWith(matched)) continue;
            for (Path path = target; !path.equals(matched); path = path.getParent()) {
                if (Files.isSymbolicLink(path)) {
                    throw new IOException("Choose the original Forever folder, not a linked folder.");
                }
            }
            return;
        }
        throw new IOException("Choose the original Forever folder, not a linked folder.");
    }

    /**
     * Pairs the game folder with the volume that holds it; validate requires both to be canonical.
     */
    private static final class Selection {
        final File root;
        final File volume;

        Selection(File root, File volume) {
            this.root = root;
            this.volume = volume;
        }
    }
}
