/*
 * Replaces a generated text file as a whole (Display.lua, EcoSession.lua): the same atomic write
 * as ForeverRuntime.atomicText, which holds the code, so readers see either the old or the new
 * content and every write starts from an empty file.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;

final class ForeverGeneratedText {
    private ForeverGeneratedText() {
    }

    static void write(File target, String content) throws IOException {
        ForeverRuntime.atomicText(target, content);
    }
}
