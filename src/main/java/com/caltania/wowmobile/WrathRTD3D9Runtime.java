/*
 * Switches the prefix's D3D9 implementation between Wine's builtin one and a bundled archive of a
 * listed version. The choice is recorded in the container's dxwrapper extra, so a repeated call
 * with the same choice does nothing. It first restores Wine's own copies of every graphics module,
 * then unpacks the archive over the Windows directory and sets the DLL overrides in user.reg.
 */
package com.caltania.wowmobile;

import android.content.Context;

import com.caltania.container.Container;
import com.caltania.core.FileUtils;
import com.caltania.core.TarCompressorUtils;
import com.caltania.core.WineRegistryEditor;
import com.caltania.xenvironment.RootFS;

import java.io.File;

/** Installs the bundled or builtin D3D9 runtime into the guest prefix. */
public final class WrathRTD3D9Runtime {
    private static final String[] RETIRED = {"d3d8", "d3d10", "d3d10_1", "d3d10core",
            "d3d11", "d3d12", "d3d12core", "dxgi", "ddraw"};

    public static boolean prepare(Context context, RootFS rootFS, Container container,
                                  String version) {
        if (version != null && !"1.10.3".equals(version) && !"2.4.1".equals(version))
            throw new IllegalArgumentException("Unsupported bundled D3D9 version");
        String desired = "imito-d3d9-v1:" + (version == null ? "wine-10.10" : version);
        // Returns false when the recorded choice already matches; true means the files and
        // registry were rewritten.
        if (desired.equals(container.getExtra("dxwrapper"))) return false;
        // The old marker is cleared and saved before any file changes, so a run that fails
        // part-way is not taken as done next time.
        container.putExtra("dxwrapper", null);
        container.saveData();
        File mutableRoot = rootFS.getRootDir();
        File wineDir = new File(mutableRoot, rootFS.getWinePath());
        File windows = new File(mutableRoot, "/home/xuser/.wine/drive_c/windows");
        // Retired modules are optional: each is replaced by Wine's copy when one exists and
        // removed otherwise.
        for (String dll : RETIRED) restore(wineDir, windows, dll + ".dll", false);
        restore(wineDir, windows, "wined3d.dll", true);
        restore(wineDir, windows, "d3d9.dll", true);
        FileUtils.delete(new File(windows, "syswow64/ddraw_.dll"));
        if (version != null && !TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context,
                "dxwrapper/dxvk-" + version + ".tzst", windows))
            throw new IllegalStateException("Unable to prepare bundled D3D9");
        // Whichever source supplied it last, the 32-bit d3d9.dll must exist at this point.
        if (!new File(windows, "syswow64/d3d9.dll").isFile())
            throw new IllegalStateException("D3D9 module is missing");
        File user = new File(mutableRoot, "/home/xuser/.wine/user.reg");
        try (WineRegistryEditor editor = new WineRegistryEditor(user)) {
            for (String dll : RETIRED) editor.removeValue("Software\\Wine\\DllOverrides", dll);
            editor.setStringValue("Software\\Wine\\DllOverrides", "d3d9",
                    version == null ? "builtin" : "native,builtin");
            editor.setStringValue("Software\\Wine\\DllOverrides", "wined3d", "builtin");
        }
        container.putExtra("dxwrapper", desired);
        return true;
    }

    private static void restore(File wineDir, File windows, String name, boolean required) {
        // Paired by index, Wine's 32-bit builds go to syswow64 and its 64-bit builds go to
        // system32.
        String[] from = {"i386-windows", "x86_64-windows"};
        String[] to = {"syswow64", "system32"};
        for (int i = 0; i < from.length; i++) {
            File source = new File(wineDir, "lib/wine/" + from[i] + "/" + name);
            File destination = new File(windows, to[i] + "/" + name);
            if (source.isFile()) {
                if (!FileUtils.copy(source, destination))
                    throw new IllegalStateException("Unable to restore builtin graphics module");
            } else {
                // A missing required module is an error; for a missing optional one, any stale
                // copy in the prefix is deleted instead.
                if (required) throw new IllegalStateException("Builtin graphics module is missing");
                if (destination.exists() && !destination.delete())
                    throw new IllegalStateException("Unable to remove retired graphics module");
            }
        }
    }
}
