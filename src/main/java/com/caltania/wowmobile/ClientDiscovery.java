/*
 * Finds game client folders and, when a second validator is given, a second kind of installation,
 * and returns at most MAXIMUM_RESULTS canonical folders. refresh checks recently used folders
 * first, then the broad candidates, then a breadth-first scan of the internal roots. All three
 * phases share one set of canonical paths, so a folder appears once and the earlier phase keeps
 * it. Cancellation and thread interruption are polled between steps, and what was gathered so far
 * is returned.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class ClientDiscovery {

    /**
     * Caps the two result lists combined, and also caps how many recent and broad candidates are
     * examined; reaching any of these caps sets Result.limited.
     */
    public static final int MAXIMUM_RESULTS = 32;

    /**
     * Decides whether a folder qualifies; every caller here treats an IOException from it as a
     * rejection.
     */
    public interface Validator {
        boolean accept(File folder) throws IOException;
    }

    /**
     * Mutable accumulator filled by refresh and scan: limited means a cap, limit or cancel check
     * stopped work early, and visited counts distinct directories the scan listed.
     */
    public static final class Result {
        public final List<File> clients = new ArrayList<>();
        public final List<File> foreverInstallations = new ArrayList<>();
        public boolean limited;
        public int visited;
    }

    /**
     * Passes no broad candidates and no second validator, so foreverInstallations always stays
     * empty.
     */
    public static Result refresh(
            List<File> internalRoots,
            List<File> recentFiles,
            Validator clientValidator,
            BooleanSupplier cancelled
    ) {
        return refresh(internalRoots, recentFiles, Collections.emptyList(), clientValidator, null, cancelled);
    }

    public static Result refresh(
            List<File> internalRoots,
            List<File> recentFiles,
            List<File> broadCandidates,
            Validator clientValidator,
            Validator foreverValidator,
            BooleanSupplier cancelled
    ) {
        Map<String, Boolean> decisions = new HashMap<>();
        // Memoises clientValidator by canonical path for the rest of this call: a non-directory,
        // an unreadable folder or a validator exception is stored as false, so it is never
        // retried. getCanonicalPath can still throw out of the lambda, and the callers catch that.
        Validator cachedClient = folder -> {
            String path = folder.getCanonicalPath();
            Boolean decision = decisions.get(path);
            if (decision == null) {
                try {
                    decision = folder.isDirectory() && folder.canRead() && clientValidator.accept(folder);
                } catch (IOException | SecurityException error) {
                    decision = false;
                }
                decisions.put(path, decision);
            }
            return decision;
        };
        Result result = new Result();
        Set<String> seen = new HashSet<>();
        // Null entries count too, so the 33rd entry always sets limited and stops the loop, even
        // when earlier entries were null.
        int evaluatedRecents = 0;
        for (File recent : recentFiles) {
            // Returning here, instead of breaking, skips the broad and recursive phases and gives
            // back only the recents accepted so far.
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                return result;
            }
            if (++evaluatedRecents > MAXIMUM_RESULTS) {
                result.limited = true;
                break;
            }
            if (recent == null) {
                continue;
            }
            try {
                if (cachedClient.accept(recent)) {
                    // The canonical form is what gets stored and deduplicated, so two spellings of
                    // one folder yield a single entry.
                    File canonical = recent.getCanonicalFile();
                    if (seen.add(canonical.getPath())) {
                        result.clients.add(canonical);
                    }
                }
            } catch (IOException | SecurityException ignored) {
            }
        }
        Map<String, Boolean> foreverDecisions = new HashMap<>();
        // Same memoisation as cachedClient but with its own map, because one folder can get
        // different answers from the two validators.
        Validator cachedForever = foreverValidator == null ? null : folder -> {
            String path = folder.getCanonicalPath();
            Boolean decision = foreverDecisions.get(path);
            if (decision == null) {
                try {
                    decision = folder.isDirectory() && folder.canRead() && foreverValidator.accept(folder);
                } catch (IOException | SecurityException error) {
                    decision = false;
                }
                foreverDecisions.put(path, decision);
            }
            return decision;
        };
        if (cachedForever != null) {
            int evaluatedCandidates = 0;
            // Broad candidates are only examined when a second validator was passed.
            for (File candidate : broadCandidates) {
                if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    return result;
                }
                if (++evaluatedCandidates > MAXIMUM_RESULTS) {
                    result.limited = true;
                    break;
                }
                if (candidate == null) {
                    continue;
                }
                try {
                    File canonical = candidate.getCanonicalFile();
                    // Folders already taken as recents are skipped before any validator runs.
                    if (seen.contains(canonical.getPath())) {
                        continue;
                    }
                    // A folder accepted by the second validator is filed only under
                    // foreverInstallations; the client check runs only when it is rejected.
                    boolean forever = cachedForever.accept(canonical);
                    if (!forever && !cachedClient.accept(canonical)) {
                        continue;
                    }
                    // The combined cap is tested after acceptance, so rejected candidates never
                    // set limited here.
                    if (result.clients.size() + result.foreverInstallations.size() >= MAXIMUM_RESULTS) {
                        result.limited = true;
                        break;
                    }
                    seen.add(canonical.getPath());
                    (forever ? result.foreverInstallations : result.clients).add(canonical);
                } catch (IOException | SecurityException ignored) {
                }
            }
        }
        // The scan gets no directory, depth or time limit, so only the result cap, cancellation
        // and interruption stop it; it reuses the memoised validators, so folders judged in
        // earlier phases are not validated again.
        Result recursive = scan(internalRoots, cachedClient, cachedForever, cancelled, Integer.MAX_VALUE, Integer.MAX_VALUE, Long.MAX_VALUE);
        result.limited |= recursive.limited;
        // visited reflects the scan only; recents and broad candidates are not counted.
        result.visited = recursive.visited;
        // Scan results are merged last, so at the cap the earlier phases win, and clients are
        // merged before installations.
        for (File client : recursive.clients) {
            if (seen.contains(client.getPath())) {
                continue;
            }
            if (result.clients.size() + result.foreverInstallations.size() >= MAXIMUM_RESULTS) {
                result.limited = true;
                break;
            }
            seen.add(client.getPath());
            result.clients.add(client);
        }
        for (File installation : recursive.foreverInstallations) {
            if (seen.contains(installation.getPath())) {
                continue;
            }
            if (result.clients.size() + result.foreverInstallations.size() >= MAXIMUM_RESULTS) {
                result.limited = true;
                break;
            }
            seen.add(installation.getPath());
            result.foreverInstallations.add(installation);
        }
        return result;
    }

    /**
     * Breadth-first walk from the roots at depth 0. Each folder is listed once and checked for
     * marker entries: one of the listed executable names, a .build.info file and a data subfolder.
     * A folder accepted by either validator is recorded and not descended into. maxDirectories
     * caps visited folders, subfolders kept per folder and queue size; maxDepth caps descent;
     * maxMilliseconds caps elapsed time.
     */
    static Result scan(
            List<File> roots,
            Validator clientValidator,
            Validator foreverValidator,
            BooleanSupplier cancelled,
            int maxDirectories,
            int maxDepth,
            long maxMilliseconds
    ) {
        Result result = new Result();
        ArrayDeque<Entry> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        // nanoTime is monotonic, so a change to the wall clock does not distort the time limit;
        // dividing by 1,000,000 gives whole milliseconds.
        long started = System.nanoTime();
        for (File root : roots) if (root != null) pending.add(new Entry(root, 0));
        while (!pending.isEmpty() && !cancelled.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
            if (result.visited >= maxDirectories || (System.nanoTime() - started) / 1_000_000 >= maxMilliseconds
                    || result.clients.size() + result.foreverInstallations.size() >= MAXIMUM_RESULTS) {
                result.limited = true;
                break;
            }
            Entry entry = pending.remove();
            File folder = entry.path;
            try {
                // Symbolic links are rejected before canonicalising, so the walk never follows a
                // link into another tree or back into itself.
                if (Files.isSymbolicLink(folder.toPath()) || !folder.isDirectory() || !folder.canRead()) continue;
                File canonical = folder.getCanonicalFile();
                // Canonical paths stop a folder from being listed twice when two roots or paths
                // reach it.
                if (!visited.add(canonical.getPath())) continue;
                result.visited++;
                ArrayList<File> children = new ArrayList<>();
                // Only a folder named Android directly under a root is treated this way:
                // root/Android/data is skipped, but root/Games/Android/data is not.
                boolean androidRoot = entry.depth == 1 && "Android".equalsIgnoreCase(canonical.getName());
                boolean hasClientName = false;
                boolean hasForeverName = false;
                boolean hasData = false;
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(canonical.toPath())) {
                    for (Path child : stream) {
                        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()
                                || (System.nanoTime() - started) / 1_000_000 >= maxMilliseconds) {
                            result.limited = true;
                            break;
                        }
                        // Locale.ROOT keeps the lowercase comparison independent of the device
                        // language.
                        String name = child.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (name.equals("wow.exe") || name.equals("ascension.exe")
                                || name.equals("wow-wrathrt.exe") || name.equals("wowclient.exe")) {
                            // With NOFOLLOW_LINKS, a link that carries an executable's name does
                            // not count as the marker.
                            hasClientName |= Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS);
                        }
                        if (name.equals(".build.info")) hasForeverName |=
                                Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS);
                        // The remaining checks apply only to real subdirectories.
                        if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) continue;
                        if (name.equals("data")) hasData = true;
                        // Skip Android/data, Android/obb and system folders.
                        if ((androidRoot && (name.equals("data") || name.equals("obb")))
                                || name.equals("system volume information") || name.equals("$recycle.bin")
                                || name.equals("lost.dir") || children.size() >= maxDirectories) continue;
                        children.add(child.toFile());
                    }
                }
                // Both markers must be present before the second validator runs; an accepted
                // folder is recorded and its subfolders are never queued.
                if (foreverValidator != null && hasForeverName && hasData) {
                    try {
                        if (foreverValidator.accept(canonical)) {
                            result.foreverInstallations.add(canonical);
                            continue;
                        }
                    } catch (IOException | SecurityException ignored) {
                    }
                }
                try {
                    // Reached only when the second validator did not accept; needs an executable
                    // name and a data subfolder.
                    if (hasClientName && hasData && clientValidator.accept(canonical)) {
                        result.clients.add(canonical);
                        continue;
                    }
                } catch (IOException | SecurityException ignored) {
                }
                // Do not descend into the Data and Interface folders of a client-like folder.
                if (hasData && (hasClientName || hasForeverName)) {
                    children.removeIf(file -> "Data".equalsIgnoreCase(file.getName())
                            || "Interface".equalsIgnoreCase(file.getName()));
                }
                // A folder at the depth cap was still checked itself; limited is set only when
                // subfolders were left unexplored.
                if (entry.depth >= maxDepth) {
                    if (!children.isEmpty()) result.limited = true;
                    continue;
                }
                // Sorting makes the visit order independent of the order the file system lists
                // entries.
                children.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
                for (File child : children) {
                    // Once the queue holds maxDirectories folders, the remaining subfolders are
                    // dropped and limited is set.
                    if (pending.size() >= maxDirectories) { result.limited = true; break; }
                    pending.add(new Entry(child, entry.depth + 1));
                }
            } catch (IOException | SecurityException | DirectoryIteratorException ignored) {
            }
        }
        return result;
    }

    /**
     * Queue item pairing a folder with its distance from the root it came from.
     */
    private static final class Entry {
        final File path;
        final int depth;

        Entry(File path, int depth) {
            this.path = path;
            this.depth = depth;
        }
    }
}
