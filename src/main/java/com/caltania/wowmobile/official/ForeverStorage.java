/*
 * Manages the "forever" folder under a runtime folder. It can check whether the folder holds any
 * files or the game executable, and it guards access with an exclusive lock on a lock file kept in
 * the runtime folder. acquire returns a handle that owns the lock until it is closed, so callers
 * use try-with-resources. remove takes that same lock before it deletes the folder tree, so it
 * fails while another holder keeps the lock. Finding the game folder is handed to
 * ForeverExternalStorage.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class ForeverStorage implements AutoCloseable {
    private final RandomAccessFile lockFile;
    private final FileLock lock;

    private ForeverStorage(RandomAccessFile lockFile, FileLock lock) {
        this.lockFile = lockFile;
        this.lock = lock;
    }

    /**
     * The walk stops at the first non-directory entry it visits, so a tree holding only empty
     * subdirectories counts as empty. A symlinked or missing "forever" folder, or any walk
     * failure, gives false.
     */
    public static boolean hasContent(File runtime) {
        Path path = runtime.toPath().resolve("forever");
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return false;
        // This is a one-element array so that the anonymous visitor can write the result.
        final boolean[] found = new boolean[1];
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    found[0] = true;
                    return FileVisitResult.TERMINATE;
                }
            });
        } catch (IOException | SecurityException ignored) {
            return false;
        }
        return found[0];
    }

    /**
     * Only the top level of the game folder is searched, and the name match ignores case. If the
     * folder cannot be resolved or listed, the result is false.
     */
    public static boolean hasGameFiles(File runtime) {
        File folder;
        try {
            folder = gameFolder(runtime);
        } catch (IOException | SecurityException ignored) {
            return false;
        }
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if ("Wow-arm64.exe".equalsIgnoreCase(child.getName()) && child.isFile())
                    return true;
            }
        }
        return false;
    }

    public static File gameFolder(File runtime) throws IOException {
        return ForeverExternalStorage.gameFolder(runtime, true);
    }

    /**
     * tryLock does not block. A null result means another process holds the lock, and
     * OverlappingFileLockException means this process already holds it; both reach the caller as
     * the same IOException. On any failure the file is closed so the descriptor does not leak. On
     * success the returned object owns both the file and the lock.
     */
    public static ForeverStorage acquire(File runtime) throws IOException {
        RandomAccessFile lockFile = new RandomAccessFile(new File(runtime, "forever-session.lock"), "rw");
        try {
            FileLock lock = lockFile.getChannel().tryLock();
            if (lock == null)
                throw new IOException("Close WoW Forever and Battle.net before continuing.");
            return new ForeverStorage(lockFile, lock);
        } catch (IOException | RuntimeException e) {
            lockFile.close();
            if (e instanceof OverlappingFileLockException)
                throw new IOException("Close WoW Forever and Battle.net before continuing.", e);
            throw e;
        }
    }

    public static void remove(File runtime) throws IOException {
        // The root is canonical so that the parent of the storage's real path can be compared with
        // it directly.
        final Path root = runtime.getCanonicalFile().toPath(),
                storage = root.resolve("forever");
        try (ForeverStorage ignored = acquire(runtime)) {
            if (Files.exists(storage, LinkOption.NOFOLLOW_LINKS)) {
                // This rejects a storage folder that is itself a link or that resolves anywhere
                // other than directly under the root.
                if (Files.isSymbolicLink(storage) || !storage.toRealPath().getParent().equals(root))
                    throw new IOException("The Forever storage location is invalid.");
                // The external game path marker is skipped while walking and removed last, with the storage root.
                Files.walkFileTree(storage, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (file.equals(storage.resolve("external-game.path")))
                            return FileVisitResult.CONTINUE;
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        // A failure while listing a directory stops the walk and is passed on,
                        // leaving the rest of the tree in place.
                        if (exc != null) throw exc;
                        // A directory must be empty before it can be deleted, so the skipped
                        // marker goes just before the storage root.
                        if (dir.equals(storage))
                            Files.deleteIfExists(storage.resolve("external-game.path"));
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            lock.release();
        } finally {
            lockFile.close();
        }
    }
}
