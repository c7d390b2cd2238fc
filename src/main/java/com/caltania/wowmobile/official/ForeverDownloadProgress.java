/*
 * Tails the newest agent log file under a prefix, finds the JSON body that follows a matching
 * update request line and its 200 response header, and turns it into an immutable progress
 * snapshot. Reader.poll finds the log, reads only the bytes added since the previous call, splits
 * them into lines and feeds each line to Parser. Parser builds up the body and hands it to parse.
 * Reader and its Parser keep their state between calls, so one Reader should be polled again and
 * again for the same prefix. A snapshot is returned only while it is fresh relative to the poll
 * that produced it.
 */
package com.caltania.wowmobile.official;

import java.io.File;

import org.json.JSONObject;

public final class ForeverDownloadProgress {
    /**
     * Matches a bracketed entry header with level I, W or D and 10 to 40 header characters,
     * followed by exactly this request line; only this line arms the parser for a response.
     */
    private static final java.util.regex.Pattern REQUEST = java.util.regex.Pattern.compile("^\\[[IWD] [^\\]]{10,40}\\] Request GET /update/wowf\\s*$");
    /**
     * The response header ends with the body's opening brace, which is why Parser seeds the body
     * with "{" and depth 1 instead of reading the brace from body lines.
     */
    private static final java.util.regex.Pattern RESPONSE = java.util.regex.Pattern.compile("^Response 200 \\([^\\r\\n]{0,40}\\): \\{\\s*$");
    public final double fraction;
    public final long rate;
    public final long remaining;
    public final boolean paused;
    public final boolean complete;
    /**
     * The now value passed to poll when the body finished parsing, in the same units that fresh
     * compares against.
     */
    public final long receivedAt;

    private ForeverDownloadProgress(
            double fraction, long rate, long remaining,
            boolean paused, boolean complete, long receivedAt
    ) {
        this.fraction = fraction;
        this.rate = rate;
        this.remaining = remaining;
        this.paused = paused;
        this.complete = complete;
        this.receivedAt = receivedAt;
    }

    /**
     * A clock that moved backwards fails the first test. Example: receivedAt 1000 is fresh for now
     * 1000 through 16000 and stale at 16001.
     */
    public boolean fresh(long now) {
        return now >= receivedAt && now - receivedAt <= 15_000L;
    }

    public String summary() {
        return "live-progress="
                + fraction + ",rate=" + rate + ",remaining=" + remaining
                + ",paused=" + paused + ",complete=" + complete;
    }

