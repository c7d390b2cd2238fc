/*
 * Recognises a Grimfall client install and turns Grimfall's JSON file lists into
 * ClientUpdateManifest entries. matches looks for a UTF-16LE marker near the end of the client
 * extension DLL. parsePatch validates the patch manifest and keeps only wanted paths, using
 * managedPath for updates and freshPath for full installs. parseFull validates the base client
 * list, then lets patch entries replace base entries that have the same case-folded path. Every
 * size, count, path and checksum is bounded, and JSON or argument errors are rethrown as
 * IOException.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class GrimfallClient {
    public static boolean matches(File root) throws IOException {
        return tailHasMarker(root, "data/extensions/clientextensions.dll", "GrimfallWoW Client Extensions");
    }

    /** Whether the file at path under root holds the marker, as UTF-16LE text, in its last 512 KiB. */
    static boolean tailHasMarker(File root, String path, String text) throws IOException {
        File source = ClientUpdateManifest.resolve(root, path);
        // Only files from 4096 bytes to 32 MiB are examined.
        if (!source.isFile() || source.length() < 4096L || source.length() > 33_554_432L) return false;
        try (RandomAccessFile file = new RandomAccessFile(source, "r")) {
            // Reads at most the last 512 KiB. For a 10 MiB file that is 524288 bytes starting at
            // offset 9961472.
            byte[] tail = new byte[(int) Math.min(file.length(), 512L * 1024)];
            file.seek(file.length() - tail.length);
            file.readFully(tail);
            byte[] marker = text.getBytes(StandardCharsets.UTF_16LE);
            // A plain byte search: the labelled continue moves on to the next start offset on the
            // first mismatch. Because the marker is UTF-16LE, each ASCII character is followed by
            // a zero byte.
            find: for (int i = 0; i <= tail.length - marker.length; i++) {
                for (int j = 0; j < marker.length; j++) if (tail[i+j] != marker[j]) continue find;
                return true;
            }
            return false;
        }
    }

    static ClientUpdateManifest parse(String text, URL url) throws IOException {
        return parsePatch(text, url, false);
    }

    /**
     * fresh is true when building a full-install list, and then freshPath decides which entries
     * are kept instead of managedPath. The URL must be exactly the expected manifest address, and
     * the text at most 4 Mi characters.
     */
    private static ClientUpdateManifest parsePatch(String text, URL url, boolean fresh) throws IOException {
        if (!"https://patch.grimfallwow.com/api/patching/1/manifest".equals(url.toString())
                || text.length() > 4 * 1024 * 1024) {
            throw new IOException("Unexpected Grimfall update source.");
        }
        try {
            // Numeric fileHash values are wrapped in quotes before parsing, so they reach the
            // checks below as their exact decimal text.
            JSONObject document = new JSONObject(text.replaceAll("(?i)(\"fileHash\"\\s*:\\s*)(-?\\d+)", "$1\"$2\""));
            String build = value(document, "buildHash", "BuildHash").toString();
            if (!build.matches("[a-fA-F0-9]{64}")) throw new IOException("Invalid Grimfall build.");
            JSONObject files = document.getJSONObject("Files");
            if (files.length() < 2 || files.length() > 20_000) throw new IOException("Invalid Grimfall file count.");
            List<ClientUpdateManifest.Entry> entries = new ArrayList<>();
            Set<String> paths = new HashSet<>();
            long total = 0;
            for (Iterator<String> keys = files.keys(); keys.hasNext();) {
                String key = keys.next();
                JSONObject file = files.getJSONObject(key);
                String path = value(file, "relativePath", "RelativePath").toString().replace('\\', '/');
                ClientUpdateManifest.validatePath(path);
                // Each key must equal its relativePath apart from case and slash direction. The
                // lower-case set rejects two entries that differ only by case.
                if (!key.replace('\\', '/').equalsIgnoreCase(path)
                        || !paths.add(path.toLowerCase(Locale.ROOT))) {
                    throw new IOException("Ambiguous Grimfall update path.");
                }
                long length = Long.parseLong(value(file, "length", "Length").toString());
                // Because of short-circuiting, total grows only when the length is within the 16
                // GiB limit. The sum of all entries, including those filtered out later, may not
                // pass 128 GiB.
                if (length < 0 || length > 16L * 1024 * 1024 * 1024
                        || (total += length) > 128L * 1024 * 1024 * 1024) {
                    throw new IOException("Invalid Grimfall file size.");
                }
                String decimal = value(file, "fileHash", "FileHash").toString();
                if (!decimal.matches("[0-9]{1,20}")) throw new IOException("Invalid Grimfall checksum.");
                BigInteger checksum = new BigInteger(decimal);
                // Accepts unsigned 64-bit values. 18446744073709551615 has bitLength 64, and
                // longValue wraps it to -1, which formats as ffffffffffffffff.
                // 18446744073709551616 has bitLength 65 and is rejected.
                if (checksum.bitLength() > 64) throw new IOException("Invalid Grimfall checksum.");
                // Filtering comes after validation, so skipped entries are still checked and still
                // count toward paths and total.
                if (fresh ? !freshPath(path) : !ClientUpdateManifest.managedPath("grimfall", path)) continue;
                String hash = "xxh64-" + String.format(Locale.ROOT, "%016x", checksum.longValue());
                // The path's UTF-8 bytes are base64url-encoded without padding, so the path can
                // serve as one segment of the download URL.
                String encoded = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(path.getBytes(StandardCharsets.UTF_8));
                URL download = new URL("https://patch.grimfallwow.com/api/Patching/1/download/file/"
                        + build + "/" + encoded);
                entries.add(new ClientUpdateManifest.Entry(path, hash, length, download, Collections.emptyList()));
            }
            // Checked against every listed path, not against the kept entries, so these files only
            // need to appear in the manifest.
            if (!paths.contains("wow.exe")
                    || !paths.contains("data/extensions/clientextensions.dll")) {
                throw new IOException("Wrong Grimfall client manifest.");
            }
            return new ClientUpdateManifest("grimfall", build, text, entries,
                    new HashSet<>(Arrays.asList("patch.grimfallwow.com", "patchr2.grimfallwow.com")));
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("Invalid Grimfall update list.", error);
        }
    }

    /**
     * Base entries are added first and patch entries are then laid over them. The base text is
     * limited here, and parsePatch limits the patch text.
     */
    public static ClientUpdateManifest parseFull(String base, String patch) throws IOException {
        if (base.length() > 4 * 1024 * 1024) throw new IOException("Grimfall base list is too large.");
        try {
            JSONObject files = new JSONObject(base.replaceAll("(?i)(\"fileHash\"\\s*:\\s*)([0-9]+)",
                    "$1\"$2\"")).getJSONObject("Files");
            if (files.length() < 2 || files.length() > 20_000) throw new IOException("Invalid Grimfall base file count.");
            Map<String, ClientUpdateManifest.Entry> byPath = new LinkedHashMap<>();
            Set<String> paths = new HashSet<>();
            long total = 0;
            for (Iterator<String> keys = files.keys(); keys.hasNext();) {
                String key = keys.next();
                JSONObject file = files.getJSONObject(key);
                String path = value(file, "relativePath", "RelativePath").toString().replace('\\', '/');
                ClientUpdateManifest.validatePath(path);
                String folded = path.toLowerCase(Locale.ROOT);
                if (!key.replace('\\', '/').equalsIgnoreCase(path) || !paths.add(folded)) {
                    throw new IOException("Ambiguous Grimfall base path.");
                }
                long length = Long.parseLong(value(file, "length", "Length").toString());
                if (length < 0 || length > 16L * 1024 * 1024 * 1024
                        || (total += length) > 128L * 1024 * 1024 * 1024) {
                    throw new IOException("Invalid Grimfall base size.");
                }
                String decimal = value(file, "fileHash", "FileHash").toString();
                if (!decimal.matches("[0-9]{1,20}") || new BigInteger(decimal).bitLength() > 64) {
                    throw new IOException("Invalid Grimfall base checksum.");
                }
                // Realm list files from the base list are always dropped, even though freshPath
                // would accept them.
                if (!freshPath(path) || folded.equals("realmlist.wtf")
                        || folded.matches("data/[a-z]{4}/realmlist\\.wtf")) continue;
                // Base hashes are derived differently from patch hashes: the decimal is parsed as
                // a double and its IEEE bits are written in hex. "1" becomes 3ff0000000000000. The
                // "xxh64f-" prefix keeps these apart from the "xxh64-" entries.
                long bits = Double.doubleToLongBits(Double.parseDouble(decimal));
                String suffix = String.format(Locale.ROOT, "%016x", bits);
                // The multi-argument URI constructor percent-encodes characters not allowed in a
                // path, so a space becomes %20. toASCIIString also encodes non-ASCII characters.
                URL download = new URL("https://baseclient-r2.grimfallwow.com/" + new URI(null, null, path, null)
                        .toASCIIString());
                byPath.put(folded, new ClientUpdateManifest.Entry(path, "xxh64f-" + suffix,
                        length, download, Collections.emptyList()));
            }
            ClientUpdateManifest latest = parsePatch(patch,
                    new URL("https://patch.grimfallwow.com/api/patching/1/manifest"), true);
            // A patch entry replaces a base entry with the same folded path. The LinkedHashMap
            // keeps the replaced key in its base position and appends new keys at the end.
            for (ClientUpdateManifest.Entry entry : latest.files) {
                byPath.put(entry.path.toLowerCase(Locale.ROOT), entry);
            }
            if (!byPath.containsKey("wow.exe") || !byPath.containsKey("data/common.mpq")
                    || !byPath.containsKey("data/lichking.mpq")) {
                throw new IOException("Incomplete Grimfall client list.");
            }
            // The stored source keeps both raw inputs so the combined list can be traced back to
            // them.
            String source = new JSONObject().put("base", base).put("patch", patch).toString();
            Set<String> hosts = new HashSet<>(latest.hosts);
            hosts.add("baseclient-r2.grimfallwow.com");
            return new ClientUpdateManifest("grimfall", latest.version, source,
                    new ArrayList<>(byPath.values()), hosts);
        } catch (JSONException | IllegalArgumentException | URISyntaxException error) {
            throw new IOException("Invalid Grimfall base list.", error);
        }
    }

    /**
     * Does nothing if the file exists. CREATE_NEW means a file that appears in the meantime is
     * never overwritten.
     */
    static void initializeRealm(File root) throws IOException {
        File realmList = ClientUpdateManifest.resolve(root, "Data/enUS/realmlist.wtf");
        if (realmList.exists()) return;
        Files.createDirectories(realmList.getParentFile().toPath());
        try {
            Files.write(realmList.toPath(), "set realmlist 151.80.21.213\r\n".getBytes(StandardCharsets.US_ASCII),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException ignored) {
            // The file already exists; keep it.
        }
    }

    /**
     * The order matters: directory, dot and graphics or debug DLL exclusions run before the
     * managedPath check, so they win even for managed paths. For example,
     * "Interface/AddOns/x/x.lua" is kept, "Interface/foo.dll" and "d3d9.dll" are dropped, and
     * "Data/enUS/realmlist.wtf" is kept.
     */
    private static boolean freshPath(String path) {
        String folded = path.toLowerCase(Locale.ROOT);
        String name = folded.substring(folded.lastIndexOf('/') + 1);
        if (folded.startsWith("wtf/") || folded.startsWith("cache/") || folded.startsWith("logs/")
                || folded.startsWith("errors/") || folded.startsWith(".")) return false;
        if (Arrays.asList("d3d8.dll", "d3d9.dll", "d3d10.dll", "d3d10core.dll", "d3d11.dll",
                "d3d12.dll", "dxgi.dll", "opengl32.dll", "vulkan-1.dll", "dbghelp.dll").contains(name)) return false;
        if (ClientUpdateManifest.managedPath("grimfall", path)) return true;
        if (folded.equals("realmlist.wtf") || folded.matches("data/[a-z]{4}/realmlist\\.wtf")) return true;
        if (folded.startsWith("interface/")) {
            return !name.endsWith(".exe") && !name.endsWith(".dll") && !name.endsWith(".so");
        }
        // Any remaining path is kept only as a top-level DLL or wowerror.exe, so "foo.dll" passes
        // and "bin/foo.dll" does not.
        return folded.indexOf('/') < 0 && (name.endsWith(".dll") || folded.equals("wowerror.exe"));
    }

    private static Object value(JSONObject object, String camel, String pascal) throws IOException, JSONException {
        // Exactly one spelling must be present. Having both spellings or neither raises
        // IOException.
        if (object.has(camel) == object.has(pascal)) throw new IOException("Missing or ambiguous Grimfall field.");
        return object.get(object.has(camel) ? camel : pascal);
    }
}
