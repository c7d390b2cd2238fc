/*
 * Extracts tar archives, plain or compressed with Zstandard or XZ, from an APK asset or a file into
 * a folder. Files keep their permission bits, symbolic links are recreated as links, and hard links
 * become links to (or copies of) the entry they name. An entry already present is replaced; other
 * files in the folder stay. Every failure, including an entry that would land outside the folder,
 * gives false.
 */
package com.caltania.core;

import android.content.Context;

import com.github.luben.zstd.ZstdInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.tukaani.xz.XZInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public final class TarCompressorUtils {
    public enum Type { TAR, ZSTD, XZ }

    /** Receives the archive bytes read so far and the archive size. */
    public interface Progress { void update(long done, long total); }

    private static final PosixFilePermission[] PERMISSIONS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_READ};

    private TarCompressorUtils() {}

    public static boolean extract(Type type, Context context, String assetFile, File destination) {
        return extract(type, context, assetFile, destination, null);
    }

    public static boolean extract(Type type, Context context, String assetFile, File destination,
                                  Progress progress) {
        try (InputStream input = context.getAssets().open(assetFile)) {
            return extract(type, input, input.available(), destination, progress);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static boolean extract(Type type, File archive, File destination) {
        try (InputStream input = new FileInputStream(archive)) {
            return extract(type, input, archive.length(), destination, null);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static boolean extract(Type type, InputStream raw, long total, File destination,
                                   Progress progress) {
        try (InputStream source = new BufferedInputStream(new Counter(raw, total, progress), 65536);
             TarArchiveInputStream tar = new TarArchiveInputStream(decompress(type, source))) {
            Files.createDirectories(destination.toPath());
            Path root = destination.toPath().toRealPath();
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null;) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) throw new IOException("Entry outside the folder: " + entry.getName());
                if (target.equals(root)) continue;
                within(root, target.getParent());
                if (entry.isDirectory()) {
                    // A link to a folder (such as a container home) stands for that folder.
                    if (!Files.isDirectory(target)) {
                        clear(target);
                        Files.createDirectories(target);
                    } else within(root, target);
                    // The owner keeps full access so the entries below can still be written.
                    Files.setPosixFilePermissions(target, permissions(entry.getMode() | 0700));
                    continue;
                }
                Files.createDirectories(target.getParent());
                if (entry.isSymbolicLink()) {
                    clear(target);
                    Files.createSymbolicLink(target, Paths.get(entry.getLinkName()));
                } else if (entry.isLink()) {
                    Path linked = root.resolve(entry.getLinkName()).normalize();
                    if (!linked.startsWith(root)) throw new IOException("Link outside the folder: " + entry.getLinkName());
                    within(root, linked.getParent());
                    clear(target);
                    try {
                        Files.createLink(target, linked);
                    } catch (IOException | UnsupportedOperationException e) {
                        Files.copy(linked, target, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } else if (entry.isFile()) {
                    clear(target);
                    Files.copy(tar, target);
                    Files.setPosixFilePermissions(target, permissions(entry.getMode()));
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static InputStream decompress(Type type, InputStream source) throws IOException {
        switch (type) {
            case ZSTD: return new ZstdInputStream(source);
            case XZ: return new XZInputStream(source);
            default: return source;
        }
    }

    /** Fails when the nearest existing part of path, with its links followed, lies outside root. */
    private static void within(Path root, Path path) throws IOException {
        Path existing = path;
        while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.getParent();
        if (!existing.toRealPath().startsWith(root)) throw new IOException("Entry outside the folder: " + path);
    }

    /** Removes whatever is at path (a link itself, never its target) so an entry can take its place. */
    private static void clear(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            if (!FileUtils.delete(path.toFile())) throw new IOException("Cannot replace " + path);
        } else Files.deleteIfExists(path);
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < PERMISSIONS.length; bit++)
            if ((mode & (1 << bit)) != 0) set.add(PERMISSIONS[bit]);
        return set;
    }

    /** Counts the archive bytes as they are read and reports them. */
    private static final class Counter extends FilterInputStream {
        private final long total;
        private final Progress progress;
        private long done;

        Counter(InputStream input, long total, Progress progress) {
            super(input);
            this.total = total;
            this.progress = progress;
        }

        @Override public int read() throws IOException {
            int value = super.read();
            if (value >= 0) count(1);
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) count(read);
            return read;
        }

        private void count(long bytes) {
            done += bytes;
            if (progress != null) progress.update(done, total);
        }
    }
}
