/*
 * Installs a managed game addon into a client directory from a packaged asset set, driven by a
 * files.sha256 index whose entries are all hash-checked before anything is written. install reads
 * the index, verifies each asset, then writes changed files through a temporary file and an atomic
 * move. It records per-file stamps in a properties receipt so later runs can skip files without
 * rehashing them. disableBundledDefault and installOptional switch an addon off and on by renaming
 * its .toc descriptor to and from a .imito-off copy, and touch it only when its hash matches the
 * bundled asset or a receipt entry. Every target path passes through safeFile before it is read or
 * replaced.
 */
package com.caltania.wowmobile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public final class TouchAddonInstaller {
    /**
     * Opens a packaged file by its path relative to the addon folder; matchesBundledDescriptor
     * treats FileNotFoundException as "no bundled copy" rather than an error.
     */
    public interface Assets { InputStream open(String path) throws IOException; }
    /**
     * These three lists, together with WoWImito, ImitoLegacy and ImitoFonts, are the only addon
     * names the constructor accepts; BUNDLED_ADDONS also exempts a ConsolePort folder from
     * disableLegacyConsoleControls.
     */
    public static final String[] TBC_ADDONS={"ConsolePort","Bagnon","Bagnon_Config","OmniCC","OmniCC_Options","NotPlater-2.4.3","MBB","MoveAnything","Titan","TitanAmmo","TitanBag","TitanClock","TitanCoords","TitanGoldTracker","TitanLootType","TitanPerformance","TitanRegen","TitanRepair","TitanXP"};
    public static final String[] VANILLA_ADDONS={"ConsolePort","Bagnon","!OmniCC","MBB","MoveAnything","Titan","TitanAmmo","TitanBag","TitanClock","TitanCoords","TitanMoney","TitanLootType","TitanPerformance","TitanRegen","TitanRepair","TitanVolume2","TitanXP"};
    public static final String[] BUNDLED_ADDONS={"ImitoTouchUI","ConsolePort","ConsolePortBar","ConsolePortAdvanced","ConsolePortHelp","ConsolePortUI_Menu","ConsolePortUI_Loot","AtlasLoot","AtlasLootFu","AtlasLoot_BurningCrusade","AtlasLoot_Crafting","AtlasLoot_OriginalWoW","AtlasLoot_WorldEvents","AtlasLoot_WrathoftheLichKing","Bagnon","Bagnon_Config","DBM-AQ20","DBM-AQ40","DBM-Azeroth","DBM-BWL","DBM-BlackTemple","DBM-ChamberOfAspects","DBM-Coliseum","DBM-Core","DBM-EyeOfEternity","DBM-GUI","DBM-Gruul","DBM-Hyjal","DBM-Icecrown","DBM-Karazhan","DBM-MC","DBM-Magtheridon","DBM-Naxx","DBM-Onyxia","DBM-Outland","DBM-Party-BC","DBM-Party-Classic","DBM-Party-WotLK","DBM-PvP","DBM-Serpentshrine","DBM-SpellTimers","DBM-StatusBarTimers","DBM-Sunwell","DBM-TheEye","DBM-Ulduar","DBM-VPVEM","DBM-VanillaNaxx","DBM-VanillaOnyxia","DBM-VoA","DBM-WorldEvents","DBM-ZG","DBM-ZulAman","GearScoreLite","Immersion","LoseControl","MBB","MoveAnything","NotPlater-3.3.5","OmniCC","OmniCC_Config","Titan","TitanAmmo","TitanBag","TitanClock","TitanCoords","TitanGoldTracker","TitanLootType","TitanPerformance","TitanRegen","TitanRepair","TitanVolume","TitanXP","SexyMap","XPerl","XPerl_ArcaneBar","XPerl_CustomHighlight","XPerl_Options","XPerl_Party","XPerl_PartyPet","XPerl_Player","XPerl_PlayerBuffs","XPerl_PlayerPet","XPerl_RaidAdmin","XPerl_RaidFrames","XPerl_RaidHelper","XPerl_RaidMonitor","XPerl_RaidPets","XPerl_Target","XPerl_TargetTarget","XPerl_Tutorial"};
    /**
     * Matches one index line: 64 lowercase hex digits, two spaces, then a path drawn from a narrow
     * character set, so the path always starts at offset 66.
     */
    private static final Pattern INDEX_LINE=Pattern.compile("[a-f0-9]{64}  [A-Za-z0-9_ !.'/-]+");
    private final String addonName; private final String addonPath; private final File root; private final Assets assets;
    /**
     * One index member: its path relative to the addon folder and its expected lowercase SHA-256
     * hex.
     */
    private static final class Entry { final String path; final String hash; Entry(String p,String h){path=p;hash=h;} }
    /**
     * manifestHash is filled with the SHA-256 of the index bytes, not with the appKey
     * argument passed to install.
     */
    public static final class Result {
        public final String manifestHash; public final int updatedFiles; public final int disabledLegacyAddons;
        private Result(String hash,int updated,int disabled){manifestHash=hash;updatedFiles=updated;disabledLegacyAddons=disabled;}
    }
    public TouchAddonInstaller(File root,Assets assets) throws IOException { this(root,assets,"WoWImito"); }
    /**
     * Rejects any name outside the managed lists before it is used to build addonPath, and
     * canonicalizes root so that the prefix checks in safeClientPath compare against a resolved
     * directory.
     */
    public TouchAddonInstaller(File root,Assets assets,String addonName) throws IOException { if(!"WoWImito".equals(addonName)&&!"ImitoLegacy".equals(addonName)&&!"ImitoFonts".equals(addonName)&&!Arrays.asList(BUNDLED_ADDONS).contains(addonName)&&!Arrays.asList(TBC_ADDONS).contains(addonName)&&!Arrays.asList(VANILLA_ADDONS).contains(addonName))throw new IOException("Unknown managed addon."); this.addonName=addonName; this.addonPath="Interface/AddOns/"+addonName+"/"; this.root=root.getCanonicalFile(); this.assets=assets; if(!this.root.isDirectory())throw new IOException("Client directory is missing."); }
    void disableBundledDefault(File receipts,File fallbackReceipts) throws IOException {
        // Descriptors over 16 MiB (1<<24 bytes) are left untouched, matching the limit hashStream
        // enforces; hasDisabled means an identical .imito-off copy already exists.
        String tocName=addonName+".toc"; File active=safeFile(addonPath+tocName); if(!active.isFile()||active.length()>(1<<24))return; byte[] buffer=new byte[16384]; String activeHash=hashFile(active,buffer); migrateOptionalReceipt(receipts,fallbackReceipts); File disabled=safeFile(addonPath+tocName+".imito-off"); boolean hasDisabled=disabled.isFile()&&disabled.length()==active.length()&&activeHash.equals(hashFile(disabled,buffer));
        // A descriptor that matches neither an existing disabled copy nor the bundled hash is left
        // active. An identical disabled copy lets the active one simply be deleted. A different
        // disabled copy is first moved to a .bak temp file in the same folder, which is kept, so
        // that the following move never overwrites it.
        if(!hasDisabled&&!matchesBundledDescriptor(receipts,tocName,activeHash,buffer))return; if(!disabled.exists())Files.move(active.toPath(),disabled.toPath(),StandardCopyOption.ATOMIC_MOVE); else if(hasDisabled)Files.delete(active.toPath()); else { if(!disabled.isFile())throw new IOException("Invalid location for the disabled addon descriptor."); Path old=Files.createTempFile(active.getParentFile().toPath(),tocName+".imito-off-",".bak"); try { Files.move(disabled.toPath(),old,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); } catch(IOException error){ Files.deleteIfExists(old); throw error; } Files.move(active.toPath(),disabled.toPath(),StandardCopyOption.ATOMIC_MOVE); }
    }
    /**
     * A corrupt receipt is treated as empty. Receipt values have the form hash:size:mtime:fileKey,
     * so the prefix test accepts any descriptor installed earlier by install, and the bundled
     * asset hash is the fallback.
     */
    private boolean matchesBundledDescriptor(File receipts,String tocName,String activeHash,byte[] buffer)throws IOException{ Properties properties=new Properties(); File receipt=receiptFile(receipts); if(receipt!=null&&receipt.isFile())try(InputStream in=new FileInputStream(receipt)){properties.load(in);}catch(IOException|IllegalArgumentException error){properties.clear();} if(properties.getProperty(tocName,"").startsWith(activeHash+":"))return true; try(InputStream in=assets.open(tocName)){ return activeHash.equals(hashStream(in,buffer,null)); } catch(FileNotFoundException missing){return false;} }
    /**
     * When the descriptor is missing, it is restored from .imito-off by copying to a temp file and
     * moving that into place only if the descriptor is still absent. The disabled copy is left in
     * place, and the temp file is always removed. An existing descriptor that no longer matches
     * the bundled or recorded hash stops the install, and only then does install run in
     * optional-migration mode.
     */
    void installOptional(File receipts,File fallbackReceipts,String appKey) throws IOException { String tocName=addonName+".toc"; File active=safeFile(addonPath+tocName); migrateOptionalReceipt(receipts,fallbackReceipts); if(!active.exists()){ File disabled=safeFile(addonPath+tocName+".imito-off"); if(disabled.isFile()&&disabled.length()<=(1<<24)){ Path temporary=Files.createTempFile(active.getParentFile().toPath(),tocName+".imito-restore-",".tmp"); try { Files.copy(disabled.toPath(),temporary,StandardCopyOption.REPLACE_EXISTING); if(!active.exists())Files.move(temporary,active.toPath(),StandardCopyOption.ATOMIC_MOVE); } finally { Files.deleteIfExists(temporary); } } } if(active.isFile()){ byte[] buffer=new byte[16384]; if(active.length()>(1<<24)||!matchesBundledDescriptor(receipts,tocName,hashFile(active,buffer),buffer))return; } install(receipts,appKey,false,true); }
    /**
     * Copies a receipt from the fallback directory to the primary one at most once; the lock and
     * the re-check of primary.exists() keep concurrent callers from both copying. A
     * NoSuchFileException is ignored only if the legacy file has vanished in the meantime.
     */
    private void migrateOptionalReceipt(File receipts,File fallbackReceipts)throws IOException{ File primary=receiptFile(receipts); File legacy=receiptFile(fallbackReceipts); if(primary==null||legacy==null)return; synchronized(OptionalAddons.class){ if(primary.exists()||!legacy.isFile())return; Files.createDirectories(receipts.toPath()); File entry=File.createTempFile("optional-receipt-",".tmp",receipts); try{ Files.copy(legacy.toPath(),entry.toPath(),StandardCopyOption.REPLACE_EXISTING); Files.move(entry.toPath(),primary.toPath(),StandardCopyOption.ATOMIC_MOVE); } catch(NoSuchFileException missing){ if(legacy.exists())throw missing; } finally{Files.deleteIfExists(entry.toPath());} } }
    /**
     * Each client root and addon pair gets its own receipt, named by the SHA-256 hex of
     * "root/addonName"; a null directory disables receipts entirely.
     */
    private File receiptFile(File directory){ if(directory==null)return null; return new File(directory,hash((root.getPath()+"/"+addonName).getBytes(StandardCharsets.UTF_8))+".properties"); }
    public Result install(File receipts,String appKey)throws IOException{return install(receipts,appKey,false);}
    public Result install(File receipts,String appKey,boolean preserveDisplayLocale)throws IOException{return install(receipts,appKey,preserveDisplayLocale,false);}
    private Result install(File receipts,String appKey,boolean preserveDisplayLocale,boolean optionalMigration)throws IOException{
        List<Entry> entries;
        byte[] indexBytes;
        // The index is capped at 128 KiB.
        try(InputStream input=assets.open("files.sha256")) { indexBytes=readBounded(input,128*1024); }
        entries=parseManifest(indexBytes);
        String indexHash=hash(indexBytes);
        Properties cache=new Properties(); File receiptFile=receiptFile(receipts); if(receiptFile!=null&&receiptFile.isFile())try(InputStream input=new FileInputStream(receiptFile)){cache.load(input);}catch(IOException|IllegalArgumentException error){cache.clear();} Properties previousCache=new Properties(); previousCache.putAll(cache); String installedPackage=indexHash+":"+appKey; boolean unchanged=receiptFile!=null&&installedPackage.equals(cache.getProperty("@package")); byte[] buffer=new byte[16384];
        for(Entry entry:entries){
            if(unchanged)break;
            try(InputStream input=assets.open(entry.path)){if(!entry.hash.equals(hashStream(input,buffer,null)))throw new IOException("Touch addon package failed verification.");}
            safeFile(addonPath+entry.path);
        }
        int updated=0; for(Entry entry:entries){
            File destination=safeFile(addonPath+entry.path);
            // With preserveDisplayLocale, existing Display.lua and Language.lua of WoWImito or
            // ImitoLegacy are kept as they are.
            if(preserveDisplayLocale&&("WoWImito".equals(addonName)||"ImitoLegacy".equals(addonName))&&("Display.lua".equals(entry.path)||"Language.lua".equals(entry.path))&&destination.isFile())continue;
            if(destination.isFile()){
                // The stamp embeds the expected hash, so a cached stamp goes stale either when the
                // file's size, mtime or file key changes or when the index assigns a new hash.
                String stamp=fileStamp(destination,entry.hash);
                // A matching stamp skips hashing entirely; an mtime of 0 is never trusted.
                if(receiptFile!=null&&destination.lastModified()>0L&&stamp.equals(cache.getProperty(entry.path)))continue;
                String value=hashFile(destination,buffer);
                if(entry.hash.equals(value)){cache.setProperty(entry.path,stamp);continue;}
                // In optional migration, a differing file is overwritten only if the receipt
                // records its current hash as one written earlier. A file with no record yields
                // "", which fails the prefix test, so it is kept.
                if(optionalMigration&&!cache.getProperty(entry.path,"").startsWith(value+":"))continue;
            }
            File parent=destination.getParentFile();
            if(!parent.isDirectory()&&!parent.mkdirs())throw new IOException("Cannot create the touch addon directory.");
            safeFile(addonPath+entry.path);
            // The temporary file is created in the destination folder so that the later
            // ATOMIC_MOVE stays on one filesystem.
            File temporary=File.createTempFile(".wrathrt-install-",".tmp",parent);
            try {
                try(InputStream input=assets.open(entry.path);FileOutputStream output=new FileOutputStream(temporary)){
                    // Hashing and copying happen in one pass; a mismatch here means the asset
                    // differs from what the first loop verified. The sync forces the data to disk
                    // before the rename.
                    if(!entry.hash.equals(hashStream(input,buffer,output)))throw new IOException("Touch addon package changed during installation.");
                    output.getFD().sync();
                }
                // The path is checked again just before the move, since the folder may have
                // changed while the file was being copied.
                safeFile(addonPath+entry.path);
                Files.move(temporary.toPath(),destination.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
                updated++;
                cache.setProperty(entry.path,fileStamp(destination,entry.hash));
            } finally { Files.deleteIfExists(temporary.toPath()); }
        }
        if("WoWImito".equals(addonName))AddonNamespaceMigration.migrate(root);
        int disabled="WoWImito".equals(addonName)?disableLegacyConsoleControls():0;
        // The receipt cache only speeds up later runs, so failing to write it is not fatal.
        if(receiptFile!=null){ cache.setProperty("@package",installedPackage); try{ if(!cache.equals(previousCache)){receipts.mkdirs(); File temporary=File.createTempFile("addon-cache-",".tmp",receipts); try{ try(FileOutputStream output=new FileOutputStream(temporary)){cache.store(output,null);} Files.move(temporary.toPath(),receiptFile.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); } finally {Files.deleteIfExists(temporary.toPath());} } }catch(IOException ignored){}}
        return new Result(indexHash,updated,disabled);
    }
    /**
     * Reads attributes without following links. fileKey() may be null where the platform has none,
     * which yields "null" in the stamp.
     */
    private static String fileStamp(File file,String hash)throws IOException{BasicFileAttributes state=Files.readAttributes(file.toPath(),BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS);return hash+":"+state.size()+":"+state.lastModifiedTime()+":"+state.fileKey();}
    private List<Entry> parseManifest(byte[] bytes) throws IOException {
        List<Entry> result=new ArrayList<Entry>(); Set<String> names=new HashSet<String>();
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes),StandardCharsets.UTF_8))){
            // Blank lines and lines starting with # are skipped. Names are compared lowercased, so
            // "Core.lua" and "core.lua" count as duplicates. The index may not list itself or
            // exceed 2048 entries.
            String line; while((line=reader.readLine())!=null){ if(line.trim().isEmpty()||line.startsWith("#"))continue; if(!INDEX_LINE.matcher(line).matches())throw new IOException("Invalid touch addon package index."); String relativePath=line.substring(66); validateRelativePath(relativePath); if("files.sha256".equals(relativePath)||result.size()>=2048||!names.add(relativePath.toLowerCase(Locale.ROOT)))throw new IOException("Duplicate or invalid touch addon package member."); result.add(new Entry(relativePath,line.substring(0,64))); }
        }
        // Required members are checked lowercased. For example, an addon named Bagnon must list
        // bagnon.toc, and ImitoFonts must list its four .ttf files.
        String[]required="WoWImito".equals(addonName)?new String[]{"wowimito.toc","core.lua","actions.lua","ui.lua","diagnostics.lua","art/flatframe.tga","art/flattarget.tga","art/flatjump.tga","art/flatpill.tga"}:("ImitoFonts".equals(addonName)?new String[]{"latin.ttf","arabic.ttf","chinese.ttf","japanese.ttf"}:new String[]{addonName.toLowerCase(Locale.ROOT)+".toc"});for(String mandatory:required)if(!names.contains(mandatory))throw new IOException("Touch addon package is incomplete."); return result;
    }
    private static void validateRelativePath(String value) throws IOException {
        // The length is capped at 240 characters, and absolute, backslash and drive-style paths
        // are refused.
        if(value.isEmpty()||value.length()>240||value.startsWith("/")||value.contains("\\")||value.contains(":"))throw new IOException("Unsafe touch addon package path.");
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" are rejected along with
        // "." and "..".
        for(String part:value.split("/",-1)) if(part.isEmpty()||part.equals(".")||part.equals(".."))throw new IOException("Unsafe touch addon package path.");
    }
    /**
     * Any existing non-file at a .toc path is refused, so the descriptor moves elsewhere never
     * operate on a directory.
     */
    private File safeFile(String relativePath) throws IOException { validateRelativePath(relativePath); File candidate=new File(root,relativePath); File value=safeClientPath(root,candidate); if(value.exists()&&!value.isFile()&&relativePath.endsWith(".toc"))throw new IOException("Invalid addon descriptor."); return value; }
    /**
     * Both the normalized and the canonical form must lie under root. Each component from root
     * down is then checked for being a symbolic link. A final case-insensitive comparison of the
     * canonical and absolute paths rejects any other redirection, while letting differences in
     * letter case through.
     */
    static File safeClientPath(File root,File candidate)throws IOException{ Path rootNio=root.toPath(); Path absolute=candidate.toPath().toAbsolutePath().normalize(); File canonical=candidate.getCanonicalFile(); if(!absolute.startsWith(rootNio)||!canonical.toPath().startsWith(rootNio))throw new IOException("Client addon path escapes its folder."); Path current=rootNio;for(Path part:rootNio.relativize(absolute)){current=current.resolve(part); if(Files.isSymbolicLink(current))throw new IOException("Client addon path is redirected.");} if(!canonical.getPath().equalsIgnoreCase(absolute.toString()))throw new IOException("Client addon path is redirected."); return canonical; }
    private int disableLegacyConsoleControls() throws IOException {
        // listFiles returns null when the folder is missing or unreadable, which counts as nothing
        // disabled.
        File[]children=safeFile("Interface/AddOns").listFiles(); if(children==null)return 0; int disabled=0;
        for(File child:children){
            // Only ConsolePort-prefixed folders that are not in the bundled list are affected.
            String name=child.getName(); if(!name.matches("ConsolePort[A-Za-z0-9_]*")||Arrays.asList(BUNDLED_ADDONS).contains(name))continue;
            File descriptor=safeFile("Interface/AddOns/"+name+"/"+name+".toc"); if(!descriptor.isFile())continue;
            // If the usual backup name is taken, a millisecond suffix is tried; if that is taken
            // too, the method throws rather than overwrite.
            String backupPath="Interface/AddOns/"+name+"/"+name+".toc.wrathrt-before-touch"; File backup=safeFile(backupPath); if(backup.exists()){backup=safeFile(backupPath+"."+System.currentTimeMillis()); if(backup.exists())throw new IOException("Legacy addon backup already exists.");}
            // The descriptor is renamed aside, not deleted, and each rename counts once in the
            // returned total.
            Files.move(descriptor.toPath(),backup.toPath(),StandardCopyOption.ATOMIC_MOVE); disabled++;
        }
        return disabled;
    }
    /**
     * Writing the test as size > max - read avoids int overflow. For example, with a max of
     * 131072, a size of 131000 and a read of 100, 131000 > 130972 throws before the write.
     */
    private static byte[] readBounded(InputStream input,int maxBytes) throws IOException { ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[]buffer=new byte[16384]; int read; while((read=input.read(buffer))!=-1){if(read==0)continue; if(output.size()>maxBytes-read)throw new IOException("Touch addon asset exceeds its size limit.");output.write(buffer,0,read);} return output.toByteArray(); }
    private static String hashFile(File file,byte[]buffer)throws IOException{try(InputStream input=new FileInputStream(file)){return hashStream(input,buffer,null);}}
    /**
     * Enforces the same 16 MiB limit with an overflow-free test, checked before each chunk is
     * hashed or copied; partial output is left in the temp file, which the caller deletes.
     */
    private static String hashStream(InputStream input,byte[]buffer,FileOutputStream copy)throws IOException{MessageDigest digest=sha256();int read;int total=0; while((read=input.read(buffer))!=-1){if(total>(1<<24)-read)throw new IOException("Touch addon asset exceeds its size limit.");total+=read;digest.update(buffer,0,read); if(copy!=null)copy.write(buffer,0,read);} return hex(digest.digest());}
    /**
     * SHA-256 is a required algorithm on every Java platform, so the exception cannot occur in
     * practice.
     */
    private static MessageDigest sha256(){try{return MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException error){throw new AssertionError(error);}}
    /**
     * Emits two lowercase digits per byte, for example -1 becomes 255, which becomes "ff",
     * matching the lowercase hex in INDEX_LINE and in receipt stamps; hash applies this to a
     * one-shot SHA-256.
     */
    private static String hex(byte[]bytes){char[]digits="0123456789abcdef".toCharArray();char[]result=new char[bytes.length*2];for(int i=0;i<bytes.length;i++){int value=bytes[i]&255;result[i*2]=digits[value>>>4];result[i*2+1]=digits[value&15];}return new String(result);}    private static String hash(byte[]bytes){return hex(sha256().digest(bytes));}
}