    /**
     * Returns null instead of throwing for any bad input. Progress must be a number from 0 to 1,
     * and both byte counts must pass integer. A missing or non-boolean paused reads as false.
     * Complete needs all three completion flags to be exactly true.
     */
    static ForeverDownloadProgress parse(String payload, long now) {
        if (payload == null || payload.length() > 64 * 1024) return null;
        try {
            JSONObject json = new JSONObject(payload);
            Object rawProgress = json.opt("progress");
            if (!(rawProgress instanceof Number)) return null;
            double fraction = ((Number) rawProgress).doubleValue();
            if (!Double.isFinite(fraction) || fraction < 0 || fraction > 1) return null;
            long rate = integer(json.opt("download_rate"));
            long remaining = integer(json.opt("download_remaining"));
            if (rate < 0 || remaining < 0) return null;
            boolean paused = Boolean.TRUE.equals(json.opt("paused"));
            boolean complete = Boolean.TRUE.equals(json.opt("download_complete"))
                    && Boolean.TRUE.equals(json.opt("patch_application_complete"))
                    && Boolean.TRUE.equals(json.opt("installed"));
            return new ForeverDownloadProgress(fraction, rate, remaining, paused, complete, now);
        } catch (org.json.JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Uses -1 as the rejection marker, which parse catches with its negative check. For example,
     * 1024 and 1024.0 give 1024, while 3.5, -2, NaN, a string, or anything above the bound give
     * -1.
     */
    private static long integer(Object value) {
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number <= 1_125_899_906_842_624d
                && number == Math.rint(number) ? ((Number) value).longValue() : -1;
    }

    /**
     * Keeps the current log, the read offset and any partial trailing line between polls, so a
     * line split across two polls is still seen whole.
     */
    public static final class Reader {
        private final File prefix;
        private final Parser parser = new Parser();
        private final StringBuilder line = new StringBuilder();
        private File current;
        private long offset;
        private boolean oversized;

        public Reader(File prefix) {
            this.prefix = prefix;
        }

        public ForeverDownloadProgress poll(long now) throws java.io.IOException {
            File log = newest(prefix);
            if (log == null) return null;
            // On a new log file, or on a file shorter than the saved offset (truncated), reading
            // starts at the current end so old contents are not replayed, and parser state and the
            // last snapshot are discarded.
            if (!log.equals(current) || log.length() < offset) {
                current = log;
                parser.reset();
                parser.latest = null;
                line.setLength(0);
                oversized = false;
                offset = log.length();
            }
            try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(current, "r")) {
                long length = file.length();
                // At most the last 256 KiB is read per poll; with 300 KiB pending, offset jumps to
                // length minus 262144. That start usually falls mid-line, so oversized is set to
                // drop the first partial line.
                if (length - offset > 256 * 1024) {
                    offset = length - 256 * 1024;
                    parser.reset();
                    parser.latest = null;
                    line.setLength(0);
                    oversized = true;
                }
                file.seek(offset);
                byte[] block = new byte[8192];
                while (offset < length) {
                    // Reads stop at the length taken when the file was opened, so bytes appended
                    // during the loop wait for the next poll.
                    int count = file.read(block, 0, (int) Math.min(block.length, length - offset));
                    if (count < 0) break;
                    offset += count;
                    for (int index = 0; index < count; index++) {
                        // Each byte becomes one char, so non-ASCII text is not decoded, but the
                        // ASCII patterns and JSON punctuation still match.
                        int value = block[index] & 0xff;
                        if (value == '\n') {
                            // A line that grew past 8192 chars is passed as null, which makes the
                            // parser drop any body in progress.
                            parser.feed(oversized ? null : line.toString(), now);
                            line.setLength(0);
                            oversized = false;
                        } else if (value != '\r') {
                            if (line.length() < 8192) line.append((char) value);
                            else oversized = true;
                        }
                    }
                }
            }
            // An old snapshot is not cleared here, but it stops being returned once fresh fails.
            return parser.latest != null && parser.latest.fresh(now) ? parser.latest : null;
        }

        /**
         * Looks at the four most recently modified numbered agent directories and returns the most
         * recently modified matching log across all of them, or null when none exists.
         */
        private static File newest(File prefix) {
            File[] installers = new File(prefix, "drive_c/ProgramData/Battle.net/Agent")
                    .listFiles(file -> file.isDirectory() && file.getName().matches("Agent\\.[0-9]{1,8}"));
            if (installers == null) return null;
            java.util.Arrays.sort(installers, (first, second) ->
                    Long.compare(second.lastModified(), first.lastModified()));
            File newest = null;
            for (int index = 0; index < Math.min(installers.length, 4); index += 1) {
                File[] logs = new File(installers[index], "Logs")
                        .listFiles(file -> file.isFile() && file.getName().matches("Agent-[0-9T-]{8,30}\\.log"));
                if (logs == null) continue;
                for (File log : logs) {
                    if (newest == null || log.lastModified() > newest.lastModified()) newest = log;
                }
            }
            return newest;
        }
    }

    /**
     * Works as a small state machine: a request line arms it, the next line must be the response
     * header, then body lines build up until brackets balance. latest survives reset, so only a
     * finished body replaces it.
     */
    static final class Parser {
        private boolean request;
        private StringBuilder body;
        private int depth;
        ForeverDownloadProgress latest;

        void reset() {
            request = false;
            body = null;
            depth = 0;
        }

        void feed(String line, long now) {
            if (line == null || line.length() > 8192) { reset(); return; }
            // Any line starting with "[" begins a new log entry, so a body cut off by another
            // entry is thrown away.
            if (line.startsWith("[")) {
                reset();
                request = REQUEST.matcher(line).matches();
                return;
            }
            // The response header counts only on the line right after the request.
            if (request) {
                request = false;
                if (RESPONSE.matcher(line).matches()) {
                    body = new StringBuilder("{\n");
                    depth = 1;
                }
                return;
            }
            if (body == null) return;
            // Uses the same 64 KiB cap as parse, so an over-long body is dropped here before it is
            // parsed.
            if (body.length() + line.length() > 64 * 1024) { reset(); return; }
            body.append(line).append('\n');
            // Track bracket depth outside of string literals to find the end of the JSON body.
            boolean quoted = false, escaped = false;
            for (int index = 0; index < line.length(); index += 1) {
                char value = line.charAt(index);
                if (escaped) escaped = false;
                else if (quoted && value == '\\') escaped = true;
                else if (value == '"') quoted = !quoted;
                else if (!quoted && (value == '{' || value == '[')) depth += 1;
                else if (!quoted && (value == '}' || value == ']')) depth -= 1;
                if (depth > 32 || depth < 0) { reset(); return; }
            }
            // Quote state restarts on each line, so a line that ends inside a string drops the
            // body.
            if (quoted || depth < 0 || depth > 32) { reset(); return; }
            // The body is complete when brackets balance; for example, the header gives depth 1
            // and a closing "}" line brings it to 0. A body that fails parse sets latest to null.
            if (depth == 0) {
                latest = parse(body.toString(), now);
                reset();
            }
        }
    }
}
