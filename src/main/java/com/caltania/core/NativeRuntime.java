/*
 * Keeps the runtime's symlinks pointing at page-size-verified native libraries in the app's native
 * library directory. verifyPages checks a file with NativePageLayout and caches each success per
 * canonical path. link creates a symlink after validating the hashed library name and its target.
 * refresh and refreshForever walk runtime trees, or an index of paths, to repoint or re-verify
 * every link whose target carries such a name. refresh reports failure by returning false, while
 * refreshForever lets IOException escape.
 */
package com.caltania.core;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.caltania.wowmobile.WrathRTRuntimeTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class NativeRuntime {
    /**
     * Maps a canonical path to a signature built from page size, file length and modification
     * time. Only the synchronized verifyPages touches it.
     */
    private static final Map<String, String> verifiedLayouts = new HashMap<>();

    public static long pageSize() {
        // An unsupported kernel page size is an IllegalStateException here and becomes an
        // IOException in verifyPages.
        long page_size = Os.sysconf(OsConstants._SC_PAGESIZE);
        if (!NativePageLayout.supported(page_size))
            throw new IllegalStateException(
                    "This Android memory page size is not supported by the packaged runtime.");
        return page_size;
    }

    public static synchronized void verifyPages(File file) throws IOException {
        long page_size;
        try { page_size = pageSize(); } catch (IllegalStateException error) {
            throw new IOException(error.getMessage(), error);
        }
        File canonical = file.getCanonicalFile();
        String path = canonical.getPath();
        // A changed page size, length or modification time gives a different signature and forces
        // a new check. The entry is written only after verification succeeds, so a failing file is
        // checked again on every call.
        String signature = page_size + ":" + canonical.length()
                + ":" + canonical.lastModified();
        if (signature.equals(verifiedLayouts.get(path))) return;
        NativePageLayout.verifyPackaged(canonical, page_size);
        verifiedLayouts.put(path, signature);
    }

    static void link(File native_dir, String source, File link) throws IOException {
        // Drops the first 15 characters, the "wrathrt-native:" prefix that refreshReference adds,
        // leaving the bare name, which must carry a 64-digit lowercase hex hash.
        String name = source.substring(15); 
        if (!name.matches("libwrathrt_rt_[0-9a-f]{64}\\.so"))
            throw new IOException("Invalid packaged runtime reference.");
        File target = new File(native_dir, name);
        // The target is checked and verified before the old link is touched, so a missing or
        // incompatible library leaves the existing link in place.
        if (!target.isFile()) throw new IOException("The packaged runtime is incomplete.");
        verifyPages(target);
        try {
            // Creating a symlink fails if the path already exists, so the old entry is removed
            // first; an ErrnoException is rethrown as IOException.
            Files.deleteIfExists(link.toPath());
            Os.symlink(target.getAbsolutePath(), link.getAbsolutePath());
        } catch (ErrnoException error) {
            throw new IOException("Cannot prepare runtime link.", error);
        }
    }

    public static boolean refresh(Context context, File root) {
        try {
            // Unlike the retired-tools step below, a failure here ends the refresh with false.
            WrathRTRuntimeTools.pruneLegacyFexService(root);
        } catch (IOException error) {
            return false;
        }
        // Pruning retired tools is best effort; I/O failures here do not abort the refresh.
        try (InputStream retired = context.getAssets()
                .open("wrathrt/runtime-retired-tools.tsv")) {
            WrathRTRuntimeTools.prune(root, retired);
        } catch (IOException ignored) {}

        try {
            File native_dir = new File(context.getApplicationInfo().nativeLibraryDir);
            File box64 = new File(root, "usr/local/bin/box64");
            // If the link names a hashed library that is absent from the native directory, the
            // bundled archive is extracted into root again, and a failed extraction makes refresh
            // return false. Links whose names don't match the pattern are left alone.
            if (Files.isSymbolicLink(box64.toPath())) {
                String name = new File(Files.readSymbolicLink(
                        box64.toPath()).toString()).getName();
                if (name.matches("libwrathrt_rt_[0-9a-f]{64}\\.so")
                        && !new File(native_dir, name).isFile()
                        && !TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context,
                                "box64/box64-0.4.5-d96343f-imito4.tzst", root))
                    return false;
            }
            File vortek = new File(root, "usr/lib/libvulkan_vortek.so");
            if (Files.isSymbolicLink(vortek.toPath())) {
                String name = new File(Files.readSymbolicLink(
                        vortek.toPath()).toString()).getName();
                if (name.matches("libwrathrt_rt_[0-9a-f]{64}\\.so")
                        && !new File(native_dir, name).isFile()
                        && !TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context,
                                "graphics_driver/vortek-2.1-wrathrt9.tzst", root))
                    return false;
            }
            // Any IOException from a relink or page check inside these trees aborts the walk and
            // is reported as false.
            for (String directory : new String[] {"usr", "opt", "share/imito"})
                refreshDirectory(new File(root, directory), native_dir);
            // The prefix tree is walked only for a root named runtime-fex9.
            if (root.getName().equals("runtime-fex9"))
                refreshDirectory(new File(root, "home/xuser/.wine"), native_dir);
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    private static void refreshDirectory(File directory, File nativeDir) throws IOException {
        // listFiles returns null for a missing path or a non-directory, so absent trees are
        // skipped.
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            // The symlink test comes first because isDirectory follows links, so a link to a
            // directory is handled as a reference and not descended into.
            if (Files.isSymbolicLink(child.toPath())) refreshReference(child, nativeDir);
            else if (child.isDirectory()) refreshDirectory(child, nativeDir);
        }
    }

    private static void refreshReference(File link, File nativeDir) throws IOException {
        String source = Files.readSymbolicLink(link.toPath()).toString();
        String name = new File(source).getName();
        if (!name.matches("libwrathrt_rt_[0-9a-f]{64}\\.so")) return;
        // A link whose target is not exactly the absolute nativeDir/name is rebuilt through link,
        // with the prefix link expects. A link already pointing there is only page-checked, and
        // verifyPages reaches the library through the canonical path.
        if (!new File(nativeDir, name).getAbsolutePath().equals(source)) link(nativeDir,
                "wrathrt-native:" + name, link);
        else verifyPages(link);
    }

    public static void refreshForever(Context context) throws IOException {
        File root = new File(context.getFilesDir(), "forever/runtime");
        WrathRTRuntimeTools.pruneForeverGuestTools(root);
        File nativeDir = new File(context.getApplicationInfo().nativeLibraryDir);
        WrathRTRuntimeTools.upgradeForeverPatchLibrary(root, nativeDir);
        // Unlike refresh, only paths listed in the bundled index are examined. Listed paths that
        // are not symlinks are skipped, and any index or link error propagates to the caller.
        try (InputStream index = context.getAssets().open("wrathrt/forever/native-paths.txt")) {
            for (File reference : NativeRuntimeIndex.read(root, index))
                if (Files.isSymbolicLink(reference.toPath()))
                    refreshReference(reference, nativeDir);
        }
    }
}
