/*
 * Finds the newest crash report in a game folder's Errors directory and turns it into a short,
 * deduplicated summary wrapped in a Snapshot. latestSnapshot locates the folder and picks the
 * newest text file, either top-level .txt files or, in modern mode, also crash.txt one level down.
 * It checks that every path resolves inside the game folder, reads at most 2 MiB, and rejects the
 * read if the file's size or time changed in the meantime. summarize then extracts recognised
 * error, exception, register, addon, frame and module lines, and each Snapshot's id is a SHA-256
 * of its timestamp and final text.
 */
package com.caltania.wowmobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameCrashText {
    /**
     * Byte cap for reading one report; longer files are cut off, and the summary says so.
     */
    private static final int MAX_TEXT = 2 * 1024 * 1024;
    /**
     * Captures the number after ERROR # and an optional parenthesised 0x code, in any letter case.
     */
    private static final Pattern ERROR = Pattern.compile(
            "ERROR\\s*#(\\d+)(?:\\s*\\((0x[0-9a-fA-F]+)\\))?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures a hex code, an upper-case name in parentheses and an optional "at" address such as
     * "0023:0045A1B2"; rememberInstruction keeps only the part after the last colon.
     */
    private static final Pattern EXCEPTION = Pattern.compile(
            "Exception:\\s*(0x[0-9a-fA-F]+)\\s*\\(([A-Z_0-9 ]+)\\)"
                    + "(?:\\s*at\\s*([0-9a-fA-F:]+))?");
    private static final Pattern BUILD = Pattern.compile(
            "(?:build|WoWBuild:)\\s*(\\d{4,7})",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MEMORY = Pattern.compile(
            "The instruction at \"(0x[0-9a-fA-F]{8,16})\" referenced memory "
                    + "at \"(0x[0-9a-fA-F]{8,16})\"\\.");
    private static final Pattern ACCESS = Pattern.compile(
            "The memory could not be \"(read|written|executed)\"\\.",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches only lines made up entirely of register=value pairs with 8 or 4 hex digits, so prose
     * that merely mentions a register name is not split by REGISTER.
     */
    private static final Pattern REGISTERS = Pattern.compile(
            "^\\s*(?:(?:EAX|EBX|ECX|EDX|ESI|EDI|EBP|ESP|EIP|EFL|EFlags|"
                    + "FLG|CS|DS|ES|SS|FS|GS)\\s*=\\s*"
                    + "(?:[0-9a-fA-F]{8}|[0-9a-fA-F]{4})\\s*)+$");
    private static final Pattern REGISTER = Pattern.compile(
            "((?:EAX|EBX|ECX|EDX|ESI|EDI|EBP|ESP|EIP|EFL|EFlags|FLG|CS|"
                    + "DS|ES|SS|FS|GS))\\s*=\\s*"
                    + "([0-9a-fA-F]{8}|[0-9a-fA-F]{4})");
    /**
     * Used with matches(), so the whole line must be the addon entry; an optional prefix ending in
     * a colon is dropped and only the identifier is kept.
     */
    private static final Pattern ADDON_FUNCTION = Pattern.compile(
            "^\\s*Current Addon function:\\s*"
                    + "(?:[^\\r\\n:]{1,160}:)?"
                    + "([A-Za-z_][A-Za-z_0-9]{0,80})\\s*$");
    /**
     * Needs two hex columns of 8 to 16 digits, then a module file name ending in .exe, .dll or
     * .drv and followed by a space, the end of the line, +, ( or ).
     */
    private static final Pattern STACK = Pattern.compile(
            "^\\s*((?:0x)?[0-9a-fA-F]{8,16})\\s+"
                    + "((?:0x)?[0-9a-fA-F]{8,16})\\s+.*?"
                    + "([A-Za-z0-9_+.-]+\\.(?:exe|dll|drv))(?=\\s|$|[+()])",
            Pattern.CASE_INSENSITIVE);
    /**
     * Parses whole DBG-MODULE lines: group 1 is the base, 2 the size, 3 the file name, 4 the
     * braced hex id, and 5 and 6 the two trailing numbers, written out as debug and stamp.
     */
    private static final Pattern MODULE = Pattern.compile(
            "(?m)^DBG-MODULE<([0-9a-fA-F]{8,16}) "
                    + "([0-9a-fA-F]{8,16}) \"([A-Za-z0-9_+.-]{1,80}\\.(?:exe|"
                    + "dll|drv))\" \"[^\"\\r\\n]{0,4096}\" [0-9]+ "
                    + "\\{([0-9a-fA-F-]{32,40})\\} ([0-9]{1,10}) "
                    + "([0-9]{1,12})>\\r?$", Pattern.CASE_INSENSITIVE);

    public static String summarize(String text) {
        // LinkedHashSet keeps lines in first-seen order and drops repeats, so a line that recurs
        // in the report is listed once.
        Set<String> lines = new LinkedHashSet<>();
        // Instruction addresses taken from exceptions, memory references and EIP; they are used
        // later to keep the modules that contain them.
        Set<Long> instructions = new HashSet<>();
        int frames = 0;
        for (String line : text.split("\\r?\\n")) {
            // The 96-line cap is checked only once per input line, so a single register line can
            // push the set slightly past it.
            if (lines.size() >= 96) break;
            String lower = line.toLowerCase(Locale.ROOT);
            // Everything after a memory or stack dump heading is ignored here; the module pass
            // below still scans the full text.
            if (lower.contains("memory dump")
                    || lower.contains("stack dump")) break;
            Matcher matcher = ERROR.matcher(line);
            if (matcher.find()) lines.add("Error #" + matcher.group(1)
                    + (matcher.group(2) == null ? ""
                    : " (" + matcher.group(2) + ")"));
            matcher = EXCEPTION.matcher(line);
            if (matcher.find()) {
                lines.add("Exception: " + matcher.group(1) + " ("
                        + matcher.group(2) + ")" + (matcher.group(3) == null
                        ? "" : " at " + matcher.group(3)));
                rememberInstruction(instructions, matcher.group(3));
            }
            matcher = BUILD.matcher(line);
            if (matcher.find()) lines.add("Client build: "
                    + matcher.group(1));
            matcher = MEMORY.matcher(line);
            if (matcher.find()) {
                lines.add("Memory reference: instruction="
                        + matcher.group(1) + " address=" + matcher.group(2));
                rememberInstruction(instructions, matcher.group(1));
            }
            matcher = ACCESS.matcher(line);
            if (matcher.find()) lines.add("Memory access: "
                    + matcher.group(1).toLowerCase(Locale.ROOT));
            if (REGISTERS.matcher(line).matches()) {
                matcher = REGISTER.matcher(line);
                while (matcher.find()) {
                    lines.add("Register: " + matcher.group(1) + "=0x"
                            + matcher.group(2));
                    if ("EIP".equals(matcher.group(1))) {
                        rememberInstruction(instructions, matcher.group(2));
                    }
                }
            }
            matcher = ADDON_FUNCTION.matcher(line);
            if (matcher.matches()) lines.add("Current addon method: "
                    + matcher.group(1));
            // Each hint found in the lower-cased line adds its own entry, and these entries also
            // set hasCrash later.
            for (String hint : new String[]{"out of memory",
                    "not enough memory", "stack overflow"}) {
                if (lower.contains(hint)) lines.add("Failure hint: " + hint);
            }
            matcher = STACK.matcher(line);
            // At most 32 frames are kept; once the cap is reached, && skips find, so later lines
            // are not matched at all.
            if (frames < 32 && matcher.find()) {
                lines.add("Frame: " + matcher.group(1) + " "
                        + matcher.group(2) + " " + matcher.group(3));
                frames++;
            }
        }
        Set<String> stackModules = new HashSet<>();
        // A frame entry ends with its module name, which contains no spaces, so the text after the
        // last space is that name.
        for (String frame : lines) {
            if (frame.startsWith("Frame: ")) {
                stackModules.add(frame.substring(frame.lastIndexOf(' ') + 1)
                        .toLowerCase(Locale.ROOT));
            }
        }
        Matcher matcher = MODULE.matcher(text);
        int modules = 0;
        // Only kept modules count toward the limit of 24; skipped ones, including names containing
        // "..", do not, and these entries are not bound by the 96-line cap.
        while (matcher.find() && modules < 24) {
            String name = matcher.group(3);
            String normalized = name.toLowerCase(Locale.ROOT);
            if (name.contains("..")) continue;
            // A module is kept when a frame names it, when its range contains a remembered
            // instruction address, or when its name is in the fixed list below.
            if (!stackModules.contains(normalized)
                    && !containsInstruction(matcher, instructions)
                    && !normalized.matches("wow\\.exe|ascension\\.exe|"
                    + "extensions\\.dll|rebuffed\\.dll|"
                    + "epochconnection\\.dll|d3d9\\.dll|mmgr64\\.exe")) {
                continue;
            }
            lines.add("Module: " + name + " base=0x" + matcher.group(1)
                    + " size=0x" + matcher.group(2) + " stamp="
                    + matcher.group(6) + " debug="
                    + matcher.group(4) + "/" + matcher.group(5));
            modules++;
        }
        if (lines.isEmpty()) return "No recognised crash signature in "
                + "the available text.\n";
        return String.join("\n", lines) + "\n";
    }

    private static void rememberInstruction(Set<Long> addresses, String value) {
        if (value == null) return;
        // Keeps the part after the last colon and drops a 0x prefix, so "0023:0045A1B2" becomes
        // 0x0045A1B2. Values shorter than 8 hex digits are ignored.
        String hex = value.substring(value.lastIndexOf(':') + 1)
                .replaceFirst("^(?:0x|0X)", "");
        if (!hex.matches("[0-9a-fA-F]{8,16}")) return;
        try {
            addresses.add(Long.parseUnsignedLong(hex, 16));
        } catch (NumberFormatException ignored) {
            // The pattern already limits the value; keep parsing defensive.
        }
    }

    private static boolean containsInstruction(Matcher matcher,
                                              Set<Long> addresses) {
        long base = Long.parseUnsignedLong(matcher.group(1), 16);
        long size = Long.parseUnsignedLong(matcher.group(2), 16);
        for (long address : addresses) {
            // Tests base <= address < base+size without computing base+size, which could overflow.
            // For example, base 0x00400000, size 0x00100000 and address 0x0045A1B2 give a
            // difference of 0x5A1B2, which is below size.
            if (Long.compareUnsigned(address, base) >= 0
                    && Long.compareUnsigned(address - base, size) < 0) {
                return true;
            }
        }
        return false;
    }

    public static String latest(File game) throws IOException {
        return latestSnapshot(game).text;
    }

    public static Snapshot unavailable() {
        return new Snapshot("The client crash file could not be read. "
                + "Other diagnostics are still available.\n", 0L, false);
    }

    /**
     * Immutable result of one lookup. modifiedAt is 0 for placeholder texts, and hasCrash is true
     * only when the summary contains an error, exception or failure-hint line.
     */
    public static final class Snapshot {
        public final String text;
        public final long modifiedAt;
        public final boolean hasCrash;
        public final Component component;
        public final String id;

        private Snapshot(String text, long modifiedAt, boolean hasCrash) {
            this(text, modifiedAt, hasCrash, Component.GAME);
        }

        private Snapshot(String text, long modifiedAt, boolean hasCrash,
                         Component component) {
            this.text = text;
            this.modifiedAt = modifiedAt;
            this.hasCrash = hasCrash;
            this.component = component;
            // The id depends on both the time and the text, so the same report read twice gets the
            // same id, while forComponent, which adds a prefix line, produces a new one.
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                        (modifiedAt + "\n" + text).getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder(64);
                for (byte value : digest) builder.append(String.format(
                        Locale.ROOT, "%02x", value & 0xff));
                id = builder.toString();
            } catch (NoSuchAlgorithmException impossible) {
                throw new AssertionError(impossible);
            }
        }

        Snapshot forComponent(Component component) {
            return new Snapshot("Crash component: " + component.label
                    + "\n" + text, modifiedAt, hasCrash, component);
        }
    }

    public enum Component {
        GAME("Game"),
        LAUNCHER("Battle.net launcher"),
        AGENT("Battle.net update agent");

        public final String label;

        Component(String label) {
            this.label = label;
        }
    }

    public static Snapshot latestSnapshot(File game) throws IOException {
        return latestSnapshot(game, false);
    }

    public static Snapshot latestModernSnapshot(File game) throws IOException {
        return latestSnapshot(game, true);
    }

    private static Snapshot latestSnapshot(File game, boolean modern)
            throws IOException {
        // The Errors folder name is matched case-insensitively, and the first match in listing
        // order is used.
        File[] children = game.listFiles();
        File errors = null;
        if (children != null) {
            for (File child : children) {
                if (child.getName().equalsIgnoreCase("Errors")) {
                    errors = child;
                    break;
                }
            }
        }
        if (errors == null || !errors.isDirectory()) {
            return new Snapshot("The client has not written an Errors "
                    + "folder.\n", 0L, false);
        }
        // A symlinked Errors folder, or one that resolves outside the game folder, raises
        // IOException instead of returning a placeholder.
        if (Files.isSymbolicLink(errors.toPath())
                || !errors.getCanonicalFile().toPath().startsWith(
                        game.getCanonicalFile().toPath())) {
            throw new IOException("Unsafe crash folder");
        }
        File newest = modern ? latestModernFile(errors) : null;
        if (!modern) {
            // Legacy mode takes only non-symlink .txt files directly inside Errors and sorts them
            // newest first.
            File[] reports = errors.listFiles(file -> file.isFile()
                    && file.getName().toLowerCase(Locale.ROOT).endsWith(".txt")
                    && !Files.isSymbolicLink(file.toPath()));
            if (reports == null || reports.length == 0) return new Snapshot(
                    "No text crash report was found.\n", 0L, false);
            Arrays.sort(reports,
                    Comparator.comparingLong(File::lastModified)
                            .reversed());
            newest = reports[0];
        }
        if (newest == null) return new Snapshot(
                "No text crash report was found.\n", 0L, false);
        // The chosen file is checked again after resolving links, since it must also lie under the
        // canonical Errors folder.
        if (!newest.getCanonicalFile().toPath().startsWith(
                errors.getCanonicalFile().toPath())) {
            throw new IOException("Unsafe crash file");
        }
        // The time and size are taken before reading and compared afterwards to detect a report
        // that is still being written.
        long modifiedAt = newest.lastModified();
        long size = newest.length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(newest)) {
            byte[] buffer = new byte[8192];
            // Each read is limited to the bytes left under MAX_TEXT, so the buffer never grows
            // past 2 MiB, even for larger files.
            while (bytes.size() < MAX_TEXT) {
                int read = input.read(buffer, 0,
                        Math.min(buffer.length, MAX_TEXT - bytes.size()));
                if (read <= 0) break;
                bytes.write(buffer, 0, read);
            }
        }
        byte[] encoded = bytes.toByteArray();
        // A leading FF FE byte-order mark selects UTF-16LE; anything else is decoded as UTF-8.
        String text = encoded.length >= 2
                && (encoded[0] & 0xff) == 0xff
                && (encoded[1] & 0xff) == 0xfe
                ? new String(encoded, StandardCharsets.UTF_16LE)
                : new String(encoded, StandardCharsets.UTF_8);
        if (modifiedAt != newest.lastModified() || size != newest.length()) {
            throw new IOException("The game is still writing its report. "
                    + "Try again shortly.");
        }
        text = summarize(text);
        // Register, frame and module lines alone do not mark a crash.
        boolean hasCrash = Pattern.compile("(?m)^(?:Error #|Exception: "
                + "|Failure hint: )").matcher(text).find();
        // The check uses the on-disk length, so the truncation note appears whenever the file was
        // larger than what was read.
        return new Snapshot("Latest client report (UTC): "
                + Instant.ofEpochMilli(modifiedAt) + "\n" + text
                + (size > MAX_TEXT ? "Read limited to the first 2 MiB.\n"
                : ""), modifiedAt, hasCrash);
    }

    private static File latestModernFile(File root) throws IOException {
        File newest = null;
        Path canonicalRoot = root.getCanonicalFile().toPath();
        int seen = 0;
        // Scans Errors and one level of its subdirectories; the seen counter covers entries at
        // both levels and aborts once it passes 4,096.
        try (DirectoryStream<Path> tokens =
                     Files.newDirectoryStream(root.toPath())) {
            for (Path token : tokens) {
                if (++seen > 4_096) throw new IOException("Too many crash reports");
                // Top-level symlinks are skipped, and subdirectories that resolve outside the root
                // are ignored.
                if (Files.isSymbolicLink(token)) continue;
                File tokenFile = token.toFile();
                if (Files.isDirectory(token, LinkOption.NOFOLLOW_LINKS)) {
                    if (!tokenFile.getCanonicalFile().toPath()
                            .startsWith(canonicalRoot)) continue;
                    try (DirectoryStream<Path> versions =
                                 Files.newDirectoryStream(token)) {
                        for (Path version : versions) {
                            if (++seen > 4_096) {
                                throw new IOException("Too many crash reports");
                            }
                            // Inside a subdirectory only files named crash.txt count, while
                            // top-level candidates just need a .txt ending.
                            if (version.getFileName().toString()
                                    .equalsIgnoreCase("crash.txt")) {
                                newest = newerCrash(newest, version.toFile(),
                                        canonicalRoot);
                            }
                        }
                    }
                } else if (tokenFile.getName().toLowerCase(Locale.ROOT)
                        .endsWith(".txt")) {
                    newest = newerCrash(newest, tokenFile, canonicalRoot);
                }
            }
        }
        return newest;
    }

    private static File newerCrash(File current, File candidate,
                                   Path canonicalRoot) throws IOException {
        // Rejects symlinks and non-regular files without following links, then rejects anything
        // that resolves outside the root.
        if (!Files.isRegularFile(candidate.toPath(),
                LinkOption.NOFOLLOW_LINKS)) return current;
        if (!candidate.getCanonicalFile().toPath()
                .startsWith(canonicalRoot)) return current;
        // Only a strictly newer time replaces the current pick, so on a tie the first file in
        // stream order stays.
        return current == null
                || candidate.lastModified() > current.lastModified()
                ? candidate : current;
    }
}
