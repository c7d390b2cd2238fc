/*
 * Rewrites the prefix's system.ini so the five listed drivers32 entries are commented out with a
 * marker prefix, or have that marker removed. prepare and restore share one path through apply,
 * which reads, transforms and replaces the file only when the text changes; both are synchronized
 * on the instance, so its two calls never overlap.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Comments out the stock ACM codec drivers in the prefix's system.ini and restores them afterwards.
 */
public final class ForeverLauncherCodecs {
    /**
     * Matched against the trimmed, lower-cased line, so spaces around "=" prevent a match.
     */
    private static final Set<String> STOCK=new HashSet<>(Arrays.asList(new String[]{
            "msacm.imaadpcm=imaadp32.acm","msacm.msadpcm=msadp32.acm","msacm.msg711=msg711.acm",
            "msacm.l3acm=l3codeca.acm","msacm.msgsm610=msgsm32.acm"
    }));
    private final File ini;

    public ForeverLauncherCodecs(File root) { ini=new File(root,"drive_c/windows/system.ini"); }
    public synchronized void prepare() throws IOException { apply(true); }
    public synchronized void restore() throws IOException { apply(false); }

    private void apply(boolean disable) throws IOException {
        if(!ini.isFile()) return;
        // ISO-8859-1 maps each byte to one char and back, so bytes outside the driver lines are
        // written unchanged.
        Charset charset=StandardCharsets.ISO_8859_1; String original=new String(Files.readAllBytes(ini.toPath()),charset);
        String updated=transform(original,disable);
        if(updated.equals(original)) return;
        File pending=new File(ini.getParentFile(),"system.ini.imito-pending");
        // The new text goes to a sibling file and is moved over system.ini; the finally removes
        // that file if the move fails.
        try { Files.write(pending.toPath(),updated.getBytes(charset));
            try { Files.move(pending.toPath(),ini.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
            catch(AtomicMoveNotSupportedException unsupported) { Files.move(pending.toPath(),ini.toPath(),StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(pending.toPath()); }
    }

    static String transform(String text,boolean disable) {
        StringBuilder out=new StringBuilder(text.length()+128); String section="";
        // The lookbehind split keeps each line's own terminator, so appending the pieces rebuilds
        // the text exactly.
        for(String line:text.split("(?<=\\n)",-1)) {
            String trimmed=line.trim(); if(trimmed.startsWith("[")&&trimmed.indexOf(']')>0) section=trimmed.substring(1,trimmed.indexOf(']')).trim().toLowerCase(Locale.ROOT);
            if(section.equals("drivers32")) {
                String normalized=trimmed.toLowerCase(Locale.ROOT);
                // Repeating disable leaves marked lines alone, because ";imito-launcher-codec
                // msacm.l3acm=l3codeca.acm" is not in STOCK.
                if(disable&&STOCK.contains(normalized)) line=";imito-launcher-codec "+line;
                else if(!disable&&line.startsWith(";imito-launcher-codec ")&&STOCK.contains(line.substring(22).trim().toLowerCase(Locale.ROOT))) line=line.substring(22);
            }
            out.append(line);
        }
        return out.toString();
    }
}
