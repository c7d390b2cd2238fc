/*
 * Recognises an OctoWoW client and turns OctoWoW's client torrent into update entries. matches
 * looks for the UTF-16LE product name near the end of Wow.exe, where the version resource lies.
 * envelope checks the downloaded .torrent and wraps its bytes as Base64 text, the body that is
 * stored and parsed again later. parse reads the multi-file torrent: every file becomes an entry
 * whose URL is the file under the torrent's web seed on dl.octowow.st and whose hash is
 * "octo-" plus a SHA-256 over the piece hashes that cover it. Verification checks a file against
 * those SHA-1 pieces; a piece that a file shares with its neighbours is completed with the
 * neighbours' bytes, read as exact ranges from the web seed.
 */
package com.caltania.wowmobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class OctoClient {
    static final String SOURCE = "https://dl.octowow.st/download/client.torrent";
    private static final String HOST = "dl.octowow.st";
    private static final int MAX_RANGE = 8 << 20;

    /**
     * Reads exactly length bytes at offset of the file at url, whose size is total.
     */
    interface RangeReader { byte[] read(URL url, long offset, int length, long total) throws IOException; }

    /**
     * Receives the bytes of the checked file read so far.
     */
    interface ReadProgress { void accept(long bytesRead) throws IOException; }

    private OctoClient() {
    }

    public static boolean matches(File root) throws IOException {
        return GrimfallClient.tailHasMarker(root, "Wow.exe", "OctoWoW");
    }

    /**
     * The torrent must decode and hold an info dictionary; the text is its Base64 form.
     */
    static String envelope(byte[] torrent) throws IOException {
        Torrent parsed = Torrent.decode(torrent);
        if (!(parsed.root.get("info") instanceof Map)) throw new IOException("Invalid OctoWoW client list.");
        return Base64.getEncoder().encodeToString(torrent);
    }

    static ClientUpdateManifest parse(String body, URL source) throws IOException {
        if (!SOURCE.equals(source.toString()) || body.length() > 6 * 1024 * 1024)
            throw new IOException("Unexpected OctoWoW update source.");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(body.trim());
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid OctoWoW client list.", invalid);
        }
        Torrent torrent = Torrent.decode(bytes);
        Set<String> hosts = Collections.singleton(HOST);
        Map<?, ?> info = dictionary(torrent.root.get("info"));
        long pieceLength = number(info.get("piece length"));
        byte[] pieces = bytes(info.get("pieces"));
        String name = text(info.get("name"));
        if (pieceLength < 16 * 1024 || pieceLength > 64L << 20 || pieces.length % 20 != 0 || name.isEmpty()
                || name.contains("/") || name.equals(".") || name.equals(".."))
            throw new IOException("Invalid OctoWoW client list.");
        String seed = webSeed(torrent.root.get("url-list"), hosts);
        if (!(info.get("files") instanceof List)) throw new IOException("Invalid OctoWoW client list.");
        List<?> files = (List<?>) info.get("files");
        if (files.size() < 1 || files.size() > 20_000) throw new IOException("Invalid OctoWoW file count.");
        List<Span> spans = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        long total = 0;
        try {
            for (Object item : files) {
                Map<?, ?> file = dictionary(item);
                long length = number(file.get("length"));
                if (!(file.get("path") instanceof List) || ((List<?>) file.get("path")).isEmpty())
                    throw new IOException("Invalid OctoWoW client list.");
                StringBuilder path = new StringBuilder();
                StringBuilder encoded = new StringBuilder(new URI(null, null, name, null).toASCIIString());
                for (Object part : (List<?>) file.get("path")) {
                    String segment = text(part);
                    if (path.length() > 0) path.append('/');
                    path.append(segment);
                    encoded.append('/').append(new URI(null, null, segment, null).toASCIIString());
                }
                ClientUpdateManifest.validatePath(path.toString());
                if (!seen.add(path.toString().toLowerCase(Locale.ROOT)))
                    throw new IOException("Ambiguous OctoWoW update path.");
                if (length < 0 || length > 16L * 1024 * 1024 * 1024 || (total += length) > 128L * 1024 * 1024 * 1024)
                    throw new IOException("Invalid OctoWoW file size.");
                URL url = new URL(seed + encoded.toString().replace("?", "%3F").replace("#", "%23"));
                ClientUpdateManifest.validateUrl(url, hosts);
                spans.add(new Span(url, total - length, length));
                paths.add(path.toString());
            }
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            throw new IOException("Invalid OctoWoW client list.", invalid);
        }
        // One SHA-1 per piece of the files laid end to end.
        if (pieces.length / 20 != (total + pieceLength - 1) / pieceLength)
            throw new IOException("Invalid OctoWoW client list.");
        if (!seen.contains("wow.exe")) throw new IOException("Wrong OctoWoW client list.");
        Span[] layout = spans.toArray(new Span[0]);
        List<ClientUpdateManifest.Entry> entries = new ArrayList<>();
        for (int index = 0; index < layout.length; index++) {
            if (!ClientUpdateManifest.managedPath("octowow", paths.get(index))) continue;
            Verification verification = new Verification(pieceLength, pieces, layout, index, total);
            entries.add(new ClientUpdateManifest.Entry(paths.get(index), verification.hash(), layout[index].length,
                    layout[index].url, Collections.emptyList(), verification));
        }
        if (entries.isEmpty()) throw new IOException("Wrong or empty client update.");
        return new ClientUpdateManifest("octowow", torrent.infoHash(), body, entries, new HashSet<>(hosts));
    }

    /**
     * BEP 19: the first https address on the allowed host; the torrent's name and the file's
     * path are appended to it.
     */
    private static String webSeed(Object value, Set<String> hosts) throws IOException {
        List<Object> candidates = new ArrayList<>();
        if (value instanceof List) candidates.addAll((List<?>) value);
        else if (value != null) candidates.add(value);
        for (Object candidate : candidates) {
            if (!(candidate instanceof byte[])) continue;
            String seed = new String((byte[]) candidate, StandardCharsets.UTF_8);
            try {
                ClientUpdateManifest.validateUrl(new URL(seed), hosts);
            } catch (IOException untrusted) {
                continue;
            }
            return seed.endsWith("/") ? seed : seed + "/";
        }
        throw new IOException("The OctoWoW client list has no download address.");
    }

    /**
     * A file's place in the torrent: its web-seed address, its first byte in the concatenation
     * of all files and its length.
     */
    private static final class Span {
        final URL url;
        final long offset, length;

        Span(URL url, long offset, long length) {
            this.url = url;
            this.offset = offset;
            this.length = length;
        }
    }

    static final class Verification {
        private final long pieceLength, total;
        private final byte[] pieces;
        private final Span[] layout;
        private final int index;

        private Verification(long pieceLength, byte[] pieces, Span[] layout, int index, long total) {
            this.pieceLength = pieceLength;
            this.pieces = pieces;
            this.layout = layout;
            this.index = index;
            this.total = total;
        }

        /**
         * The piece length, the file's offset and size and the SHA-1s of every piece that
         * touches the file; a change to any of them gives a new hash.
         */
        String hash() throws IOException {
            Span span = layout[index];
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(value)) {
                output.writeLong(pieceLength);
                output.writeLong(span.offset);
                output.writeLong(span.length);
                if (span.length > 0) {
                    int first = (int) (span.offset / pieceLength);
                    int last = (int) ((span.offset + span.length - 1) / pieceLength);
                    output.write(pieces, first * 20, (last - first + 1) * 20);
                }
            }
            return "octo-" + ClientUpdateManifest.digest(value.toByteArray());
        }

        boolean verify(File file, RangeReader reader, ReadProgress progress) throws IOException {
            Span span = layout[index];
            if (!file.isFile() || file.length() != span.length) return false;
            if (span.length == 0) return true;
            MessageDigest sha1;
            try {
                sha1 = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException impossible) {
                throw new IOException(impossible);
            }
            long first = span.offset / pieceLength, last = (span.offset + span.length - 1) / pieceLength;
            long read = 0;
            byte[] buffer = new byte[256 << 10];
            try (RandomAccessFile local = new RandomAccessFile(file, "r")) {
                for (long piece = first; piece <= last; piece++) {
                    long start = piece * pieceLength, end = Math.min(start + pieceLength, total);
                    sha1.reset();
                    // A boundary piece starts in the previous files or ends in the next ones.
                    if (start < span.offset) neighbours(start, span.offset, sha1, reader);
                    long from = Math.max(start, span.offset), to = Math.min(end, span.offset + span.length);
                    local.seek(from - span.offset);
                    for (long left = to - from; left > 0; ) {
                        int count = local.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (count < 0) return false;
                        sha1.update(buffer, 0, count);
                        left -= count;
                        read += count;
                        progress.accept(read);
                    }
                    if (end > span.offset + span.length) neighbours(span.offset + span.length, end, sha1, reader);
                    byte[] expected = Arrays.copyOfRange(pieces, (int) piece * 20, (int) piece * 20 + 20);
                    if (!MessageDigest.isEqual(expected, sha1.digest())) return false;
                }
            }
            return true;
        }

        /**
         * Feeds the bytes [from, to) of the other files into the digest, at most 8 MiB per read.
         */
        private void neighbours(long from, long to, MessageDigest digest, RangeReader reader) throws IOException {
            // The spans lie in offset order, so the search starts at the last one beginning at or
            // before from.
            int low = 0, high = layout.length - 1;
            while (low < high) {
                int middle = (low + high + 1) >>> 1;
                if (layout[middle].offset <= from) low = middle; else high = middle - 1;
            }
            for (int other = low; other < layout.length && layout[other].offset < to; other++) {
                Span span = layout[other];
                if (other == index || span.length == 0) continue;
                long start = Math.max(from, span.offset), end = Math.min(to, span.offset + span.length);
                for (long at = start; at < end; ) {
                    int length = (int) Math.min(MAX_RANGE, end - at);
                    digest.update(reader.read(span.url, at - span.offset, length, span.length));
                    at += length;
                }
            }
        }
    }

    private static Map<?, ?> dictionary(Object value) throws IOException {
        if (!(value instanceof Map)) throw new IOException("Invalid OctoWoW client list.");
        return (Map<?, ?>) value;
    }

    private static long number(Object value) throws IOException {
        if (!(value instanceof Long)) throw new IOException("Invalid OctoWoW client list.");
        return (Long) value;
    }

    private static byte[] bytes(Object value) throws IOException {
        if (!(value instanceof byte[])) throw new IOException("Invalid OctoWoW client list.");
        return (byte[]) value;
    }

    private static String text(Object value) throws IOException {
        return new String(bytes(value), StandardCharsets.UTF_8);
    }

    /**
     * A bencoded document: dictionaries become maps with UTF-8 keys, lists lists, integers
     * Longs and strings byte arrays. The raw bytes of the top-level info dictionary are kept for
     * the info hash.
     */
    private static final class Torrent {
        private final byte[] data;
        private int at;
        private int infoStart = -1, infoEnd = -1;
        Map<String, Object> root;

        private Torrent(byte[] data) {
            this.data = data;
        }

        static Torrent decode(byte[] data) throws IOException {
            if (data.length == 0 || data.length > 4 << 20 || data[0] != 'd')
                throw new IOException("Invalid OctoWoW client list.");
            Torrent torrent = new Torrent(data);
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> root = (Map<String, Object>) torrent.value(0);
                torrent.root = root;
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException truncated) {
                throw new IOException("Invalid OctoWoW client list.", truncated);
            }
            if (torrent.at != data.length) throw new IOException("Invalid OctoWoW client list.");
            return torrent;
        }

        String infoHash() throws IOException {
            if (infoStart < 0) throw new IOException("Invalid OctoWoW client list.");
            try {
                return ClientUpdateManifest.hex(MessageDigest.getInstance("SHA-1")
                        .digest(Arrays.copyOfRange(data, infoStart, infoEnd)));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IOException(impossible);
            }
        }

        private Object value(int depth) throws IOException {
            if (depth > 32) throw new IOException("Invalid OctoWoW client list.");
            byte type = data[at];
            if (type == 'i') {
                at++;
                return Long.parseLong(until('e'));
            }
            if (type == 'l') {
                at++;
                List<Object> list = new ArrayList<>();
                while (data[at] != 'e') list.add(value(depth + 1));
                at++;
                return list;
            }
            if (type == 'd') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (data[at] != 'e') {
                    String key = new String((byte[]) string(), StandardCharsets.UTF_8);
                    int start = at;
                    map.put(key, value(depth + 1));
                    if (depth == 0 && key.equals("info")) { infoStart = start; infoEnd = at; }
                }
                at++;
                return map;
            }
            return string();
        }

        private Object string() throws IOException {
            if (data[at] < '0' || data[at] > '9') throw new IOException("Invalid OctoWoW client list.");
            int length = Integer.parseInt(until(':'));
            if (length < 0 || length > data.length - at) throw new IOException("Invalid OctoWoW client list.");
            byte[] value = Arrays.copyOfRange(data, at, at + length);
            at += length;
            return value;
        }

        private String until(char end) throws IOException {
            int start = at;
            while (data[at] != end) if (at++ - start > 20) throw new IOException("Invalid OctoWoW client list.");
            return new String(data, start, at++ - start, StandardCharsets.US_ASCII);
        }
    }
}
