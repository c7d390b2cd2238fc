/*
 * Tests that EnvVars parses a space-separated NAME=value string, edits it in place, and prints it
 * back in the stored order, so the printed form parses to itself.
 */
package com.caltania.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class EnvVarsTest {
    @Test
    public void parsesEditsInPlaceAndPrintsTheStoredForm() {
        // The input has two spaces between entries, a value that holds '=' and is split only at
        // its first one, and a token with no '=' that is dropped.
        EnvVars vars = new EnvVars("ZINK_DEBUG=compact mesa_glthread=true  DXVK_CONFIG=a=b WINEESYNC=1 junk");
        assertEquals("a=b", vars.get("DXVK_CONFIG"));
        assertNull(vars.get("junk"));
        vars.put("mesa_glthread", "false").put("HOME", new File("/r/home/xuser")).put("LIMIT", 512);
        vars.remove("WINEESYNC");
        assertFalse(vars.has("WINEESYNC"));
        // An overwritten name keeps its place and new names go to the end. A File and an int print
        // as their text, and single spaces separate the entries.
        assertEquals("ZINK_DEBUG=compact mesa_glthread=false DXVK_CONFIG=a=b HOME=/r/home/xuser LIMIT=512", vars.toString());
        assertEquals(vars.toString(), new EnvVars(vars.toString()).toString());
        ArrayList<String> names = new ArrayList<>();
        for (String name : vars) names.add(name);
        // Iteration yields the names in the same order toString prints them.
        assertEquals(Arrays.asList("ZINK_DEBUG", "mesa_glthread", "DXVK_CONFIG", "HOME", "LIMIT"), names);
    }
}
