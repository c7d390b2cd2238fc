/*
 * Describes one game install to report on, either a legacy root or the Forever install, and gives
 * a hashed scope id, a client label and the newest crash-text snapshot. Forever targets also keep
 * a canonical Wine C drive. snapshot() checks the game folder first, then the launcher and agent
 * folders in that drive, keeping whichever snapshot was modified last. Each drive folder must pass
 * safeDirectory before it is read.
 */
package com.caltania.wowmobile;

import com.caltania.wowmobile.official.ForeverExternalStorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

/** One Legacy root or the Launcher's isolated Forever Wine C drive. */
public final class GameReportTarget {
    /**
     * windows is null for legacy targets; only the Forever branch of snapshot() reaches code that
     * uses it.
     */
    public final File root; public final boolean forever; private final File windows;

    private GameReportTarget(File file, boolean official) { this(file, official, null); }
    private GameReportTarget(File file, boolean official, File officialWindows) {
        root = file; forever = official; windows = officialWindows;
    }

    public static GameReportTarget legacy(File file) {
        return file == null ? null : new GameReportTarget(file, false);
    }

    /**
     * The root is made canonical before the startsWith check, so the check compares resolved path
     * components and a symlinked or ".." drive path cannot pass while pointing elsewhere.
     */
    public static GameReportTarget forever(File installRoot) throws IOException {
        File root = installRoot.getCanonicalFile();
        File gameRoot = ForeverExternalStorage.gameFolder(root, false);
        File windows = new File(root, "forever/runtime/home/xuser/.wine/drive_c")
                .getCanonicalFile();
        if (!windows.toPath().startsWith(root.toPath())) throw new IOException(
                "Forever launcher report folder is outside app storage");
        return new GameReportTarget(gameRoot, true, windows);
    }

    /**
     * Every Forever install hashes the same fixed id and so shares one scope, while a legacy root
     * hashes its canonical path, so two spellings of one folder give one scope; the result is
     * always 64 lowercase hex characters.
     */
    public String scope() throws Exception {
        String id = forever ? "official:wowf" : root.getCanonicalPath();
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(id.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte one : hash) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
            // instead of a sign-extended value.
            value.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        }
        return value.toString();
    }

    public String clientKind() { return forever
            ? "World of Warcraft - Forever" : GameClientIdentity.detect(root); }

    /**
     * Legacy read failures return the unavailable snapshot instead of throwing.
     */
    public GameCrashText.Snapshot snapshot() {
        if (!forever) try { return GameCrashText.latestSnapshot(root); }
        catch (IOException | SecurityException ignored) { return GameCrashText.unavailable(); }
        GameCrashText.Snapshot best;
        try { best = GameCrashText.latestModernSnapshot(root); }
        catch (IOException | SecurityException ignored) { best = GameCrashText.unavailable(); }

        // Check the three fixed launcher locations plus the numeric version folders
        // directly below them.
        best = componentSnapshot(best, "Program Files (x86)/Battle.net",
                "Battle.net\\.[0-9]{1,10}", GameCrashText.Component.LAUNCHER);
        best = componentSnapshot(best, "Program Files/Battle.net",
                "Battle.net\\.[0-9]{1,10}", GameCrashText.Component.LAUNCHER);
        best = componentSnapshot(best, "ProgramData/Battle.net/Agent",
                "Agent\\.[0-9]{1,10}", GameCrashText.Component.AGENT);
        return best;
    }

    /**
     * A failure at the base folder keeps the incoming best, while a failure in one version folder
     * only skips that folder. The 256 limit counts every entry before the name filter, so
     * non-matching names also use it up.
     */
    private GameCrashText.Snapshot componentSnapshot(GameCrashText.Snapshot best,
                                                     String relative, String versionPattern,
                                                     GameCrashText.Component component) {
        try {
            File base = new File(windows, relative);
            if (!safeDirectory(base)) return best;
            best = newer(best, GameCrashText.latestModernSnapshot(base).forComponent(component));
            try (DirectoryStream<java.nio.file.Path> children = Files.newDirectoryStream(base.toPath())) {
                int checked = 0;
                for (java.nio.file.Path child : children) {
                    if (++checked > 256) break;
                    // matches needs the whole name to fit, so "Battle.net.123" passes but
                    // "Battle.net.123.old" does not.
                    if (!child.getFileName().toString().matches(versionPattern)
                            || !safeDirectory(child.toFile())) continue;
                    try { best = newer(best, GameCrashText.latestModernSnapshot(child.toFile())
                            .forComponent(component)); } catch (IOException | SecurityException ignored) {}
                }
            }
        } catch (IOException | SecurityException ignored) {}
        return best;
    }

    /**
     * The canonical check rejects links that resolve outside the drive, and the loop also rejects
     * any symlink between the candidate and the drive root, even one that stays inside.
     */
    private boolean safeDirectory(File candidate) throws IOException {
        if (!candidate.isDirectory() || !candidate.getCanonicalFile().toPath().startsWith(windows.toPath()))
            return false;
        for (File parent = candidate; parent != null && !parent.equals(windows);
             parent = parent.getParentFile())
            if (Files.isSymbolicLink(parent.toPath())) return false;
        return true;
    }

    private static GameCrashText.Snapshot newer(GameCrashText.Snapshot first,
                                                GameCrashText.Snapshot second) {
        // On equal times the first argument wins, so sources checked earlier, such as the game
        // folder, are kept.
        return second.modifiedAt > first.modifiedAt ? second : first;
    }
}
