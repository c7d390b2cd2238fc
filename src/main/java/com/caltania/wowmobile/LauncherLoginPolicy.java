/*
 * Admits the email sign-in launcher only when GameFolder reports the client uses private login and
 * the launch executable is not a symbolic link, has the exact expected byte size and has the
 * expected SHA-256 digest. The size is checked first, so a mismatched file is rejected without
 * being read. Every failure surfaces as an IOException whose message is meant for the user.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Accepts the email sign-in launcher only with the expected size and SHA-256 hash. */
public final class LauncherLoginPolicy {
    public static void verify(File wow, String executable) throws IOException {
        var folder = new GameFolder(wow);
        if (!folder.usesPrivateLogin(executable))
            throw new IOException("This client uses sign-in inside the game.");
        var file = folder.getLaunchExe(executable);
        if (Files.isSymbolicLink(file.toPath())
                || file.length() != 7_713_264L) throw unsupported();
        try (var stream = Files.newInputStream(file.toPath())) {
            var digest = MessageDigest.getInstance("SHA-256");
            var buffer = new byte[65536];
            int count;
            while ((count = stream.read(buffer)) != -1)
                digest.update(buffer, 0, count);
            var hex = new StringBuilder(64);
            for (byte value : digest.digest())
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!"01bbce2691f2659eb388d2f2f881a25f92a34a01de28ff78f056b8424556a3b5"
                    .contentEquals(hex)) throw unsupported();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Unable to verify the sign-in client.");
        }
    }

    private static IOException unsupported() {
        return new IOException("This email sign-in client could not be verified. "
                + "Use the original, unmodified client supplied by your server.");
    }
}
