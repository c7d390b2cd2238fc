/*
 * A read-only SeekableByteChannel over a ZIP link, served by HTTP byte ranges, so a ZipFile can
 * read the central directory at the end of a large archive without downloading the whole file.
 * The constructor fetches the first block: its Content-Range gives the size, and a strong ETag, if
 * the server sends one, pins every later request to the same file (If-Match). Until
 * extractionStarted, reads go through a small cache of 256 KiB blocks and each fetch is reported
 * to the listener; after it, reads follow one open-ended range response forward and skip short
 * gaps, which suits entries read in physical order. A server that answers a range request with
 * the whole file (200) raises NoRanges, so the caller can fall back to one streaming pass.
 */
package com.caltania.wowmobile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemoteZipChannel implements SeekableByteChannel {
    /**
     * Polled before every request and between reads; true ends the work with
     * InterruptedIOException("Paused.").
     */
    public interface Cancellation { boolean cancelled(); }

    /**
     * Receives a connection phase and the bytes received so far while the directory is read.
     */
    public interface Listener { void progress(String phase, long receivedBytes); }

    /**
     * The server ignored a Range request and sent the whole file.
     */
    public static final class NoRanges extends IOException {
        NoRanges() { super("The ZIP server does not support resumable downloads."); }
    }

    private static final int BLOCK = 256 * 1024;
    private static final int CACHED_BLOCKS = 16;
    // A forward gap up to this size is read through instead of opening a new request.
    private static final long SKIP_LIMIT = 1024 * 1024;
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");

    private final Cancellation cancellation;
    private final Listener listener;
    private final Map<Long, byte[]> blocks = new LinkedHashMap<Long, byte[]>(CACHED_BLOCKS, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > CACHED_BLOCKS;
        }
    };
    /**
     * The address after redirects, so later requests go straight to the file.
     */
    private URL url;
    private final long size;
    private final String etag;
    private long position;
    private long received;
    private boolean open = true;
    private boolean extracting;
    private HttpURLConnection streamConnection;
    private InputStream stream;
    private long streamPosition;
    private final byte[] streamBuffer = new byte[128 * 1024];

    public RemoteZipChannel(URL url, Cancellation cancellation, Listener listener) throws IOException {
        this.url = url;
        this.cancellation = cancellation;
        this.listener = listener;
        listener.progress("2/4 - Reading the ZIP size", 0);
        HttpURLConnection connection = connect(url, "bytes=0-" + (BLOCK - 1), null, cancellation);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) throw new NoRanges();
            if (code == 416) throw new IOException("The ZIP link returned an empty file.");
            if (code != HttpURLConnection.HTTP_PARTIAL) throw failure(code);
            this.url = connection.getURL();
            Matcher range = CONTENT_RANGE.matcher(String.valueOf(connection.getHeaderField("Content-Range")));
            if (!range.matches() || Long.parseLong(range.group(1)) != 0)
                throw new IOException("The ZIP server sent an invalid byte range.");
            size = Long.parseLong(range.group(3));
            long end = Long.parseLong(range.group(2));
            if (end >= size || end >= BLOCK) throw new IOException("The ZIP server sent an invalid byte range.");
            // Only a strong validator can pin later ranges to the same file.
            String validator = connection.getHeaderField("ETag");
            etag = validator != null && !validator.startsWith("W/") && !validator.isEmpty() ? validator : null;
            blocks.put(0L, body(connection, (int) (end + 1)));
        } catch (NumberFormatException invalid) {
            throw new IOException("The ZIP server sent an invalid byte range.", invalid);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the link as a URL, or throws an IOException whose message is shown to the user as
     * it is. Only secure links with a host and without a user name are accepted.
     */
    public static URL validate(String link) throws IOException {
        String text = link == null ? "" : link.trim();
        if (text.isEmpty()) throw new IOException("Enter the ZIP download link.");
        if (text.length() > 4096) throw new IOException("This link is too long.");
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException invalid) {
            throw new IOException("This is not a valid link. Copy the full download link.");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()))
            throw new IOException("Use a secure (HTTPS) download link.");
        if (uri.getHost() == null || uri.getHost().isEmpty())
            throw new IOException("This is not a valid link. Copy the full download link.");
        if (uri.getRawUserInfo() != null)
            throw new IOException("Links with a user name or password are not supported.");
        try {
            return uri.toURL();
        } catch (MalformedURLException | IllegalArgumentException invalid) {
            throw new IOException("This is not a valid link. Copy the full download link.");
        }
    }

    /**
     * Opens a GET request. range, when given, is the Range header value; etag, when given, is
     * sent as If-Match, so a changed file answers 412 instead of other bytes. The caller reads the
     * status and disconnects.
     */
    public static HttpURLConnection connect(URL url, String range, String etag, Cancellation cancellation)
            throws IOException {
        if (cancellation != null && cancellation.cancelled()) throw new InterruptedIOException("Paused.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (range != null) connection.setRequestProperty("Range", range);
        if (etag != null) connection.setRequestProperty("If-Match", etag);
        try {
            connection.getResponseCode();
        } catch (IOException failure) {
            connection.disconnect();
            throw failure;
        }
        return connection;
    }

    /**
     * From here on the installer reports progress per entry, so reads stop reporting and follow
     * the archive forward through one response.
     */
    public void extractionStarted() {
        extracting = true;
        blocks.clear();
    }

    @Override
    public int read(ByteBuffer destination) throws IOException {
        if (!open) throw new ClosedChannelException();
        check();
        if (position >= size) return -1;
        if (!destination.hasRemaining()) return 0;
        int wanted = (int) Math.min(destination.remaining(), size - position);
        if (extracting) return readStream(destination, wanted);
        long index = position / BLOCK;
        byte[] block = blocks.get(index);
        if (block == null) {
            block = fetchBlock(index);
            blocks.put(index, block);
        }
        int offset = (int) (position - index * BLOCK);
        int count = Math.min(wanted, block.length - offset);
        destination.put(block, offset, count);
        position += count;
        return count;
    }

    private byte[] fetchBlock(long index) throws IOException {
        long start = index * BLOCK;
        long end = Math.min(size, start + BLOCK) - 1;
        HttpURLConnection connection = connect(url, "bytes=" + start + "-" + end, etag, cancellation);
        try {
            requireRange(connection, start, end);
            byte[] block = body(connection, (int) (end - start + 1));
            listener.progress("2/4 - Reading the ZIP directory", received);
            return block;
        } finally {
            connection.disconnect();
        }
    }

    private int readStream(ByteBuffer destination, int wanted) throws IOException {
        if (stream == null || position < streamPosition || position - streamPosition > SKIP_LIMIT) {
            closeStream();
            streamConnection = connect(url, "bytes=" + position + "-", etag, cancellation);
            requireRange(streamConnection, position, size - 1);
            stream = streamConnection.getInputStream();
            streamPosition = position;
        }
        int limit = Math.min(wanted, streamBuffer.length);
        // Bytes between the stream and the wanted position are read and dropped.
        while (streamPosition < position) {
            check();
            int read = stream.read(streamBuffer, 0, (int) Math.min(limit, position - streamPosition));
            if (read < 0) throw new EOFException("The ZIP download was interrupted.");
            streamPosition += read;
        }
        int read = stream.read(streamBuffer, 0, limit);
        if (read < 0) throw new EOFException("The ZIP download was interrupted.");
        destination.put(streamBuffer, 0, read);
        position += read;
        streamPosition += read;
        return read;
    }

    /**
     * Accepts only 206 with exactly the asked range of a file of the known size.
     */
    private void requireRange(HttpURLConnection connection, long start, long end) throws IOException {
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) throw new NoRanges();
        if (code == 412) throw new IOException("The ZIP file changed on the server. Tap Resume to check it again.");
        if (code != HttpURLConnection.HTTP_PARTIAL) throw failure(code);
        String expected = "bytes " + start + "-" + end + "/" + size;
        if (!expected.equals(connection.getHeaderField("Content-Range"))) {
            Matcher range = CONTENT_RANGE.matcher(String.valueOf(connection.getHeaderField("Content-Range")));
            if (range.matches() && !range.group(3).equals(Long.toString(size)))
                throw new IOException("The ZIP file changed on the server. Tap Resume to check it again.");
            throw new IOException("The ZIP server sent an invalid byte range.");
        }
    }

    /**
     * Reads exactly length bytes; a shorter body is an interrupted transfer.
     */
    private byte[] body(HttpURLConnection connection, int length) throws IOException {
        byte[] data = new byte[length];
        try (InputStream input = connection.getInputStream()) {
            for (int done = 0; done < length; ) {
                check();
                int read = input.read(data, done, length - done);
                if (read < 0) throw new EOFException("The ZIP download was interrupted.");
                done += read;
                received += read;
            }
        }
        return data;
    }

    /**
     * Server trouble (408, 429, 5xx) may pass and is retried; other answers are final.
     */
    private static IOException failure(int code) {
        if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == 429 || (code >= 500 && code <= 599))
            return new ClientUpdateEngine.RetryableUpdateException(
                    "The ZIP server is temporarily unavailable (HTTP " + code + ").");
        if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
            return new IOException("The ZIP link was not found (HTTP " + code + "). Check the link.");
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
            return new IOException("The ZIP server refused the download (HTTP " + code + "). Use a public direct link.");
        return new IOException(String.format(Locale.ROOT, "The ZIP server answered HTTP %d.", code));
    }

    private void check() throws InterruptedIOException {
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Paused.");
    }

    private void closeStream() {
        if (stream != null) try { stream.close(); } catch (IOException ignored) { }
        if (streamConnection != null) streamConnection.disconnect();
        stream = null;
        streamConnection = null;
    }

    @Override
    public int write(ByteBuffer source) {
        throw new NonWritableChannelException();
    }

    @Override
    public long position() throws IOException {
        if (!open) throw new ClosedChannelException();
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        if (!open) throw new ClosedChannelException();
        if (newPosition < 0) throw new IllegalArgumentException("Negative position");
        position = newPosition;
        return this;
    }

    @Override
    public long size() throws IOException {
        if (!open) throw new ClosedChannelException();
        return size;
    }

    @Override
    public SeekableByteChannel truncate(long newSize) {
        throw new NonWritableChannelException();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
        closeStream();
        blocks.clear();
    }
}
