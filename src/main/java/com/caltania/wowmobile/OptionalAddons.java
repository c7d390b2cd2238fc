/*
 * The optional bundled add-on groups chosen for one client folder. Add-ons whose names start with
 * DBM-, AtlasLoot, XPerl or Titan form the groups "DBM", "AtlasLoot", "XPerl" and "Titan"; every
 * other bundled add-on has no group and is always installed. Groups start deselected: the first
 * prepareDefaults stores that selection and disables the bundled copies of the grouped add-ons;
 * apply stores a new selection and disables the bundles of the groups left out. Selected groups
 * are installed by Provisioner at the next Play. The selection lives in the client folder, in
 * .imito-optional-addons, one group per line.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Per-client selection of optional bundled add-on groups. */
public final class OptionalAddons {
    /** Disables the bundled copy of one add-on; user-changed copies stay as they are. */
    public interface DisableBundle { void disable(String addon) throws IOException; }

    private static final String[] GROUP_PREFIXES = {"DBM-", "AtlasLoot", "XPerl", "Titan"};
    private static final String[] GROUPS = {"DBM", "AtlasLoot", "XPerl", "Titan"};

    private final File file;
    /** Null until a selection is stored for this client. */
    private Set<String> selected;

    public OptionalAddons(File root) {
        file = new File(root, ".imito-optional-addons");
        selected = read(file);
    }

    /** The add-on's group, or null for an add-on that is always installed. */
    public static String group(String addon) {
        for (int i = 0; i < GROUP_PREFIXES.length; ++i)
            if (addon.startsWith(GROUP_PREFIXES[i])) return GROUPS[i];
        return null;
    }

    /** The groups present among these add-ons, in the order they first appear. */
    public static String[] groups(String[] bundled) {
        Set<String> groups = new LinkedHashSet<>();
        for (String addon : bundled) {
            String group = group(addon);
            if (group != null) groups.add(group);
        }
        return groups.toArray(new String[0]);
    }

    /** True for an ungrouped add-on and for a selected group or an add-on of one. */
    public boolean includes(String groupOrAddon) {
        String group = Arrays.asList(GROUPS).contains(groupOrAddon) ? groupOrAddon : group(groupOrAddon);
        return group == null || selected != null && selected.contains(group);
    }

    /** Stores the default selection once and disables the bundles it leaves out. */
    public void prepareDefaults(String[] bundled, DisableBundle disable) throws IOException {
        synchronized (OptionalAddons.class) {
            if (selected != null) return;
            disableExcluded(bundled, new LinkedHashSet<>(), disable);
            write(new LinkedHashSet<>());
        }
    }

    public void apply(String[] bundled, Set<String> chosen, DisableBundle disable) throws IOException {
        Set<String> groups = new LinkedHashSet<>(Arrays.asList(groups(bundled)));
        groups.retainAll(chosen);
        synchronized (OptionalAddons.class) {
            disableExcluded(bundled, groups, disable);
            write(groups);
        }
    }

    private static void disableExcluded(String[] bundled, Set<String> groups, DisableBundle disable)
            throws IOException {
        for (String addon : bundled) {
            String group = group(addon);
            if (group != null && !groups.contains(group)) disable.disable(addon);
        }
    }

    private void write(Set<String> groups) throws IOException {
        File temporary = File.createTempFile(".imito-optional-", ".tmp", file.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(String.join("\n", groups).concat("\n").getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
        selected = groups;
    }

    /** Null when nothing is stored; an unreadable file counts as nothing stored. */
    private static Set<String> read(File file) {
        if (!file.isFile() || file.length() > 4096) return null;
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            Set<String> groups = new LinkedHashSet<>();
            for (String line : lines)
                if (Arrays.asList(GROUPS).contains(line.trim())) groups.add(line.trim());
            return groups;
        } catch (IOException | SecurityException unreadable) {
            return null;
        }
    }
}
