/*
 * Lowers render scale and frame-rate settings in the prefix's WTF/Config.wtf and records each
 * change in a journal file beside it, so restore can put back the values that are still as
 * applied. apply always runs restore first, so changes never stack on earlier ones. Setting lookup
 * and editing go through ForeverGameSettings.setting and set. The journal is written before the
 * config, so there is always a record of any config change. Both files are replaced by writing a
 * temporary file and moving it over them.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ForeverEcoSettings {
    private static final String[] KEYS = {
            "RenderScale", "maxFPSBk", "useMaxFPSBk", "maxFPS", "useMaxFPS"
    };
    private final File config;
    private final File journal;

    /**
     * Throws if either canonical file falls outside the canonical prefix, for example when WTF is
     * a link that resolves somewhere else.
     */
    ForeverEcoSettings(File prefix) throws java.io.IOException {
        prefix = prefix.getCanonicalFile();
        config = new File(prefix, "WTF/Config.wtf").getCanonicalFile();
        journal = new File(prefix, "WTF/.imito-eco-settings.json").getCanonicalFile();
        if (!config.toPath().startsWith(prefix.toPath())
                || !journal.toPath().startsWith(prefix.toPath())) {
            throw new java.io.IOException("Unsafe Forever Eco settings path.");
        }
    }

    /**
     * Returns false when nothing needed changing. Otherwise it returns whether the frame-cap keys
     * were included.
     */
    boolean apply(double scale, int frameLimit, boolean hardline) throws java.io.IOException {
        if (frameLimit != 30 && frameLimit != 40 && frameLimit != 50 && frameLimit != 60) {
            throw new IllegalArgumentException("Unsupported Eco frame limit.");
        }
        restore();
        String text = read(config, 1024 * 1024);
        String oldCap = ForeverGameSettings.setting(text, "maxFPS");
        String oldEnabled = ForeverGameSettings.setting(text, "useMaxFPS");
        // The frame cap is touched only when hardline is set, the existing maxFPS is absent or
        // numeric, and useMaxFPS is absent, 0 or 1.
        boolean cap = hardline
                && (oldCap == null || oldCap.matches("[0-9]{1,5}(?:\\.[0-9]{1,6})?"))
                && (oldEnabled == null || oldEnabled.equals("0") || oldEnabled.equals("1"));
        // An enabled cap that is already lower is kept. For example, an existing 45 with a
        // requested 60 gives 45, and 25.5 with 30 gives 25.
        if (cap && "1".equals(oldEnabled) && oldCap != null && Double.parseDouble(oldCap) > 0) {
            frameLimit = Math.max(1, (int) Math.min(frameLimit, Double.parseDouble(oldCap)));
        }
        // Journal of original and applied values so restore() can undo the changes.
        JSONObject values = new JSONObject();
        try {
            String updated = text;
            for (String key : KEYS) {
                if (!cap && (key.equals("maxFPS") || key.equals("useMaxFPS"))) continue;
                String old = ForeverGameSettings.setting(text, key);
                // A non-numeric existing value is left untouched and not journaled.
                if (old != null && !old.matches("[0-9]{1,5}(?:\\.[0-9]{1,6})?")) continue;
                double current = old == null ? 0 : Double.parseDouble(old);
                // For example, a RenderScale of 0.8 with scale 0.6 gives "0.6". A maxFPSBk of 12
                // gives "8", and a missing or zero one also gives 8.
                String target = key.equals("RenderScale") ? Double.toString(current > 0 ? Math.min(current, scale) : scale)
                        : key.equals("maxFPSBk") ? Integer.toString(current > 0 ? Math.max(1, (int) Math.min(current, 8)) : 8)
                        : key.equals("maxFPS") ? Integer.toString(frameLimit) : "1";
                // Cap keys are journaled even when unchanged, so restore can compare them and
                // notice later user edits.
                if (same(old, target) && !key.equals("maxFPS") && !key.equals("useMaxFPS")) continue;
                values.put(key, new JSONObject().put("before", old == null ? JSONObject.NULL : old)
                        .put("applied", target));
                updated = ForeverGameSettings.set(updated, key, target);
            }
            if (values.length() == 0) return false;
            write(journal, values.toString());
            write(config, updated);
            return cap;
        } catch (JSONException error) {
            throw new java.io.IOException("Cannot prepare Eco settings.", error);
        }
    }

    /**
     * Throws and keeps the journal if a recorded value fails validation, which also makes apply
     * fail until the journal is dealt with.
     */
    void restore() throws java.io.IOException {
        if (!journal.isFile()) return;
        try {
            JSONObject values = new JSONObject(read(journal, 4 * 1024));
            String text = read(config, 1024 * 1024);
            boolean userChanged = false;
            // If the user changed either cap key after apply, both cap keys are left as they are.
            for (String key : new String[]{"maxFPS", "useMaxFPS"}) {
                JSONObject entry = values.optJSONObject(key);
                if (entry != null && !same(ForeverGameSettings.setting(text, key), entry.optString("applied", ""))) {
                    userChanged = true;
                }
            }
            String restored = text;
            for (String key : KEYS) {
                JSONObject entry = values.optJSONObject(key);
                if (entry == null) continue;
                String applied = entry.optString("applied", "");
                String before = entry.isNull("before") ? null : entry.optString("before", "");
                if (!applied.matches("[0-9]{1,5}(?:\\.[0-9]{1,6})?")
                        || before != null && !before.matches("[0-9]{1,5}(?:\\.[0-9]{1,6})?")) {
                    throw new java.io.IOException("Invalid Eco recovery value.");
                }
                boolean cap = key.equals("maxFPS") || key.equals("useMaxFPS");
                if (cap && userChanged) continue;
                // Only a key that still holds its applied value is reverted; any other key is
                // treated as user-edited and left alone.
                if (same(ForeverGameSettings.setting(text, key), applied)) {
                    restored = ForeverGameSettings.set(restored, key, before);
                }
            }
            if (!restored.equals(text)) write(config, restored);
            // The journal is removed even when nothing was reverted, which ends the record.
            java.nio.file.Files.delete(journal.toPath());
        } catch (JSONException error) {
            throw new java.io.IOException("Invalid Eco recovery record.", error);
        }
    }

    /**
     * Compares numerically, so "1.0" equals "1"; null equals only null; non-numbers fall back to
     * exact text.
     */
    private static boolean same(String left, String right) {
        if (left == null || right == null) return left == right;
        try {
            return Double.parseDouble(left) == Double.parseDouble(right);
        } catch (NumberFormatException ignored) {
            return left.equals(right);
        }
    }

    /**
     * A missing file reads as an empty string. A non-regular file, a linked file, or one over the
     * limit throws.
     */
    private static String read(File file, int limit) throws java.io.IOException {
        if (!file.exists()) return "";
        if (!file.isFile() || file.length() > limit || java.nio.file.Files.isSymbolicLink(file.toPath())) {
            throw new java.io.IOException("Invalid Eco settings file.");
        }
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws java.io.IOException {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new java.io.IOException("Cannot prepare Eco settings.");
        }
        // The temporary file is created in the target's own directory, so the move stays within
        // one file system. The finally block removes the temporary file if the write or move
        // failed.
        File temporary = File.createTempFile(".imito-eco-", ".tmp", directory);
        try {
            java.nio.file.Files.write(temporary.toPath(), text.getBytes(StandardCharsets.UTF_8));
            java.nio.file.Files.move(temporary.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            java.nio.file.Files.deleteIfExists(temporary.toPath());
        }
    }
}
