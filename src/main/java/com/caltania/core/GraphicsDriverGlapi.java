/*
 * Points the libglapi.so.0 link in a Wine library directory at either the existing original GL
 * dispatch library or a packaged variant, chosen from the driver and wrapper fingerprints. For the
 * virgl case, an asset must hold exactly the expected reference string before that packaged
 * library is built from the app's native library directory. Both the install and the link switch
 * write a temporary file in the same directory and rename it over the final name, so that name is
 * replaced in one step.
 */
package com.caltania.core;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class GraphicsDriverGlapi {
    private static final String ORIGINAL_LIBRARY = "libglapi.so.0.0.0";
    private static final String VIRGL_LIBRARY = "libglapi-wrathrt-virgl-23.1.7.so";
    private static final String VIRGL_REFERENCE_ASSET =
            "graphics_driver/glapi/libglapi-debian-23.1.7-arm64.so";
    private static final String VIRGL_REFERENCE =
            "wrathrt-native:libwrathrt_rt_50b5949f870f63c85bd3fae4d7bd88ba1c3df4c58b797d6480041809bcf07143.so";

    public static void select(final Context context, final File wineLibraryDir,
                              final String driverFingerprint, final String wrapperFingerprint) throws IOException {
        if (!wineLibraryDir.isDirectory()) {
            throw new IOException("Graphics library directory is missing");
        }

        final String target;
        // Only this exact pair selects the packaged library; any other pair, including null
        // fingerprints, falls back to the original, which must already exist.
        if ("virgl".equals(driverFingerprint)
                && "23.1.9".equals(wrapperFingerprint)) {
            installVirglLibrary(context, wineLibraryDir);
            target = VIRGL_LIBRARY;
        } else {
            final File original = new File(wineLibraryDir, ORIGINAL_LIBRARY);
            if (!original.isFile()) {
                throw new IOException("Original GL dispatch library is missing");
            }
            target = ORIGINAL_LIBRARY;
        }
        // The link target is a bare file name, so it resolves relative to wineLibraryDir rather
        // than to an absolute path.
        replaceLink(wineLibraryDir, target);
    }

    private static void installVirglLibrary(final Context context, final File wineLibraryDir) throws IOException {
        String reference;
        try (InputStream input = context.getAssets().open(VIRGL_REFERENCE_ASSET)) {
            // The reference must fit in 160 bytes and arrive in one read; an empty read or any
            // byte left after it rejects the asset.
            final byte[] bytes = new byte[160];
            final int read = input.read(bytes);
            if (read <= 0 || input.read() != -1) {
                throw new IOException("Invalid GL dispatch reference");
            }
            // Trimming drops surrounding whitespace such as a trailing newline before the exact
            // comparison.
            reference = new String(bytes, 0, read, StandardCharsets.US_ASCII).trim();
        }
        if (!VIRGL_REFERENCE.equals(reference)) {
            throw new IOException("Invalid GL dispatch reference");
        }

        final File libraryDir = new File(context.getApplicationInfo().nativeLibraryDir);
        final File temporary = File.createTempFile(".wrathrt-glapi-", ".tmp", wineLibraryDir);
        // After a successful rename the temporary path no longer exists, so the delete in finally
        // only cleans up after a failure.
        try {
            NativeRuntime.link(libraryDir, reference, temporary);
            final File output = new File(wineLibraryDir, VIRGL_LIBRARY);
            Os.rename(temporary.getAbsolutePath(), output.getAbsolutePath());
        } catch (ErrnoException error) {
            throw new IOException("Unable to select packaged GL dispatch library", error);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }
    }

    private static void replaceLink(final File wineLibraryDir, final String target) throws IOException {
        final File temporary = File.createTempFile(".wrathrt-glapi-link-", ".tmp", wineLibraryDir);
        try {
            // createTempFile only reserves a unique name; it is removed because symlink fails when
            // the path already exists.
            if (!temporary.delete()) throw new IOException("Unable to prepare GL dispatch link");
            Os.symlink(target, temporary.getAbsolutePath());
            final File output = new File(wineLibraryDir, "libglapi.so.0");
            // Renaming within the same directory replaces any existing libglapi.so.0 without a
            // moment where the name is missing.
            Os.rename(temporary.getAbsolutePath(), output.getAbsolutePath());
        } catch (ErrnoException error) {
            throw new IOException("Unable to select GL dispatch library", error);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }
    }
}
