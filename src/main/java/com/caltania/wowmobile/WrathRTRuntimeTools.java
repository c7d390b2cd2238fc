/*
 * Maintains a runtime tree by removing or relinking only entries whose origin can be proven. An
 * entry qualifies when it is a symlink whose target file name is `libwrathrt_rt_<digest>.so` for a
 * known digest, or a regular file of at most 1 MiB with a known SHA-256. Every path is resolved
 * under the root's real path, and its parent must already be a real path, so entries under
 * symlinked or missing directories are skipped rather than followed. Fixed tool and library lists
 * go through `pruneManagedTool` and `upgradeManagedLibrary`, while `prune` applies a
 * caller-supplied manifest; anything unrecognised stays in place.
 */
package com.caltania.wowmobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class WrathRTRuntimeTools {
    public static void pruneLegacyFexService(File runtimeRoot) throws IOException {
        // Any runtime directory not named exactly `runtime-fex9` is left untouched.
        if (!"runtime-fex9".equals(runtimeRoot.getName())) return;
        pruneManagedTool(runtimeRoot,
                "opt/proton/lib/wine/i386-windows/svchost.exe",
                "home/xuser/.wine/drive_c/windows/syswow64/svchost.exe",
                "a3c3c5fff93b4c010dc25e24ef3f824026686162bc0e725ff72da66d7a426aef");
    }

    public static void pruneForeverGuestTools(File runtimeRoot) throws IOException {
        // Each call handles one tool independently: its path in the modern runtime, its generated
        // `syswow64` copy, and the digest of the retired library.
        pruneManagedTool(runtimeRoot,
                "opt/proton-10.0-34-arm64ec/lib/wine/i386-windows/cscript.exe",
                "home/xuser/.wine/drive_c/windows/syswow64/cscript.exe",
                "d51aae8a824098bd1ce3e19997253574be36305360487cc839276cb0e9457b1b");
        pruneManagedTool(runtimeRoot,
                "opt/proton-10.0-34-arm64ec/lib/wine/i386-windows/msinfo32.exe",
                "home/xuser/.wine/drive_c/windows/syswow64/msinfo32.exe",
                "737a2c2c50f08c6713033d6a58d2944adee2f494554a74a0b793b5207343db21");
        pruneManagedTool(runtimeRoot,
                "opt/proton-10.0-34-arm64ec/lib/wine/i386-windows/svchost.exe",
                "home/xuser/.wine/drive_c/windows/syswow64/svchost.exe",
                "e3455b1a407e78b2af3fb7df7d27f814d66bfe4240179e2867beb26d6fbdb9a7");
    }

    public static void upgradeForeverPatchLibrary(File runtimeRoot, File nativeLibrary) throws IOException {
        // Each call pairs a legacy digest with its replacement; the listed paths are moved from
        // the legacy library to the replacement.
        upgradeManagedLibrary(runtimeRoot, nativeLibrary,
                "759808bd4f52ef49139cc975de22ae6933ed941e851742856b1f6e1bf5123455",
                "8f5746010c93ea17a4ad823f3fa00279794996fa4d61cfd9f2464fcd840d04ff",
                new String[] {
                        "opt/proton-10.0-34-arm64ec/lib/wine/i386-windows/mspatcha.dll",
                        "home/xuser/.wine/drive_c/windows/syswow64/mspatcha.dll"
                });
        upgradeManagedLibrary(runtimeRoot, nativeLibrary,
                "96d87fb1955e65368ddeb03adaafee0f8c8689b7d0787059972e5e541d74418d",
                "968193369e4aa6b2f0b5fced8bbabeb7138780d33cfeea7e94f28c88b32797bd",
                new String[] {
                        "home/xuser/.wine/drive_c/Program Files (x86)/Common Files/System/OLE DB/msdasql.dll"
                });
    }

    private static void upgradeManagedLibrary(File runtimeRoot, File nativeLibrary,
                                              String legacyDigest, String replacementDigest,
                                              String[] generatedPaths) throws IOException {
        // `toRealPath` throws if the root is missing, which aborts the whole upgrade.
        Path root = runtimeRoot.toPath().toRealPath();
        // The replacement must be present in the native library directory under its digest name;
        // if it is missing, the method throws before any path is changed.
        File libraryFile = new File(nativeLibrary, "libwrathrt_rt_" + replacementDigest + ".so");
        if (!libraryFile.isFile()) throw new IOException("Missing packaged patch library");
        for (String relativePath : generatedPaths) {
            Path path = root.resolve(relativePath);
            // A missing or symlinked parent skips the entry, so nothing is written through a
            // redirected directory.
            if (!Files.isDirectory(path.getParent())
                    || !path.getParent().toRealPath().equals(path.getParent()))
                continue;
            // A missing path counts as managed, so the link is created fresh.
            boolean managed = !Files.exists(path, LinkOption.NOFOLLOW_LINKS);
            if (Files.isSymbolicLink(path)) {
                // Only the target's final file name is compared, so a link into any directory
                // holding the legacy library name qualifies.
                String target = Files.readSymbolicLink(path).getFileName().toString();
                managed = target.equals("libwrathrt_rt_" + legacyDigest + ".so")
                        || target.equals("libwrathrt_rt_" + legacyDigest + ".so");
            } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    && Files.size(path) <= 1024L * 1024L) {
                try {
                    MessageDigest hash = MessageDigest.getInstance("SHA-256");
                    byte[] bytes = Files.readAllBytes(path);
                    StringBuilder value = new StringBuilder();
                    for (byte oneByte : hash.digest(bytes)) {
                        // `& 0xff` prevents negative bytes, so each byte becomes two lower-case
                        // hex digits, 64 in all.
                        value.append(String.format(Locale.ROOT, "%02x", oneByte & 0xff));
                    }
                    managed = legacyDigest.equals(value.toString());
                } catch (NoSuchAlgorithmException error) {
                    throw new IOException(error);
                }
            }
            if (!managed) continue;
            // The temporary file is created in the same directory so the move can be atomic. It
            // only reserves a unique name; it is then deleted and replaced by a symlink to the
            // library's absolute path.
            Path temporary = Files.createTempFile(path.getParent(), ".imito-patch-", ".link");
            try {
                Files.delete(temporary);
                Files.createSymbolicLink(temporary, libraryFile.toPath().toAbsolutePath());
                // Replaces the old entry in one step; if the filesystem cannot move atomically,
                // this throws and the entry stays unchanged.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // Removes the leftover link when the move failed; after a successful move this
                // does nothing.
                Files.deleteIfExists(temporary);
            }
        }
    }

    private static void pruneManagedTool(File runtimeRoot, String modernPath, String generatedPath,
                                         String digest) throws IOException {
        Path root = runtimeRoot.toPath().toRealPath();
        Path modern = root.resolve(modernPath);
        Path generated = root.resolve(generatedPath);
        // Computed once before the loop because the generated path's decision can depend on it.
        boolean modernManaged = Files.isDirectory(modern.getParent())
                && modern.getParent().toRealPath().equals(modern.getParent())
                && isRetiredLink(modern, digest);
        // Only symlinks are considered, so deletion removes a link and never a real file or its
        // target.
        for (Path path : new Path[] { generated, modern }) {
            if (!Files.isDirectory(path.getParent())
                    || !path.getParent().toRealPath().equals(path.getParent())
                    || !Files.isSymbolicLink(path)) continue;
            Path target = Files.readSymbolicLink(path);
            // A generated link also qualifies when its target, resolved against its parent
            // directory, canonicalizes to the modern path and the modern link is itself managed.
            boolean managed = path.equals(modern) ? modernManaged : isRetiredLink(path, digest);
            if (path.equals(generated)) {
                managed |= modernManaged
                        && path.getParent().resolve(target).normalize().toFile()
                        .getCanonicalFile().toPath().equals(modern.toFile()
                                .getCanonicalFile().toPath());
            }
            if (managed) Files.deleteIfExists(path);
        }
    }

    private static boolean isRetiredLink(Path path, String digest) throws IOException {
        // Requires a symlink whose target file name is the library named by `digest`.
        if (!Files.isSymbolicLink(path)) return false;
        Path target = Files.readSymbolicLink(path).getFileName();
        if (target == null || !(target.toString().equals("libwrathrt_rt_" + digest + ".so")
                || target.toString().equals("libwrathrt_rt_" + digest + ".so"))) return false;
        // `notExists` follows the link, so a dangling link to the retired library name counts as
        // retired.
        if (Files.notExists(path)) return true;
        // Otherwise the followed target must be a regular file of at most 1 MiB, and it is hashed
        // while streaming.
        if (!Files.isRegularFile(path) || Files.size(path) > 1024L * 1024L) return false;
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            int total = 0;
            try (InputStream input = Files.newInputStream(path)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // The running total is checked too, so a file that grows past 1 MiB after the
                    // size check is still rejected.
                    if (total > 1024 * 1024) return false;
                    hash.update(buffer, 0, read);
                }
            }
            StringBuilder value = new StringBuilder();
            for (byte oneByte : hash.digest())
                value.append(String.format(Locale.ROOT, "%02x", oneByte & 0xff));
            return digest.contentEquals(value);
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Each manifest line is `path<TAB>policy`; the method returns how many entries were actually
     * deleted.
     */
    public static int prune(File root, InputStream manifest) throws IOException {
        Path canonicalRoot = root.toPath().toRealPath();
        int removed = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(manifest, StandardCharsets.US_ASCII))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // A limit of -1 keeps empty fields, so `x<TAB>` yields two parts. A malformed line
                // throws, even after earlier lines have already deleted files.
                String[] parts = line.split("\t", -1);
                // The name pattern has no slash, so every entry sits directly in `opt/wine/bin`.
                if (parts.length != 2 || !parts[0].matches("opt/wine/bin/[a-z+_.]+"))
                    throw new IOException("Invalid runtime cleanup policy");
                Path path = canonicalRoot.resolve(parts[0]);
                if (!Files.isDirectory(path.getParent())
                        || !path.getParent().toRealPath().equals(path.getParent())) continue;
                boolean matches = true;
                // The policy `link:TARGET` needs the exact symlink text. A 64-hex policy needs a
                // matching hash of a regular file of at most 1 MiB, and any other policy never
                // matches.
                if (parts[1].startsWith("link:")) {
                    matches = Files.isSymbolicLink(path) && Files.readSymbolicLink(path)
                            .toString().equals(parts[1].substring("link:".length()));
                } else if (parts[1].matches("[0-9a-f]{64}")
                        && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && Files.size(path) <= 1024L * 1024L) {
                    try {
                        MessageDigest hash = MessageDigest.getInstance("SHA-256");
                        hash.update(Files.readAllBytes(path));
                        StringBuilder value = new StringBuilder();
                        for (byte oneByte : hash.digest())
                            value.append(String.format(Locale.ROOT, "%02x", oneByte & 0xff));
                        matches = parts[1].equals(value.toString());
                    } catch (NoSuchAlgorithmException error) {
                        throw new IOException(error);
                    }
                } else {
                    matches = false;
                }
                // A line counts only when a file was actually removed.
                if (matches && Files.deleteIfExists(path)) ++removed;
            }
        }
        return removed;
    }
}
