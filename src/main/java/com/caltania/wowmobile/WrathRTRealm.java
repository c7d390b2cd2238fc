/*
 * Turns user input into a canonical realm address and writes it into a realmlist config. normalize
 * accepts a bare host, host:port or a full "set realmlist" line, optionally quoted. It returns a
 * lowercase hostname or a dotted IPv4 address with a canonical port, and throws
 * IllegalArgumentException for anything else. rewriteRealmlist relies on normalize before it edits
 * any config text.
 */
package com.caltania.wowmobile;

import java.util.Locale;
import java.util.regex.Pattern;

/** Validates and normalizes realmlist values. */
public final class WrathRTRealm {
    /**
     * Matches a whole line that begins with "set realmlist" followed by nothing or by whitespace,
     * ignoring case; "set realmlistx" does not match.
     */
    private static final Pattern REALMLIST =
            Pattern.compile("^\\s*set\\s+realmlist(?:\\s+.*)?$", Pattern.CASE_INSENSITIVE);

    public static String normalize(String value) {
        // Control characters, including tabs and line breaks, are rejected before trimming.
        if (value == null || value.length() > 300) throw invalid();
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) throw invalid();
        }
        String realm = value.trim();
        if (realm.matches("(?i)^set\\s+realmlist\\s+.*")) {
            realm = realm.replaceFirst("(?i)^set\\s+realmlist\\s+", "").trim();
        }
        // Quotes are stripped only after the prefix, so set realmlist "host" yields host.
        if (realm.length() >= 2 && realm.startsWith("\"") && realm.endsWith("\"")) {
            realm = realm.substring(1, realm.length() - 1);
        }
        realm = realm.toLowerCase(Locale.ROOT);

        String host = realm;
        String port = null;
        int separator = host.indexOf(':');
        if (separator >= 0) {
            port = host.substring(separator + 1);
            if (!port.matches("[0-9]{1,5}")) throw invalid();
            int parsed = Integer.parseInt(port);
            if (parsed < 1 || parsed > 65535) throw invalid();
            // Leading zeros are dropped, so "03724" becomes "3724"; "0" and "70000" are rejected.
            port = String.valueOf(parsed);
            host = host.substring(0, separator);
        }
        if (host.isEmpty() || host.length() > 253) throw invalid();
        // The -1 limit keeps empty labels, so "a..b" and a trailing dot fail. Each label is 1 to
        // 63 letters, digits or hyphens and may not start or end with a hyphen.
        for (String label : host.split("\\.", -1)) {
            if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) throw invalid();
        }
        if (host.matches("[0-9.]+")) {
            String[] octets = host.split("\\.");
            if (octets.length != 4) throw invalid();
            for (String octet : octets) {
                if (octet.length() > 3 || Integer.parseInt(octet) > 255) throw invalid();
            }
        }
        return port == null ? host : host + ":" + port;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "Enter a server hostname or IPv4 address, optionally with a port. "
                        + "Do not enter a website URL.");
    }

    public static boolean usesWrathRTLogin(String realm) {
        // Compares against one fixed host, so the argument should already be normalized.
        return "realm.server.example".equals(realm);
    }

    /** Replaces all realmlist commands and keeps the other lines of the config. */
    public static String rewriteRealmlist(String config, String realm) {
        // Validation runs first, so an invalid realm throws before the config is touched.
        String value = normalize(realm);
        StringBuilder retained = new StringBuilder();
        // CRLF becomes LF. Example: "a\r\nSET realmlist x\r\n\r\n" keeps "a\n\n\n", which trims to
        // "a", and the method returns "a\nset realmlist <value>\n".
        for (String line : config.split("\\r?\\n", -1)) {
            if (!REALMLIST.matcher(line).matches()) retained.append(line).append('\n');
        }
        while (retained.length() > 0 && retained.charAt(retained.length() - 1) == '\n') {
            retained.setLength(retained.length() - 1);
        }
        if (retained.length() > 0) retained.append('\n');
        return retained.append("set realmlist ").append(value).append('\n').toString();
    }
}
