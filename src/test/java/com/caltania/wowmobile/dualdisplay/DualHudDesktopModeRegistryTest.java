/*
 * Checks DualHudDesktopMode's edits of a Wine user.reg. The first test sets, changes and removes
 * the Default desktop size inside an existing Explorer\Desktops section of a CRLF file and expects
 * every other byte to stay the same. The second checks that a missing section is appended at the
 * end of an LF file.
 */
package com.caltania.wowmobile.dualdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The desktop resolution goes through WineRegistryEditor, which must leave every other line as it was. */
public class DualHudDesktopModeRegistryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * CRLF registry with a Desktops section holding only Other, plus a hex value continued over
     * two lines, so line endings, neighbouring values and continuations all have to come through
     * the edit.
     */
    private static final String ORIGINAL = "WINE REGISTRY Version 2\r\n"
            + ";; All keys relative to \\\\User\\\\S-1-5-21-0-0-0-1000\r\n\r\n#arch=win64\r\n\r\n"
            + "[Software\\\\Wine\\\\DllOverrides] 1700000000\r\n#time=1d9c1f2a3b4c5d6\r\n"
            + "\"d3d9\"=\"native,builtin\"\r\n\r\n"
            + "[Software\\\\Wine\\\\Explorer\\\\Desktops] 1700000000\r\n#time=1d9c1f2a3b4c5d6\r\n"
            + "\"Other\"=\"800x600\"\r\n\r\n"
            + "[Software\\\\Wine\\\\X11 Driver] 1700000000\r\n\"Bin\"=hex:01,02,\\\r\n  03\r\n";

    @Test
    public void setsAndRestoresOnlyTheDefaultValue() throws Exception {
        File registry = folder.newFile("user.reg");
        Files.write(registry.toPath(), ORIGINAL.getBytes(StandardCharsets.UTF_8));
        DualHudDesktopMode mode = new DualHudDesktopMode(folder.getRoot());

        // The new value goes right after Other, in the same section and with the file's CRLF
        // ending.
        assertTrue(mode.injectResolution("1920x1080"));
        String edited = new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8);
        assertEquals(ORIGINAL.replace("\"Other\"=\"800x600\"\r\n",
                "\"Other\"=\"800x600\"\r\n\"Default\"=\"1920x1080\"\r\n"), edited);

        assertTrue(mode.injectResolution("1280x720"));
        assertTrue(new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8)
                .contains("\"Default\"=\"1280x720\"\r\n"));

        // null restores the state before the first injection: the value is removed again.
        assertEquals(false, mode.injectResolution(null));
        // null returns false and brings back the exact original text; the folder then holds only
        // user.reg, so no extra file is left behind.
        assertEquals(ORIGINAL, new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, folder.getRoot().list().length);
    }

    @Test
    public void addsAMissingSectionAtTheEnd() throws Exception {
        String original = "WINE REGISTRY Version 2\n\n[Software\\\\Wine] 1\n\"A\"=\"b\"\n";
        File registry = folder.newFile("user.reg");
        Files.write(registry.toPath(), original.getBytes(StandardCharsets.UTF_8));
        assertTrue(new DualHudDesktopMode(folder.getRoot()).injectResolution("1024x768"));
        String edited = new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8);
        // The header is matched only up to the space after its bracket, so the rest of that line
        // is not checked.
        assertTrue(edited.startsWith(original + "\n[Software\\\\Wine\\\\Explorer\\\\Desktops] "));
        assertTrue(edited.endsWith("\n\"Default\"=\"1024x768\"\n"));
    }
}
