/*
 * Confines every file operation to the real Interface/AddOns folder under a game folder. resolve()
 * turns a slash-separated relative path into a File, checking each segment and refusing links at
 * every step. relative() maps a File back to that form. writable() keeps the app-managed top-level
 * folders out of reach, and create, rename and delete all go through editable(), which combines
 * both checks.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class AddonFiles {
    /**
     * Real path of the AddOns folder, with all links resolved; every containment check compares
     * against it.
     */
    private final Path root;

    public AddonFiles(File game) throws IOException {
        Path gameRoot = game.getCanonicalFile().toPath();
        Path interfaceDir = gameRoot.resolve("Interface");
        Path addOns = interfaceDir.resolve("AddOns");
        // Linked Interface or AddOns folders are rejected before createDirectories, so no
        // directory is ever created through a link.
        if (!Files.isDirectory(gameRoot) || Files.isSymbolicLink(interfaceDir) || Files.isSymbolicLink(addOns)) {
            throw new IOException("The addon folder is unavailable.");
        }
        Files.createDirectories(addOns);
        root = addOns.toRealPath();
        // Confirms that the real AddOns path is still inside the canonical game folder.
        if (!root.startsWith(gameRoot)) throw new IOException("Invalid addon folder.");
    }

    public File resolve(String relative) throws IOException {
        if (relative == null || relative.startsWith("/") || relative.contains("\\") || relative.contains(":")) {
            throw new IOException("Invalid addon path.");
        }
        Path target = root;
        // An empty path means the root. The split limit of -1 keeps trailing empty segments, so
        // "Foo/" and "a//b" fail validName. The link check runs after every segment, so a link
        // anywhere along the path is refused, not only at its end.
        if (!relative.isEmpty()) for (String segment : relative.split("/", -1)) {
            validName(segment);
            target = target.resolve(segment);
            if (Files.isSymbolicLink(target)) throw new IOException("Linked addon files are not exposed.");
        }
        // Final containment check on the normalized path.
        if (!target.normalize().startsWith(root)) throw new IOException("Invalid addon path.");
        return target.toFile();
    }

    public String relative(File file) throws IOException {
        Path target = file.getCanonicalFile().toPath();
        if (!target.startsWith(root)) throw new IOException("Invalid addon path.");
        // Separators are turned into "/" so IDs look the same on every platform; the root itself
        // maps to "".
        return root.relativize(target).toString().replace(File.separatorChar, '/');
    }

    /**
     * Only the first segment matters, compared ignoring case. For example "wowimito/x.lua" is
     * false and "MyAddon/x.lua" is true. The empty root is false, so it can never be renamed or
     * deleted.
     */
    public static boolean writable(String relative) {
        if (relative == null || relative.isEmpty()) return false;
        String first = relative.split("/", 2)[0];
        return !first.equalsIgnoreCase("WoWImito")
            && !first.equalsIgnoreCase("ImitoTouchUI")
            && !first.equalsIgnoreCase("ImitoLegacy")
            && !first.startsWith(".");
    }

    /**
     * Besides "." and "..", this rejects names over 240 characters, names with any of \ / : * ? "
     * < > | or control characters, and names ending in a dot or a space.
     */
    public static void validName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
            || name.length() > 240 || name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*")
            || name.endsWith(".") || name.endsWith(" ")) throw new IOException("Invalid file name.");
    }

    private File editable(String relative) throws IOException {
        File target = resolve(relative);
        if (!writable(relative)) throw new IOException("WoW Imito's control addons are managed by the app.");
        return target;
    }

    public File create(String parentRelative, String name, boolean directory) throws IOException {
        validName(name);
        // The parent must already exist as a folder; the new path must also be writable, so a
        // top-level name such as "WoWImito" cannot be created.
        if (!resolve(parentRelative).isDirectory()) throw new IOException("Addon folder is missing.");
        File destination = editable(parentRelative.isEmpty() ? name : parentRelative + "/" + name);
        Path path = destination.toPath();
        // Both calls fail if the name already exists, so nothing is overwritten.
        if (directory) Files.createDirectory(path);
        else Files.createFile(path);
        return destination;
    }

    public File rename(String relative, String name) throws IOException {
        validName(name);
        File source = editable(relative);
        // The item stays in its folder. For example "Foo/old.lua" renamed to "new.lua" keeps the
        // parent "Foo/" and becomes "Foo/new.lua".
        String parent = relative.contains("/") ? relative.substring(0, relative.lastIndexOf('/') + 1) : "";
        File destination = editable(parent + name);
        // The move is made without a replace option, so an existing destination makes it fail.
        Files.move(source.toPath(), destination.toPath());
        return destination;
    }

    public void delete(String relative) throws IOException {
        File target = editable(relative);
        // Files are deleted as they are visited and folders after their contents; walkFileTree
        // does not follow links by default, so a link inside is removed without touching its
        // target. A failure stops the walk and leaves any items not yet visited in place.
        Files.walkFileTree(target.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error) throws IOException {
                if (error != null) throw error;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
