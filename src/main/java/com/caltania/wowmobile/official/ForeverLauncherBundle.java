package com.caltania.wowmobile.official;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Prepares the Battle.net launcher in a Forever environment from a SHA-256 verified bundle,
 * staging it first and then moving it into place.
 */
public final class ForeverLauncherBundle {
    public interface Source { InputStream open(String name) throws IOException; }

    public static File prepare(File prefixRoot,Source source,BooleanSupplier cancelled) throws IOException {
        File existing=ForeverInstallation.installedLauncher(prefixRoot);
        if(existing!=null) return existing;
        Path root=prefixRoot.getCanonicalFile().toPath();
        if(!Files.isDirectory(root)) throw new IOException("The Forever environment is unavailable.");
        checkCancelled(cancelled);
        Map<String,Entry> files=manifest(source);
        Path finalDir=contained(root,"drive_c/Program Files (x86)/Battle.net");
        Path agent=contained(root,"drive_c/ProgramData/Battle.net/Agent");
        Path stage=Files.createTempDirectory(root,".imito-bnet-stage-");
        try {
            extract(source,files,stage,cancelled);
            if(!ForeverInstallation.completeExecutable(stage.resolve("Battle.net/Battle.net.exe").toFile())||
                    !ForeverInstallation.completeExecutable(stage.resolve("Agent/Agent.exe").toFile())) {
                throw new IOException("The prepared Battle.net launcher is incomplete.");
            }
            checkCancelled(cancelled);
            existing=ForeverInstallation.installedLauncher(prefixRoot);
            if(existing!=null) return existing;
            mergeMissing(stage.resolve("Agent"),agent,root,cancelled);
            checkCancelled(cancelled);
            contained(root,"drive_c/Program Files (x86)/Battle.net");
            Files.createDirectories(finalDir.getParent());
            Path rollback=null;
            if(Files.exists(finalDir,LinkOption.NOFOLLOW_LINKS)) {
                rollback=root.resolve(".imito-bnet-before-"+UUID.randomUUID());
                Files.move(finalDir,rollback);
            }
            try { Files.move(stage.resolve("Battle.net"),finalDir); }
            catch(IOException error) {
                if(rollback!=null&&!Files.exists(finalDir,LinkOption.NOFOLLOW_LINKS)) {
                    try { Files.move(rollback,finalDir); } catch(IOException restoreError) { error.addSuppressed(restoreError); }
                }
                throw error;
            }
            existing=ForeverInstallation.installedLauncher(prefixRoot);
            if(existing==null) {
                IOException error=new IOException("The prepared Battle.net launcher could not be verified.");
                if(rollback!=null) {
                    try { Files.move(finalDir,stage.resolve("Battle.net")); Files.move(rollback,finalDir); }
                    catch(IOException restoreError) { error.addSuppressed(restoreError); }
                }
                throw error;
            }
            if(rollback!=null) { try { deleteTree(rollback); } catch(IOException ignored) { } }
            return existing;
        } finally { deleteTree(stage); }
    }

    private static Map<String,Entry> manifest(Source source) throws IOException {
        byte[] bytes;
        try (InputStream input=source.open("launcher-files.sha256");ByteArrayOutputStream out=new ByteArrayOutputStream()) {
            byte[] buffer=new byte[8192]; int read;
            while((read=input.read(buffer))!=-1) { if(out.size()+read>1<<20) throw new IOException("Oversized launcher manifest."); out.write(buffer,0,read); }
            bytes=out.toByteArray();
        }
        LinkedHashMap<String,Entry> entries=new LinkedHashMap<>();
        Set<String> seen=new HashSet<>();
        long total=0L;
        for(String line:new String(bytes,StandardCharsets.UTF_8).split("\n")) {
            line=line.trim(); if(line.isEmpty()||line.startsWith("#")) continue;
            String[] parts=line.split(" ",3); if(parts.length!=3||!parts[0].matches("[0-9a-f]{64}")||!parts[1].matches("[0-9]{1,10}")) throw new IOException("Invalid launcher manifest.");
            String path=parts[2]; validateName(path); long size=Long.parseLong(parts[1]);
            if(size<=0||size>(1L<<30)||total>(1L<<30)-size||entries.size()>=4096||!seen.add(path.toLowerCase(Locale.ROOT))) throw new IOException("Invalid launcher manifest extent.");
            total+=size; entries.put(path,new Entry(size,parts[0]));
        }
        if(!entries.containsKey("Battle.net/Battle.net.exe")||!entries.containsKey("Agent/Agent.exe")||
                !entries.containsKey("Battle.net/Launcher.db")||!entries.containsKey("Agent/Agent.dat")) {
            throw new IOException("Missing launcher components.");
        }
        return entries;
    }

