/*
 * File helpers that report failure through their result instead of an exception: read and write
 * whole files, read an APK asset as text, copy a file or tree, and delete a tree. Symbolic links
 * are copied and deleted as links, never followed.
 */
package com.caltania.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
    private FileUtils() {}

    /** Returns the whole file, or null when it cannot be read. */
    public static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Reads an APK asset as UTF-8 text; returns "" when the asset cannot be read. */
    public static String readString(Context context, String assetFile) {
        try (InputStream input = context.getAssets().open(assetFile)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!StreamUtils.copy(input, output)) return "";
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes text as UTF-8, creating missing parent folders; false on failure. */
    public static boolean writeString(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Copies a file over any existing target, or a folder with everything under it. Links are
     * recreated as links and permissions are kept. False on any failure.
     */
    public static boolean copy(File source, File target) {
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
            copy(source.toPath(), target.toPath());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void copy(Path source, Path target) throws IOException {
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(target);
                Files.createDirectory(target);
            }
            try (var children = Files.list(source)) {
                for (Path child : (Iterable<Path>) children::iterator)
                    copy(child, target.resolve(child.getFileName().toString()));
            }
        } else {
            if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) && !delete(target.toFile()))
                throw new IOException("Cannot replace " + target);
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
        }
    }

    /** Deletes a file, link or whole folder; true when nothing is left at the path. */
    public static boolean delete(File file) {
        Path path = file.toPath();
        try {
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) delete(child);
            }
            Files.deleteIfExists(path);
            return true;
        } catch (IOException | RuntimeException e) {
            return !Files.exists(path, LinkOption.NOFOLLOW_LINKS);
        }
    }
}
