/*
 * Prepares a signed-in launch: once the realm and launcher checks pass, it installs the bundled
 * start program in the game root, clears files left by an earlier handoff, and builds a handoff
 * server from the stored email and password. The program is copied to a temporary file and moved
 * into place atomically, so the root never holds a half-written copy. clearHandoff can also be
 * called on its own and never throws.
 */
package com.caltania.wowmobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class WrathRTAutoLogin {
    public static WrathRTHandoffServer prepare(
            Context context, File rootDirectory,
            WrathRTHandoffServer.Result result) throws IOException {
        if (!WrathRTRealm.usesWrathRTLogin(
                WrathRTRealmSettings.selected(context))) {
            throw new IOException("Automatic sign-in is disabled for custom servers.");
        }
        LauncherLoginPolicy.verify(
                rootDirectory, WrathRTRealmSettings.selected(context));
        // Resolving the real path first means the later checks and writes act on the actual
        // directory, not on a link to it.
        Path root = rootDirectory.toPath().toRealPath();
        if (!Files.isDirectory(root) || !WrathRTAuthClient.hasIdentity(rootDirectory)) {
            throw new IOException("Sign in before starting the game.");
        }
        Path out = root.resolve("WrathRTMobileStart.exe");
        // A symbolic link at the target path is refused outright.
        if (Files.isSymbolicLink(out)) {
            throw new IOException("Unable to prepare automatic sign-in.");
        }
        // The temporary file sits in the same directory so the move below can be atomic.
        Path temporary = Files.createTempFile(root, ".wrathrt-start-", ".new");
        try {
            try (InputStream input =
                         context.getAssets().open("wrathrt/WrathRTMobileStart.exe");
                 FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.getFD().sync();
            }
            Files.move(temporary, out,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // leftover when copying or moving failed.
            Files.deleteIfExists(temporary);
        }
        clearHandoff(rootDirectory);
        Path status = root.resolve("WrathRTMobileStart.status");
        if (Files.isRegularFile(status, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(status);
        }
        // The credentials are closed when this block ends, after their email and password have
        // been handed to the server.
        try (WrathRTCredentialVault.Credentials credentials =
                     new WrathRTCredentialVault(context).load()) {
            if (credentials == null) throw new IOException("Sign in before starting the game.");
            return new WrathRTHandoffServer(
                    credentials.email, credentials.password, result);
        }
    }

    public static void clearHandoff(File rootDirectory) {
        if (rootDirectory == null) return;
        try {
            // Only a regular file is removed; symbolic links are not followed.
            Path file = rootDirectory.toPath()
                    .resolve("WTF/EnorialAutoLogin.dat");
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(file);
            }
        } catch (IOException | SecurityException ignored) {}
    }
}
