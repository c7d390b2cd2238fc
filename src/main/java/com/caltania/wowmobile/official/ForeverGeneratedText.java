/*
 * Replaces a generated text file as a whole: the UTF-8 content goes to a temporary file in the
 * target's folder, which is then moved over the target atomically, so readers see either the old
 * or the new content and every write starts from an empty file.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class ForeverGeneratedText {
    private ForeverGeneratedText() {
    }

    static void write(File target, String content) throws IOException {
        var directory = target.getParentFile();
        // An existing directory is accepted; a failed creation throws.
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create Forever directory.");
        // The temporary file sits in the target's folder so the move stays on one filesystem and
        // can be atomic; readers see either the old or the new content.
        var temporary = File.createTempFile(".imito-", ".tmp", directory);
        try {
            Files.write(temporary.toPath(),
                    content.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary name no longer exists; after a failure the
            // leftover is removed.
            Files.deleteIfExists(temporary.toPath());
        }
    }
}