    private static void validateName(String path) throws IOException {
        if((!path.startsWith("Battle.net/")&&!path.startsWith("Agent/"))||path.contains("\\")||path.contains(":")||
                path.contains("\u0000")||path.endsWith("/")||path.length()>240) throw new IOException("Invalid launcher resource path.");
        for(String component:path.split("/",-1)) if(component.isEmpty()||component.equals(".")||component.equals("..")||
                component.startsWith(".")||component.endsWith(" ")||component.endsWith(".")) throw new IOException("Invalid launcher resource path.");
        String lower=path.toLowerCase(Locale.ROOT);
        if(lower.contains("/logs/")||lower.contains("/errors/")||lower.contains("/cache/")||lower.endsWith(".config")||
                lower.endsWith(".reg")||lower.endsWith(".log")||(lower.endsWith(".db")&&!path.equals("Battle.net/Launcher.db"))) {
            throw new IOException("User data is not a launcher resource.");
        }
    }

    private static void extract(Source source,Map<String,Entry> files,Path stage,BooleanSupplier cancelled) throws IOException {
        Set<String> seen=new HashSet<>(); byte[] buffer=new byte[1<<17];
        try (ZipInputStream zip=new ZipInputStream(new BufferedInputStream(source.open("launcher.zip")))) {
            ZipEntry entry; while((entry=zip.getNextEntry())!=null) {
                checkCancelled(cancelled); String name=entry.getName(); Entry expected=files.get(name);
                if(entry.isDirectory()||expected==null||!seen.add(name)) throw new IOException("Unexpected launcher archive entry.");
                Path target=stage.resolve(name); Files.createDirectories(target.getParent()); MessageDigest digest=sha256(); long copied=0;
                try (OutputStream out=new BufferedOutputStream(Files.newOutputStream(target,StandardOpenOption.CREATE_NEW))) {
                    int read; while((read=zip.read(buffer))!=-1) { checkCancelled(cancelled); if(copied>expected.size-read) throw new IOException("Oversized launcher resource."); out.write(buffer,0,read); digest.update(buffer,0,read); copied+=read; }
                }
                if(copied!=expected.size||!hex(digest.digest()).equals(expected.sha)) throw new IOException("Launcher resource verification failed.");
                zip.closeEntry();
            }
        }
        if(seen.size()!=files.size()) throw new IOException("Incomplete launcher archive.");
    }

    private static void mergeMissing(Path source,Path target,Path root,BooleanSupplier cancelled) throws IOException {
        Files.walkFileTree(source,new SimpleFileVisitor<Path>(){
            @Override public FileVisitResult preVisitDirectory(Path dir,BasicFileAttributes attrs) throws IOException {
                checkCancelled(cancelled); Files.createDirectories(contained(root,root.relativize(target.resolve(source.relativize(dir))).toString())); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult visitFile(Path file,BasicFileAttributes attrs) throws IOException {
                checkCancelled(cancelled); Path destination=contained(root,root.relativize(target.resolve(source.relativize(file))).toString());
                if(Files.exists(destination,LinkOption.NOFOLLOW_LINKS)) { if(!Files.isRegularFile(destination,LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid updater resource path."); }
                else Files.move(file,destination); return FileVisitResult.CONTINUE; }
        });
    }

    private static Path contained(Path root,String relative) throws IOException {
        Path path=root.resolve(relative).normalize(); if(path.equals(root)||!path.startsWith(root)) throw new IOException("Unsafe launcher path.");
        Path current=root; for(Path part:root.relativize(path)) { current=current.resolve(part); if(Files.isSymbolicLink(current)) throw new IOException("Redirected launcher path."); }
        return path;
    }
    private static void checkCancelled(BooleanSupplier cancelled) throws IOException { if(cancelled.getAsBoolean()||Thread.currentThread().isInterrupted()) throw new IOException("Launcher preparation cancelled."); }
    private static MessageDigest sha256() { try { return MessageDigest.getInstance("SHA-256"); } catch(NoSuchAlgorithmException error) { throw new AssertionError(error); } }
    private static String hex(byte[] value) { StringBuilder out=new StringBuilder(); for(byte item:value) out.append(String.format(Locale.ROOT,"%02x",item&0xff)); return out.toString(); }
    private static void deleteTree(Path path) throws IOException {
        Files.walkFileTree(path,new SimpleFileVisitor<Path>(){@Override public FileVisitResult visitFile(Path file,BasicFileAttributes attrs) throws IOException { Files.delete(file); return FileVisitResult.CONTINUE; }@Override public FileVisitResult postVisitDirectory(Path dir,IOException error) throws IOException { if(error!=null) throw error; Files.delete(dir); return FileVisitResult.CONTINUE; }});
    }
    private static final class Entry { final long size; final String sha; Entry(long size,String sha){this.size=size;this.sha=sha;} }
}
