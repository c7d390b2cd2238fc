/*
 * Tests WineRegistryEditor on a Wine registry file. Lookups ignore the case of the key path and
 * value name, and unescape string values. Type mismatches and missing keys or values give null. A
 * set that changes nothing leaves the file untouched, and real changes are written back on close
 * with the rest of the text kept as it was.
 */
package com.caltania.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WineRegistryEditorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEscapedValuesCaseInsensitivelyAndWritesOnlyOnChange() throws Exception {
        File file = folder.newFile("system.reg");
        // In the file, the key's backslashes are doubled, and the string value escapes both
        // backslash and quote. The Java literal adds one more escaping layer on top.
        String text = "WINE REGISTRY Version 2\n\n[Software\\\\Microsoft\\\\Windows NT\\\\CurrentVersion\\\\Fonts] 1\n"
                + "\"Path\"=\"C:\\\\a \\\"b\\\"\"\n\"Size\"=dword:00000010\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A known modification time of 1000 ms shows whether the file was rewritten.
        file.setLastModified(1000);
        try (WineRegistryEditor editor = new WineRegistryEditor(file)) {
            String key = "software\\microsoft\\windows nt\\currentversion\\fonts";
            assertEquals("C:\\a \"b\"", editor.getStringValue(key, "path"));
            // Size is a dword, so asking for it as a string gives null.
            assertNull(editor.getStringValue(key, "Size"));
            assertNull(editor.getStringValue(key, "Missing"));
            assertNull(editor.getStringValue("Software\\Other", "Path"));
            // This sets the value it already holds, so closing must not write the file.
            editor.setStringValue(key, "Path", "C:\\a \"b\"");
        }
        assertEquals(1000, file.lastModified());

        try (WineRegistryEditor editor = new WineRegistryEditor(file)) {
            editor.setStringValue("Software\\Microsoft\\Windows NT\\CurrentVersion\\Fonts", "Path", "D:\\x");
            editor.removeValue("Software\\Microsoft\\Windows NT\\CurrentVersion\\Fonts", "Size");
        }
        // Expected text: the header, the blank line and the key line with its trailing number
        // stay. The Path line takes the new escaped value, and the Size line is gone.
        assertEquals(text.replace("\"Path\"=\"C:\\\\a \\\"b\\\"\"\n\"Size\"=dword:00000010\n", "\"Path\"=\"D:\\\\x\"\n"),
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
