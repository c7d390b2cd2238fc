/*
 * Gives a test a fresh temporary folder served by a StubServer, plus static builders for the bytes
 * it serves. The builders make ZIP archives, seeded random filler, filler with a UTF-16LE name
 * written inside, SHA-256, xxHash64 and xxHash32 digests, and bencoded multi-file torrents with a
 * web seed. Tests build bytes with the static helpers, then place them with put under
 * root/host/path. close stops the server and deletes the whole folder, so instances suit
 * try-with-resources.
 */
package com.caltania.wowmobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

/** The stand-in server with a fresh folder of files, and builders for what it serves. */
final class DownloadStandIn implements AutoCloseable {
    /**
     * Every file put writes goes under this folder, laid out as host/path.
     */
    final File root;
    final StubServer server;

    DownloadStandIn() throws Exception {
        root = Files.createTempDirectory("stand-in").toFile();
        // The server starts on the folder while it is still empty; files added later with put land
        // in the same tree.
        server = StubServer.start(root);
    }

    @Override
    public void close() {
        server.close();
        // Files.walk yields each directory before its contents, so reverse order deletes children
        // first and every directory is empty when its turn comes.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // A leftover temporary folder is harmless.
        }
    }

    /**
     * Missing parent directories are created and an existing file is overwritten. For example,
     * put("h", "a/b.zip", ...) writes root/h/a/b.zip and returns that File.
     */
    File put(String host, String path, byte[] data) throws IOException {
        File file = new File(root, host + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Entries are written in the map's iteration order, so a TreeMap yields sorted names. The
     * stream is closed before toByteArray because closing writes the archive's central directory.
     */
    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Deterministic, incompressible filler; files differ by seed. */
    static byte[] data(int size, int seed) {
        byte[] data = new byte[size];
        // The same seed always gives the same bytes, so a test can rebuild expected content
        // instead of storing it.
        new java.util.Random(seed).nextBytes(data);
        return data;
    }

    /** A Wow.exe-like file with a UTF-16LE product name near its end. */
    static byte[] marked(int size, int seed, String product) {
        byte[] data = data(size, seed);
        byte[] marker = product.getBytes(StandardCharsets.UTF_16LE);
        // The name ends 64 bytes before the end of the data. For size 1,000 and a 10-character
        // name (20 bytes) it fills offsets 916 to 935. size must be at least the marker length
        // plus 64, or arraycopy throws.
        System.arraycopy(marker, 0, data, size - marker.length - 64, marker.length);
        return data;
    }

    static String sha256(byte[] data) throws Exception {
        // The digest is turned to text with ClientUpdateManifest.hex, the same routine the
        // manifest code has.
        return ClientUpdateManifest.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String xxh64(byte[] data) {
        ClientXxHash64 hash = new ClientXxHash64();
        hash.update(data, 0, data.length);
        // The 64-bit hex digest is reparsed as unsigned and printed in decimal. For example,
        // "ffffffffffffffff" becomes 18446744073709551615.
        return Long.toUnsignedString(Long.parseUnsignedLong(hash.hex(), 16));
    }

    static String xxh32(byte[] data) {
        ClientXxHash32 hash = new ClientXxHash32();
        hash.update(data, 0, data.length);
        // Unlike xxh64, this keeps the hex form.
        return hash.hex();
    }

    /** A multi-file torrent of files (in order) named name, with a web seed. */
    static byte[] torrent(String name, Map<String, byte[]> files, int pieceLength, String seed) throws Exception {
        // All file bytes are joined into one stream because pieces span file boundaries.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Map<String, Object> entry = new TreeMap<>();
            entry.put("length", (long) file.getValue().length);
            // Paths are split on '/', so "dir/a.bin" becomes the list ["dir", "a.bin"].
            entry.put("path", new ArrayList<Object>(Arrays.asList(file.getKey().split("/"))));
            list.add(entry);
            all.write(file.getValue());
        }
        byte[] bytes = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // Each piece gets a 20-byte SHA-1, and the last piece may be short. With 2,500 bytes and
        // pieceLength 1,024, the pieces are 1,024, 1,024 and 452 bytes, giving 60 bytes of hashes.
        for (int at = 0; at < bytes.length; at += pieceLength)
            pieces.write(MessageDigest.getInstance("SHA-1").digest(
                    Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + pieceLength))));
        // TreeMap keeps dictionary keys sorted, which bencoding requires.
        Map<String, Object> info = new TreeMap<>();
        info.put("files", list);
        info.put("name", name);
        info.put("piece length", (long) pieceLength);
        info.put("pieces", pieces.toByteArray());
        Map<String, Object> torrent = new TreeMap<>();
        torrent.put("info", info);
        // The web seed is stored as a single string, not a list.
        torrent.put("url-list", seed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bencode(torrent, out);
        return out.toByteArray();
    }

    /**
     * Longs become i...e, Strings are sent through as UTF-8 bytes, and byte arrays become
     * length-prefixed byte strings. Lists become l...e, and anything else is cast to Map and
     * written as d...e, so any other type throws ClassCastException.
     */
    private static void bencode(Object value, ByteArrayOutputStream out) throws IOException {
        if (value instanceof Long) out.write(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        else if (value instanceof String) bencode(((String) value).getBytes(StandardCharsets.UTF_8), out);
        else if (value instanceof byte[]) {
            // The prefix counts bytes, not characters: "name" becomes 4:name.
            out.write((((byte[]) value).length + ":").getBytes(StandardCharsets.US_ASCII));
            out.write((byte[]) value);
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<?>) value) bencode(item, out);
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                bencode(entry.getKey(), out);
                bencode(entry.getValue(), out);
            }
            out.write('e');
        }
    }
}
