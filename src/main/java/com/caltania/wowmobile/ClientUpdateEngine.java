/*
 * Compares a manifest of client files with what is on disk, then rebuilds or downloads each
 * differing file and moves it into place. scan hashes each file unless a cached fingerprint in
 * verified.properties still matches, and returns a Plan of changed entries. apply writes pending
 * markers, then for each changed entry calls stage, which fills a hash-named ".part" file from
 * reusable chunks of the old file or from HTTP ranges via transfer and open, checks it and renames
 * it over the target. The hashingPath, hashingBase and hashingTotal fields carry progress context
 * from scan into the hashing helpers, one hash at a time. Every loop calls check, so a cancel or
 * thread interrupt ends work with InterruptedIOException.
 */
package com.caltania.wowmobile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClientUpdateEngine {
    /**
     * Injected hooks: Space gives free bytes, Cancel is polled by check, Connections creates each
     * HTTP connection, and Equivalence can accept a file whose hash differs from the manifest.
     */
    public interface Space { long available(File directory); }
    public interface Cancel { boolean cancelled(); }
    public interface Connections { HttpURLConnection open(URL url) throws IOException; }
    public interface Equivalence { boolean same(String path, String manifestHash, String actualHash); }
    /**
     * Thrown for HTTP 408, 429 and 5xx and for bodies that end early, so callers can tell
     * transient failures from hard ones.
     */
    public static final class RetryableUpdateException extends IOException{RetryableUpdateException(String message){super(message);}}
    /**
     * Internal signal from transfer to stage: the server answered 200 with the whole file to a
     * request that needed a byte range.
     */
    private static final class NoRanges extends IOException { }

    /**
     * stage is one of "verifying", "installing", "downloading" or "checking"; done and total are
     * byte counts. files reports counts of finished files and is a no-op unless overridden.
     */
    public interface Progress {
        void report(String stage, long done, long total, String detail);

        default void files(int complete, int total) { }
    }

    /**
     * bytes is the sum of the changed entries' sizes; extraSpace is the largest changed entry plus
     * a 256 MiB margin.
     */
    public static final class Plan {
        public final ClientUpdateManifest manifest;
        public final List<ClientUpdateManifest.Entry> changed;
        public final long bytes, extraSpace;
        Plan(ClientUpdateManifest manifest, List<ClientUpdateManifest.Entry> changed, long bytes,
             long extraSpace){this.manifest=manifest;this.changed=Collections.unmodifiableList(changed);this.bytes=bytes;this.extraSpace=extraSpace;}
    }

    /**
     * Both folders are stored in canonical form; state holds verified.properties, previous.json
     * and pending.json.
     */
    private final File root,state;
    private final Cancel cancel;
    /**
     * Set by scan around fileHash so hash and fileHash can report progress as hashingBase plus
     * bytes read; a null hashingPath turns that reporting off.
     */
    private long hashingBase,hashingTotal;
    private String hashingPath;
    private final Progress progress;
    private final Connections connections;
    private final Space space;
    private final Equivalence equivalent;
    /**
     * Maps "provider:lowercased path" to "hash:length:lastModified" for files already hashed and
     * found to match.
     */
    private Properties verified;

    public ClientUpdateEngine(File root,File state,Cancel cancel,
                              Progress progress,Connections connections,Space space,
                              Equivalence equivalent)throws IOException{
        // Checked before getCanonicalFile, which would resolve the link and hide it; only the last
        // path component is tested.
        if(Files.isSymbolicLink(root.toPath())||Files.isSymbolicLink(state.toPath()))
            throw new IOException("Unsafe update folder.");
        this.root=root.getCanonicalFile();this.state=state.getCanonicalFile();
        this.cancel=cancel;this.progress=progress;this.connections=connections;this.space=space;
        this.equivalent=equivalent;
        // The state folder must exist before the cache is read; a missing cache file loads as
        // empty.
        mkdir(this.state);verified=load(new File(this.state,"verified.properties"));
    }

    public Plan scan(ClientUpdateManifest manifest)throws IOException{
        return scan(manifest,false);
    }

    /**
     * With force set, the fingerprint cache is ignored and every file of the right size is hashed
     * again.
     */
    public Plan scan(ClientUpdateManifest manifest,boolean force)throws IOException{
        ClientUpdateManifest.Resolver resolver=new ClientUpdateManifest.Resolver(root);
        List<ClientUpdateManifest.Entry> changed=new ArrayList<>();
        long bytes=0,total=0,done=0,largest=0;
        int scanned=0;
        // total covers every entry, changed or not, so verifying progress runs from zero to the
        // full manifest size.
        for(ClientUpdateManifest.Entry e:manifest.files)total+=e.size;
        progress.files(0,manifest.files.size());
        for(ClientUpdateManifest.Entry entry:manifest.files){
            check();File f=resolver.resolve(entry.path);
            // Lowercasing the path makes paths that differ only in case share one cache entry.
            String key=manifest.provider+":"+entry.path.toLowerCase(Locale.ROOT);
            // A missing file or a size mismatch marks the entry changed without hashing it.
            boolean ok=f.isFile()&&f.length()==entry.size;
            if(ok){
                // The fingerprint joins the expected hash with the current length and modification
                // time, so rewriting or touching the file invalidates the cached result.
                String fingerprint=entry.hash+":"+f.length()+":"+f.lastModified();
                ok=!force&&fingerprint.equals(verified.getProperty(key));
                if(!ok){progress.report("verifying",done,total,entry.path);
                    // The finally clears hashingPath even if hashing throws, so later hashing in
                    // apply does not report under the scan's context.
                    hashingPath=entry.path;hashingBase=done;hashingTotal=total;String current;try{current=fileHash(f,entry);}finally{hashingPath=null;}
                    // A hash that differs can still pass when the Equivalence hook accepts it; the
                    // fingerprint then stores the manifest hash, not the actual one.
                    ok=current.equals(entry.hash)||equivalent.same(entry.path,entry.hash,current);
                    if(ok)verified.setProperty(key,fingerprint);}
            }
            // Math.addExact throws ArithmeticException on overflow instead of wrapping the byte
            // total.
            if(!ok){verified.remove(key);changed.add(entry);bytes=Math.addExact(bytes,entry.size);
                largest=Math.max(largest,entry.size);}
            done+=entry.size;
            progress.files(++scanned,manifest.files.size());
            progress.report("verifying",done,total,entry.path);
        }
        // The cache is saved once after the loop, so a scan that throws loses fingerprints added
        // during that run.
        save(new File(state,"verified.properties"),verified);
        // previous.json is written only when nothing differs; apply later parses it to find chunks
        // to reuse from the old files.
        if(changed.isEmpty())write(new File(state,"previous.json"),
                manifest.json.getBytes(StandardCharsets.UTF_8));
        // Example: if the largest changed file is 300 MiB, extraSpace is 300 + 256 = 556 MiB.
        return new Plan(manifest,changed,bytes,largest+(256L<<20));
    }

    /** @return true if a previous update was interrupted and can be resumed. */
    public static boolean incomplete(File root) {
        return new File(root, ".imito-update/pending.properties").exists();
    }

    /**
     * Installs every changed entry of a Plan from scan; pending markers stay on disk until all
     * entries are in place, so an interrupted run can be resumed.
     */
    public void apply(Plan plan)throws IOException{
        check();ClientUpdateManifest.Resolver resolver=new ClientUpdateManifest.Resolver(root);
        File pendingDir=resolver.resolve(".imito-update");mkdir(pendingDir);
        File pendingFile=resolver.resolve(".imito-update/pending.properties");
        // A pending marker left by a different provider blocks this update; one from the same
        // provider is overwritten and resumed.
        if(pendingFile.exists()&&!plan.manifest.provider.equals(
                load(pendingFile).getProperty("provider")))
            throw new IOException("Finish the previous client's update first.");
        // required is the largest bytes still missing for any single file. Example: a 100 MiB
        // entry with 40 MiB already in its part file needs 60 MiB, and requireSpace adds the 256
        // MiB reserve.
        long required=0;
        for(ClientUpdateManifest.Entry entry:plan.changed){
            File part=resolver.resolve(".imito-update/"+entry.hash+".part");
            required=Math.max(required,Math.max(0,entry.size-(part.isFile()?Math.min(
                    part.length(),entry.size):0)));}
        requireSpace(required);
        // Written before any file is touched, so incomplete() reports an interrupted update.
        Properties pending=new Properties();pending.setProperty("provider",plan.manifest.provider);
        pending.setProperty("fingerprint",plan.manifest.fingerprint);
        save(pendingFile,pending);write(new File(state,"pending.json"),
                plan.manifest.json.getBytes(StandardCharsets.UTF_8));
        Map<String,ClientUpdateManifest.Entry> previous=new HashMap<>();
        File previousManifest=new File(state,"previous.json");
        // Failure to read or parse the prior manifest is ignored; previous stays empty and stage
        // falls back to same-offset reuse or downloading.
        if(previousManifest.isFile())try{
            for(ClientUpdateManifest.Entry e:ClientUpdateManifest.parse(plan.manifest.provider,read(previousManifest,4<<20),
                    source(plan.manifest)).files)previous.put(e.path.toLowerCase(Locale.ROOT),e);
        }catch(IOException ignored){}
        // complete starts at the number of unchanged files, so the count covers the whole
        // manifest.
        long done=0,lastPersist=System.nanoTime();int dirty=0,complete=plan.manifest.files.size()-plan.changed.size();
        progress.files(complete,plan.manifest.files.size());
        try{
            for(ClientUpdateManifest.Entry entry:plan.changed){
                check();File target=resolver.resolve(entry.path);
                File part=resolver.resolve(".imito-update/"+entry.hash+".part");
                // Space is checked again per entry because earlier files have used storage since
                // the first check.
                requireSpace(Math.max(0,entry.size-(part.isFile()?Math.min(part.length(),entry.size):0)));
                stage(plan.manifest,entry,previous.get(entry.path.toLowerCase(Locale.ROOT)),
                        target,part,done,plan.bytes);
                check();progress.report("installing",done+entry.size,plan.bytes,entry.path);
                // The finished part is checked for size and full-file hash before it may replace
                // the target; on mismatch the part is deleted so a resume fetches it fresh.
                if(part.length()!=entry.size||!fileHash(part,entry).equals(entry.hash)){
                    Files.deleteIfExists(part.toPath());
                    throw new IOException("Update checksum mismatch. Resume to download the file again.");}
                File destination=resolver.resolve(entry.path);mkdir(destination.getParentFile());
                // ATOMIC_MOVE within root means the target holds either the old or the new
                // content, never a mix.
                Files.move(part.toPath(),destination.toPath(),StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                // The fingerprint uses the moved file's own length and mtime, so the next scan can
                // skip rehashing it.
                verified.setProperty(plan.manifest.provider+":"+entry.path.toLowerCase(Locale.ROOT),
                        entry.hash+":"+destination.length()+":"+destination.lastModified());
                // The cache is flushed after 64 files or 5 seconds, whichever comes first, so a
                // crash loses little verification work.
                if(++dirty>=64||System.nanoTime()-lastPersist>=5_000_000_000L){save(new File(state,"verified.properties"),verified);
                    dirty=0;lastPersist=System.nanoTime();}
                done+=entry.size;
                progress.files(++complete,plan.manifest.files.size());
                progress.report("downloading",done,plan.bytes,entry.path);
            }
        }finally{if(dirty>0)try{save(new File(state,"verified.properties"),verified);}catch(IOException ignored){}}
        // The new manifest becomes previous.json only after all files are installed; the pending
        // markers are removed after that.
        check();write(new File(state,"previous.json"),plan.manifest.json.getBytes(StandardCharsets.UTF_8));
        Files.deleteIfExists(new File(state,"pending.json").toPath());Files.delete(pendingFile.toPath());
        // Only leftover part files named like a content hash are removed, and symbolic links are
        // skipped.
        File[] parts=pendingDir.listFiles();
        if(parts!=null)for(File part:parts)if(part.getName().matches(
                "(?:(?:octo-)?[a-f0-9]{64}|xxh64f?-[a-f0-9]{16}|xxh32-[a-f0-9]{8})\\.part")&&!Files.isSymbolicLink(part.toPath()))
            Files.deleteIfExists(part.toPath());
    }

    /**
     * Returns a fixed source URL per provider for parsing previous.json; other providers throw,
     * which apply catches and treats as no history.
     */
    private static URL source(ClientUpdateManifest manifest) throws IOException {
        if(manifest.provider.equals("epoch-reborn"))
            return new URL("https://updates.project-epoch.org/api/manifest");
        if(manifest.provider.equals("coa-community"))
            return new URL("https://launcher-api.coa-development.org/downloads/client/latest.json");
        throw new IOException("No chunk history for this provider.");
    }

    /**
     * Builds part up to entry.size. Without chunk data it downloads the whole file, resuming from
     * the part's length. With chunks it keeps chunks already correct in part, copies matching
     * chunks from old, and fetches the rest as byte ranges.
     */
    private void stage(ClientUpdateManifest manifest,ClientUpdateManifest.Entry entry,
                       ClientUpdateManifest.Entry previousEntry,File old,File part,long doneBefore,
                       long total)throws IOException{
        // A part longer than the entry cannot be a valid prefix, so it is discarded.
        if(part.exists()&&part.length()>entry.size)Files.delete(part.toPath());
        if(entry.chunks.isEmpty()){transfer(manifest,entry,part,part.isFile()?part.length():0,
                entry.size,doneBefore,total,false);return;}
        Map<String,ClientUpdateManifest.Chunk> previous=new HashMap<>();
        // Prior chunks are reusable only if old still has the previous entry's size; they are
        // looked up by "hash:size", so a chunk may come from a different offset.
        if(previousEntry!=null&&old.isFile()&&old.length()==previousEntry.size)
            for(ClientUpdateManifest.Chunk chunk:previousEntry.chunks)
                previous.put(chunk.hash+":"+chunk.size,chunk);
        try(RandomAccessFile raf=new RandomAccessFile(part,"rw")){
            for(ClientUpdateManifest.Chunk chunk:entry.chunks){check();
                // A chunk already present with the right hash is kept; this is how a resumed
                // update skips finished work.
                if(raf.length()>=chunk.offset+chunk.size&&hash(part,chunk.offset,chunk.size).equals(chunk.hash))continue;
                // Truncating at the chunk offset drops everything after it, so later chunks are
                // rebuilt in order even if some were present.
                raf.setLength(chunk.offset);raf.seek(chunk.offset);
                ClientUpdateManifest.Chunk match=previous.get(chunk.hash+":"+chunk.size);
                // Without a prior-manifest match, the same offset in the old file is tried when
                // its bytes already hash to the target chunk.
                if(match==null&&old.isFile()&&old.length()>=chunk.offset+chunk.size&&
                        hash(old,chunk.offset,chunk.size).equals(chunk.hash))match=chunk;
                // The matched region of old is hashed again before copying, so a stale prior
                // manifest cannot bring in wrong bytes.
                if(match!=null&&hash(old,match.offset,match.size).equals(chunk.hash)){
                    try(RandomAccessFile input=new RandomAccessFile(old,"r")){input.seek(match.offset);
                        copy(input,raf,chunk.size,doneBefore+chunk.offset,total,entry.path);}
                }else try{transfer(manifest,entry,part,chunk.offset,chunk.offset+chunk.size,doneBefore,
                            total,true);}catch(NoRanges ignored){
                        // Server ignores ranges: fall back to downloading the whole file.
                        raf.setLength(0);transfer(manifest,entry,part,0,entry.size,doneBefore,
                                total,false);return;}
                // A bad chunk is cut off again before throwing, so the part never keeps unverified
                // data past its last good chunk.
                if(!hash(part,chunk.offset,chunk.size).equals(chunk.hash)){raf.setLength(chunk.offset);
                    throw new IOException("Update part checksum mismatch. Resume to retry.");}
                // Syncing after each chunk makes verified chunks durable for a later resume.
                raf.getFD().sync();
                progress.report("downloading",doneBefore+chunk.offset+chunk.size,total,entry.path);
            }
            // Sets the final length exactly; it only differs if the chunk list does not end at
            // entry.size.
            raf.setLength(entry.size);raf.getFD().sync();
        }
    }

    private void transfer(ClientUpdateManifest manifest,ClientUpdateManifest.Entry entry,File part,
                          long start,long end,long doneBefore,long total,boolean requireRange)throws IOException{
        // An empty range only makes sure the part exists, which covers zero-length files.
        if(start==end){if(!part.exists())new FileOutputStream(part).close();return;}
        // A Range header is sent when resuming from a non-zero start or when the caller needs a
        // chunk.
        HttpURLConnection connection=open(entry.url,manifest.hosts,start,end,start>0||requireRange);
        try{int code=connection.getResponseCode();
            // A 200 carries the whole file, so the write restarts at byte 0; if a range was
            // required NoRanges is thrown instead.
            if(code==HttpURLConnection.HTTP_OK){if(requireRange)throw new NoRanges();start=0;end=entry.size;}
            else if(code==HttpURLConnection.HTTP_PARTIAL){Matcher m=Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                    .matcher(Objects.toString(connection.getHeaderField("Content-Range"),""));
                // Content-Range must match exactly. Example: start 1048576, end 2097152 and size
                // 5000000 require "bytes 1048576-2097151/5000000".
                if(!m.matches()||!m.group(1).equals(Long.toString(start))||
                        !m.group(2).equals(Long.toString(end-1))||
                        !m.group(3).equals(Long.toString(entry.size)))
                    throw new IOException("Incorrect update byte range.");
            }else if(code==HttpURLConnection.HTTP_CLIENT_TIMEOUT||code==429||(code>=500&&code<=599))
                throw new RetryableUpdateException("Update server is temporarily unavailable.");
            else throw new IOException("Update server returned HTTP "+code+".");
            String encoding=connection.getHeaderField("Content-Encoding");
            // Only uncompressed bodies are accepted, since lengths and offsets are counted in raw
            // file bytes.
            if(encoding!=null&&!encoding.equalsIgnoreCase("identity"))
                throw new IOException("Unexpected update encoding.");
            long expected=connection.getContentLengthLong();
            // A Content-Length of -1 means unknown and skips this check; copy still reads exactly
            // end minus start bytes.
            if(expected>=0&&expected!=end-start)throw new IOException("Incorrect update response size.");
            requireSpace(Math.max(0,end-(part.isFile()?part.length():0)));
            try(InputStream input=connection.getInputStream();RandomAccessFile output=new RandomAccessFile(part,"rw")){
                // setLength truncates whatever followed start, so leftover bytes from an earlier
                // attempt cannot survive.
                output.setLength(start);output.seek(start);
                copy(input,output,end-start,doneBefore+start,total,entry.path);
                // After the expected bytes, one more read must hit end of stream; any extra byte
                // fails the transfer.
                output.getFD().sync();if(input.read()!=-1)throw new IOException("Excess update data.");
            }}finally{connection.disconnect();}
    }

    /**
     * input is either a RandomAccessFile, for chunks copied from the old file, or an InputStream,
     * for HTTP bodies; exactly length bytes are written at output's current position.
     */
    private void copy(Object input,RandomAccessFile output,long length,long doneBefore,
                      long total,String path)throws IOException{
        byte[] buffer=new byte[256<<10];long copied=0,lastSpaceCheck=0;
        while(copied<length){check();
            // Free space is checked every 8 MiB with zero extra bytes, so copying stops once less
            // than the 256 MiB reserve remains.
            if(copied>=lastSpaceCheck){requireSpace(0);lastSpaceCheck=copied+(8L<<20);}
            int read=input instanceof RandomAccessFile?((RandomAccessFile)input).read(buffer,0,
                    (int)Math.min(buffer.length,length-copied)):((InputStream)input).read(buffer,0,
                    (int)Math.min(buffer.length,length-copied));
            // End of input before length bytes counts as retryable, since a resume continues from
            // the synced part.
            if(read<0)throw new RetryableUpdateException("Update transfer interrupted.");
            if(read==0)continue;
            output.write(buffer,0,read);copied+=read;
            progress.report("downloading",doneBefore+copied,total,path);
        }
    }
    /**
     * Reads the whole body into memory, failing as soon as it would pass maxBytes; one fixed URL
     * is passed to OctoClient.envelope, and sources flagged by TriumvirateClient are decoded,
     * other bodies are returned as UTF-8 text.
     */
    public String fetch(URL url,Set<String> allowedHosts,int maxBytes)throws IOException{
        HttpURLConnection connection=open(url,allowedHosts,0,0,false);
        try{int code=connection.getResponseCode();
            if(code==HttpURLConnection.HTTP_CLIENT_TIMEOUT||code==429||
                    (code>=500&&code<=599))
                throw new RetryableUpdateException("Update server is temporarily unavailable.");
            if(code!=HttpURLConnection.HTTP_OK)
                throw new IOException("Update check failed (HTTP "+code+").");
            try(InputStream input=connection.getInputStream();ByteArrayOutputStream output=
                    new ByteArrayOutputStream()){byte[] buffer=new byte[16<<10];int read;
                while((read=input.read(buffer))!=-1){check();if(output.size()+read>maxBytes)
                    throw new IOException("Update list is too large.");output.write(buffer,0,read);}
                if("https://dl.octowow.st/download/client.torrent".equals(url.toString()))
                    return OctoClient.envelope(output.toByteArray());
                return TriumvirateClient.encryptedSource(url)
                        ?TriumvirateClient.decode(output.toByteArray())
                        :output.toString("UTF-8");}
        }finally{connection.disconnect();}
    }

    /**
     * Streams the body into destination plus ".fetch" and renames it over destination only after a
     * complete, synced download; the finally removes the temp file when the move did not happen.
     */
    void fetchFile(URL url,Set<String> allowedHosts,File destination,long maxBytes)throws IOException{
        HttpURLConnection connection=open(url,allowedHosts,0,0,false);File temp=new File(destination.getPath()+".fetch");
        try{int code=connection.getResponseCode();
            if(code==HttpURLConnection.HTTP_CLIENT_TIMEOUT||code==429||
                    (code>=500&&code<=599))
                throw new RetryableUpdateException("Update server is temporarily unavailable.");
            if(code!=HttpURLConnection.HTTP_OK)throw new IOException("Update check failed (HTTP "+code+").");
            long total=connection.getContentLengthLong();
            // An unknown length (-1) passes here; the limit is then enforced while reading.
            if(total>maxBytes)throw new IOException("Update list is too large.");
            try(InputStream input=connection.getInputStream();FileOutputStream output=
                    new FileOutputStream(temp)){byte[] buffer=new byte[64<<10];long read=0;int n;
                while((n=input.read(buffer))!=-1){check();read+=n;if(read>maxBytes)
                    throw new IOException("Update list is too large.");output.write(buffer,0,n);
                    progress.report("checking",read,Math.max(0,total),"Downloading update list...");}
                // A body shorter than the announced length is retryable.
                if(total>=0&&read!=total)throw new RetryableUpdateException("Update list transfer interrupted.");
                output.getFD().sync();}
            Files.move(temp.toPath(),destination.toPath(),StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }finally{connection.disconnect();Files.deleteIfExists(temp.toPath());}
    }

    /**
     * Makes file match entry in place: file serves as both old and part, and no prior entry is
     * given, so only chunks already correct at their offsets are kept.
     */
    void downloadVerified(ClientUpdateManifest manifest,ClientUpdateManifest.Entry entry,File file,
                          long doneBefore,long total)throws IOException{
        if(!file.isFile()||file.length()!=entry.size||!fileHash(file,entry).equals(entry.hash)){
            // A file at least as long as the entry but with the wrong hash is deleted; a shorter
            // one is left so stage can resume it.
            if(file.isFile()&&file.length()>=entry.size)Files.delete(file.toPath());
            stage(manifest,entry,null,file,file,doneBefore,total);check();
            if(file.length()!=entry.size||!fileHash(file,entry).equals(entry.hash)){
                Files.deleteIfExists(file.toPath());
                throw new IOException("Update checksum mismatch. Resume to retry.");}
        }
    }

    /**
     * Follows up to 5 redirects by hand so every hop is validated against allowedHosts before it
     * is contacted; a relative Location is resolved against the current URL.
     */
    private HttpURLConnection open(URL url,Set<String> allowedHosts,long start,long end,
                                   boolean partial)throws IOException{
        for(int redirects=0;redirects<5;redirects++){
            check();
            ClientUpdateManifest.validateUrl(url,allowedHosts);
            HttpURLConnection connection=connections.open(url);
            connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);connection.setRequestProperty("Accept-Encoding","identity");
            connection.setRequestProperty("User-Agent","WoW-Imito-Updater/1.0");
            if(partial)connection.setRequestProperty("Range","bytes="+start+"-"+(end-1));
            int code;
            // A failed request is disconnected before rethrowing so its connection is not leaked.
            try{code=connection.getResponseCode();}catch(IOException e){connection.disconnect();throw e;}
            // Every non-redirect status, including errors, goes back to the caller to interpret.
            if(code!=301&&code!=302&&code!=303&&code!=307&&code!=308)return connection;
            String location=connection.getHeaderField("Location");connection.disconnect();
            if(location==null)throw new IOException("Invalid update redirect.");
            url=new URL(url,location);
        }
        throw new IOException("Too many update redirects.");
    }

    /**
     * Returns the lowercase SHA-256 hex of length bytes from offset, reporting verifying progress
     * every 4 MiB while hashingPath is set.
     */
    private String hash(File file,long offset,long length)throws IOException{
        try{MessageDigest digest=MessageDigest.getInstance("SHA-256");
            try(RandomAccessFile raf=new RandomAccessFile(file,"r")){raf.seek(offset);
                byte[] buffer=new byte[256<<10];long hashed=0,next=4L<<20;
                while(length>0){check();int read=raf.read(buffer,0,(int)Math.min(length,buffer.length));
                    // Hitting end of file early means the file shrank while being hashed.
                    if(read<0)throw new EOFException("Client file changed during verification.");
                    digest.update(buffer,0,read);length-=read;hashed+=read;
                    String path=hashingPath;
                    if(path!=null&&hashed>=next){
                        progress.report("verifying",hashingBase+hashed,hashingTotal,path);next=hashed+(4L<<20);}}}
            return ClientUpdateManifest.hex(digest.digest());
        }catch(NoSuchAlgorithmException impossible){throw new IOException(impossible);}
    }

    /**
     * Chooses the algorithm by the prefix of the manifest hash and returns a string in the same
     * format for comparison; the octo path returns entry.hash on success or a fixed mismatch
     * string, and an unknown prefix falls back to SHA-256.
     */
    private String fileHash(File file,ClientUpdateManifest.Entry entry) throws IOException {
        if(entry.octo!=null) {
            if(!entry.octo.verify(file,this::readVerificationRange,read->{
                check();
                if(hashingPath!=null)
                    progress.report("verifying",hashingBase+read,hashingTotal,hashingPath);
            })) return "octo-checksum-mismatch";
            return entry.hash;
        }
        if(entry.hash.startsWith("b3-"))
            return "b3-"+RebuffedArchive.fileHash(file.getAbsolutePath());
        if(entry.hash.startsWith("xxh32-")){
            ClientXxHash32 hasher=new ClientXxHash32();
            try(InputStream in=new FileInputStream(file)){
                byte[] buffer=new byte[256<<10];int n;long read=0,next=4L<<20;
                while((n=in.read(buffer))!=-1){check();hasher.update(buffer,0,n);read+=n;
                    if(hashingPath!=null&&read>=next){progress.report("verifying",hashingBase+read,
                            hashingTotal,hashingPath);next=read+(4L<<20);}}}
            return "xxh32-"+hasher.hex();}
        // For "xxh64f-" the 64-bit digest is read as an unsigned number, converted to the nearest
        // double, and that double's raw bits are printed as 16 hex digits.
        boolean legacy=entry.hash.startsWith("xxh64f-");
        if(!legacy&&!entry.hash.startsWith("xxh64-"))return hash(file,0,file.length());
        ClientXxHash64 hasher=new ClientXxHash64();
        try(InputStream in=new FileInputStream(file)){
            byte[] buffer=new byte[256<<10];int n;long read=0,next=4L<<20;
            while((n=in.read(buffer))!=-1){check();hasher.update(buffer,0,n);
                read+=n;
                if(hashingPath!=null&&read>=next){progress.report("verifying",
                        hashingBase+read,hashingTotal,hashingPath);next=read+(4L<<20);}}}
        if(!legacy)return"xxh64-"+hasher.hex();
        return"xxh64f-"+String.format(Locale.ROOT,"%016x",Double.doubleToLongBits(
                new BigInteger(hasher.hex(),16).doubleValue()));
    }
    /**
     * Fetches exactly one byte range from a fixed host for the octo verifier. Ranges over 8 MiB or
     * past total are rejected; for example offset 0 with length 8 MiB and total 5 MiB fails
     * because 0 is greater than 5 minus 8 MiB.
     */
    private byte[] readVerificationRange(URL url,long offset,int length,long total)throws IOException{
        if(offset<0||length<0||length>8<<20||offset>total-length)
            throw new IOException("Invalid update verification range.");
        Set<String> allowed=Collections.singleton("dl.octowow.st");
        HttpURLConnection connection=open(url,allowed,offset,offset+length,true);
        try{String range="bytes "+offset+"-"+(offset+length-1)+"/"+total;
            // Both the 206 status and the exact Content-Range text are required; any other reply,
            // including a full 200 body, is refused.
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL||
                    !range.equals(connection.getHeaderField("Content-Range")))
                throw new IOException("Update server did not provide the required verification range.");
            byte[] out=new byte[length];
            try(InputStream in=connection.getInputStream()){
                for(int done=0;done<length;){check();int n=in.read(out,done,Math.min(65536,length-done));
                    if(n<0)throw new EOFException("Update verification interrupted.");done+=n;}
                if(in.read()!=-1)throw new IOException("Update verification range is too large.");
            }
            return out;
        }finally{connection.disconnect();}
    }
    /**
     * Always keeps 256 MiB free beyond bytes; for example 60 MiB needs 316 MiB, reported as 0.31
     * GiB.
     */
    private void requireSpace(long bytes)throws IOException{
        long available=space.available(root),reserve=256L<<20;
        if(available<bytes+reserve)throw new IOException(String.format(Locale.ROOT,
                "Not enough storage for this update. Need %.2f GiB free.",(bytes+reserve)/1_073_741_824.0));
    }
    /**
     * Polled throughout all loops; both the Cancel hook and a thread interrupt end the work with
     * the same exception.
     */
    private void check()throws InterruptedIOException{if(cancel.cancelled()||Thread.currentThread().isInterrupted())
        throw new InterruptedIOException("Update paused.");}
    /**
     * Fails if d is a symbolic link or cannot be made a directory; an existing directory passes.
     */
    static void mkdir(File d)throws IOException{if(Files.isSymbolicLink(d.toPath())||!d.isDirectory()&&!d.mkdirs())
        throw new IOException("Cannot create update folder.");}
    /**
     * Refuses a missing file, a symbolic link, or one longer than max bytes before reading it as
     * UTF-8.
     */
    static String read(File f,int max)throws IOException{if(!f.isFile()||Files.isSymbolicLink(f.toPath())||f.length()>max)
        throw new IOException("Invalid update state.");
        return new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8);}
    /**
     * A missing file yields empty Properties; a link or a file over 4 MiB is refused.
     */
    static Properties load(File f)throws IOException{Properties p=new Properties();
        if(!f.exists())return p;if(Files.isSymbolicLink(f.toPath())||f.length()>(4<<20))
            throw new IOException("Invalid update state.");
        try(InputStream in=new FileInputStream(f)){p.load(in);}return p;}
    /**
     * Properties are serialized in memory first so the file is replaced through write's atomic
     * rename.
     */
    static void save(File f,Properties p)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();
        p.store(out,null);write(f,out.toByteArray());}
    static void write(File f,byte[] data)throws IOException{mkdir(f.getParentFile());
        if(Files.isSymbolicLink(f.toPath()))throw new IOException("Unsafe update state.");
        // The temp file sits in the target's own folder so the atomic move stays on one
        // filesystem; data is synced before the rename, and the finally removes the temp file if
        // the move fails.
        Path temp=Files.createTempFile(f.getParentFile().toPath(),".imito-state-",".tmp");
        try{try(FileOutputStream out=new FileOutputStream(temp.toFile())){out.write(data);
                out.getFD().sync();}Files.move(temp,f.toPath(),StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        }finally{Files.deleteIfExists(temp);}}
}
