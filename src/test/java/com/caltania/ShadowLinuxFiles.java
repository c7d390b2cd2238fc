package com.caltania;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Robolectric turns the native calls behind android.system.Os into no-ops, so Os.symlink,
 * Os.rename and Os.chmod silently do nothing there; the runtime's native links (NativeRuntime,
 * GraphicsDriverGlapi) and the resolver file (RuntimeDns) need them to act on the file system as
 * on a device. Use with @Config(shadows = ShadowLinuxFiles.class).
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {
    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException error) {
            throw errno("symlink", error);
        }
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw errno("rename", error);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        // OWNER_READ .. OTHERS_EXECUTE are the bits 0400 .. 0001 in this order.
        for (int i = 0; i < bits.length; i++) if ((mode & (0400 >> i)) != 0) permissions.add(bits[i]);
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException error) {
            throw errno("chmod", error);
        }
    }

    private static ErrnoException errno(String call, IOException error) {
        int code = error instanceof FileAlreadyExistsException ? OsConstants.EEXIST
                : error instanceof NoSuchFileException ? OsConstants.ENOENT : OsConstants.EIO;
        return new ErrnoException(call, code);
    }
}
