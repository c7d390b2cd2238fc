/*
 * Parses and checks JSON update lists from several client providers, and turns them into read-only
 * lists of files to download. Three providers are handed to their own parsers. The rest go through
 * schema, source, path, size and chunk checks, and `managedPath` filters out files the updater
 * must not overwrite. Each download URL must pass `validateUrl` against a host set that starts
 * with the list's own host. `Resolver` maps the manifest's relative paths onto an existing client
 * folder without case sensitivity, and refuses links and escapes. `fingerprint` is the SHA-256 of
 * the raw body, so any changed byte gives a new fingerprint.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientUpdateManifest {
    // Maps each path component case-insensitively onto the names already present on disk.
    static final class Resolver {
        /**
         * `prefix` ends with a separator, so a sibling folder whose name only starts with the
         * root's name (root "Client", sibling "Client2") fails the `startsWith` check in
         * `resolve`.
         */
        private final File root; private final String prefix;
        /**
         * Keyed by parent directory path. Each value maps a lower-cased child name to its real
         * spelling on disk, or to null when two children differ only in case.
         */
        private final Map<String, Map<String, String>> directories = new HashMap<>();
        Resolver(File root) throws IOException {
            // This checks the path as given, before `getCanonicalFile` would silently follow a
            // link at the root itself.
            if (Files.isSymbolicLink(root.toPath())) throw new IOException("Unsafe linked client path.");
            this.root = root.getCanonicalFile(); this.prefix = this.root.getPath() + File.separator;
        }
        /**
         * Walks the path one component at a time, replacing each with the spelling found on disk.
         * For example, "data/ENUS/x.mpq" under a root holding "Data/enUS" yields
         * "Data/enUS/x.mpq". Components that do not exist keep the caller's spelling, so the
         * result may name a file that does not exist yet.
         */
        File resolve(String path) throws IOException {
            validatePath(path); File parent = root;
            // The root is checked again on every call, because one `Resolver` can serve many calls
            // after it is built.
            if (Files.isSymbolicLink(parent.toPath()) || !parent.equals(parent.getCanonicalFile())) throw new IOException("Unsafe linked client path.");
            for (String component : path.split("/")) {
                Map<String, String> entries = directories.get(parent.getPath());
                if (entries == null) {
                    entries = new HashMap<>(); String[] children = parent.list();
                    // `list()` returns null both for a missing folder and for an unreadable one.
                    // Only the existing-but-unreadable case fails. A missing folder leaves an
                    // empty map, so its components are taken as given.
                    if (children == null && parent.exists()) throw new IOException("Cannot read client folder.");
                    if (children != null) for (String child : children) {
                        // A case-only duplicate stores null. The walk fails only if that ambiguous
                        // name is actually requested.
                        String key = child.toLowerCase(Locale.ROOT); if (entries.containsKey(key)) child = null;
                        entries.put(key, child);
                    }
                    directories.put(parent.getPath(), entries);
                }
                // A name not on disk is remembered with the requested spelling, so a later request
                // that differs only in case resolves to the same new file.
                String key = component.toLowerCase(Locale.ROOT); if (!entries.containsKey(key)) entries.put(key, component);
                String exact = entries.get(key);
                if (exact == null) throw new IOException("Ambiguous client file names.");
                // Every step is checked, not just the final one: a linked folder partway down, or
                // a canonical path leaving the root, aborts the walk.
                parent = new File(parent, exact); if (Files.isSymbolicLink(parent.toPath()) || !parent.getCanonicalPath().startsWith(prefix)) throw new IOException("Unsafe linked client path.");
            }
            return parent;
        }
    }
    /**
     * A byte range [offset, offset+size) of a file, with its lower-case SHA-256.
     */
    public static final class Chunk { public final long offset, size; public final String hash; Chunk(long offset,long size,String hash){this.offset=offset;this.size=size;this.hash=hash;} }
    public static final class Entry {
        public final String path, hash; public final long size; public final URL url; public final List<Chunk> chunks; final OctoClient.Verification octo;
        /**
         * `octo` is only set through the six-argument constructor. The manifest parser below
         * always leaves it null.
         */
        Entry(String path,String hash,long size,URL url,List<Chunk> chunks){this(path,hash,size,url,chunks,null);} Entry(String path,String hash,long size,URL url,List<Chunk> chunks,OctoClient.Verification octo){this.path=path;this.hash=hash;this.size=size;this.url=url;this.chunks=Collections.unmodifiableList(chunks);this.octo=octo;}
    }
    public final String provider, version, fingerprint, json; public final List<Entry> files; public final Set<String> hosts;
    /**
     * The fingerprint is taken from `json` exactly as received, not from the parsed entries.
     */
    ClientUpdateManifest(String provider,String version,String json,List<Entry> files,Set<String> hosts) throws IOException {
        this.provider=provider;this.version=version;this.json=json;this.files=Collections.unmodifiableList(files);
        this.hosts=Collections.unmodifiableSet(hosts);this.fingerprint=digest(json.getBytes(StandardCharsets.UTF_8));
    }
    public static ClientUpdateManifest parse(String provider,String body,URL source) throws IOException {
        if ("grimfall".equals(provider)) return GrimfallClient.parse(body, source);
        if ("octowow".equals(provider)) return OctoClient.parse(body, source);
        if ("triumvirate".equals(provider)) return TriumvirateClient.parse(body, source);
        try {
            // The limit is 4,194,304 characters (4 MiB), checked on the string length before any
            // JSON parsing.
            if (body.length()>4_194_304) throw new IOException("Update list is too large.");
            JSONObject root=new JSONObject(body); boolean epoch="epoch-reborn".equals(provider), coa="coa-community".equals(provider),privateClient="private".equals(provider);
            if(!epoch&&!coa&&!privateClient) throw new IOException("Unknown update provider.");
            // Field names depend on the provider: Epoch uses "formatVersion" and "contentVersion",
            // private uses "schema" and "clientVersion", and CoA uses "schema" and "version".
            if(root.getInt(epoch?"formatVersion":"schema")!=1) throw new IOException("This update format needs a newer app.");
            String version=root.getString(epoch?"contentVersion":privateClient?"clientVersion":"version"); if(version.isEmpty()||version.length()>128)throw new IOException("Invalid update version.");
            // The host set holds only the list's own host, so every file URL must point at that
            // same host.
            Set<String> hosts=new HashSet<>(); hosts.add(source.getHost().toLowerCase(Locale.ROOT));
            if(epoch&&!source.toString().equals("https://updates.project-epoch.org/api/manifest"))throw new IOException("Unexpected Epoch update source."); if(coa&&!source.toString().equals("https://launcher-api.coa-development.org/downloads/client/latest.json"))throw new IOException("Unexpected CoA update source.");
            String base=epoch?root.getString("filesBaseUrl"):""; if(epoch&&!base.equals("https://updates.project-epoch.org/files/"))throw new IOException("Unexpected Epoch file source.");
            JSONArray files=root.getJSONArray("files"); if(files.length()<1||files.length()>20_000)throw new IOException("Invalid update file count.");
            Set<String> seen=new HashSet<>(); List<Entry> entries=new ArrayList<>(); long total=0;int chunkTotal=0;
            for(int i=0;i<files.length();i++){
                // Duplicates are detected case-insensitively, matching how `Resolver` folds case
                // on disk.
                JSONObject file=files.getJSONObject(i); String path=file.getString("path"); validatePath(path); if(!seen.add(path.toLowerCase(Locale.ROOT)))throw new IOException("Duplicate update path.");
                // Each file may be up to 16 GiB, and the running total up to 128 GiB. `total`
                // grows before `managedPath` is checked, so skipped files count too. For example,
                // nine files of 16 GiB fail on the ninth (144 GiB).
                long size=file.getLong("size"); String hash=validHash(file.getString("sha256")); if(size<0||size>16L*1024*1024*1024||(total+=size)>128L*1024*1024*1024)throw new IOException("Invalid update size.");
                // Skipped files still sit in `seen`, so the marker check at the end sees them.
                if(!managedPath(provider,path)) continue; URL url;
                // Epoch percent-encodes the path onto the base ("Data/patch A.mpq" becomes
                // "Data/patch%20A.mpq"). CoA addresses objects by their hash. Private lists must
                // give "files/<path>" relative to the source. '+' is escaped before decoding, so
                // it compares as a literal '+'.
                if(epoch) url=new URL(base+new URI(null,null,path,null).toASCIIString());
                else if(coa) url=new URL("https://launcher-api.coa-development.org/downloads/client/objects/"+hash);
                else { String relative=file.getString("url"); if(!relative.startsWith("files/")||!URLDecoder.decode(relative.replace("+","%2B"),"UTF-8").equals("files/"+path))throw new IOException("Invalid update URL."); url=new URL(source,relative); }
                validateUrl(url,hosts);
                List<Chunk> chunks=new ArrayList<>(); JSONArray rows=file.optJSONArray("chunks");
                // Chunks must start at 0, follow one another with no gaps, be 1 byte to 64 MiB
                // each, never run past `size`, and add up to `size`. Rows are counted across the
                // whole list, up to 100,000. For example, a 100 MiB file passes with (0, 64 MiB)
                // and (64 MiB, 36 MiB). A zero-size file passes only with an empty chunk array.
                if(rows!=null){ chunkTotal+=rows.length(); if(chunkTotal>100_000)throw new IOException("Too many update parts."); long expected=0; for(int j=0;j<rows.length();j++){ JSONObject row=rows.getJSONObject(j); long offset=row.getLong("offset"),span=row.getLong("size"); if(offset!=expected||span<=0||span>64L*1024*1024||span>size-expected)throw new IOException("Invalid update part layout."); chunks.add(new Chunk(offset,span,validHash(row.getString("sha256")))); expected+=span; } if(expected!=size)throw new IOException("Incomplete update parts."); }
                entries.add(new Entry(path,hash,size,url,chunks));
            }
            // Epoch and CoA lists must name their marker file (matched in lower case). This fails
            // even when every other entry was filtered out.
            if(entries.isEmpty()||(epoch&&!seen.contains("epochconnection.dll"))||(coa&&!seen.contains("ascension.exe")))throw new IOException("Wrong or empty client update.");
            return new ClientUpdateManifest(provider,version,body,entries,hosts);
        } catch(JSONException | URISyntaxException | IllegalArgumentException e){throw new IOException("Invalid client update list.",e);}
    }
    /**
     * Returns whether the updater may write this path. User settings, caches, logs, addons,
     * dot-paths, config-type extensions and the listed Direct3D, DXGI, OpenGL and Vulkan DLL names
     * are always refused, before any provider rule.
     */
    public static boolean managedPath(String provider,String path){
        String lower=path.toLowerCase(Locale.ROOT), name=lower.substring(lower.lastIndexOf('/')+1);
        if(lower.startsWith("wtf/")||lower.startsWith("cache/")||lower.startsWith("logs/")||lower.startsWith("errors/")||lower.startsWith("interface/addons/")||lower.startsWith(".")||name.endsWith(".log")||name.endsWith(".wtf")||name.endsWith(".ini")||name.endsWith(".conf")||name.endsWith(".cfg")||Arrays.asList("d3d8.dll","d3d9.dll","d3d10.dll","d3d10core.dll","d3d11.dll","d3d12.dll","dxgi.dll","opengl32.dll","vulkan-1.dll").contains(name)) return false;
        // Under data/, only these are accepted: .mpq archives, files named listarchive, two
        // Grimfall extension DLLs, .json and .loc files under data/content/, and .avi files in a
        // four-letter locale folder, such as "data/enus/interface/cinematics/intro.avi".
        if(lower.startsWith("data/")) return lower.endsWith(".mpq")||name.equals("listarchive")||"grimfall".equals(provider)&&Arrays.asList("data/extensions/clientextensions.dll","data/extensions/discord_game_sdk.dll").contains(lower)||lower.startsWith("data/content/")&&(name.endsWith(".json")||name.endsWith(".loc"))||lower.matches("data/[a-z]{4}/interface/cinematics/[^/]+\\.avi");
        if(lower.startsWith("interface/")) return lower.startsWith("interface/glues/")||lower.startsWith("interface/gluexml/");
        // Any other path containing a slash is refused, so the provider rules below only ever see
        // root-level files.
        if(lower.startsWith("fonts/")) return name.endsWith(".ttf"); if(lower.indexOf('/')>=0)return false;
        if("epoch-reborn".equals(provider))return lower.equals("wow.exe")||lower.equals("epochconnection.dll");
        // Each known provider has a fixed allowlist of root files. Any other provider, such as
        // "private", accepts every root .exe or .dll.
        if("grimfall".equals(provider))return lower.equals("wow.exe"); if("triumvirate".equals(provider))return Arrays.asList("wow.exe","awesomewotlklib.dll","skia.dll","clientext.dll","questlogext.dll").contains(lower); if("coa-community".equals(provider))return Arrays.asList("ascension.exe","extensions.dll","mmgr64.exe","ascension.ok","client-release.json","discord_game_sdk.dll","divxdecoder.dll","divxtac.dll","wowerror.exe").contains(lower); return lower.endsWith(".exe")||lower.endsWith(".dll");
    }
    /**
     * Accepts only https on the default port or 443, with no user info and no fragment, and a host
     * (lower-cased) that is in `hosts`.
     */
    public static void validateUrl(URL url,Set<String> hosts)throws IOException{if(!"https".equals(url.getProtocol())||url.getUserInfo()!=null||url.getRef()!=null||(url.getPort()!=-1&&url.getPort()!=443)||!hosts.contains(url.getHost().toLowerCase(Locale.ROOT)))throw new IOException("Untrusted update address.");}
    public static void validatePath(String path) throws IOException {
        if(path.isEmpty()||path.length()>240||path.startsWith("/")||path.contains("\\")||path.contains(":")||path.contains("%")||path.contains("?")||path.contains("#"))throw new IOException("Unsafe update path.");
        // `split` with -1 keeps empty trailing parts, so "a/" and "a//b" fail. Parts ending in a
        // dot or space, and parts with control characters, are refused.
        for(String part:path.split("/",-1))if(part.isEmpty()||part.equals(".")||part.equals("..")||part.endsWith(".")||part.endsWith(" ")||part.chars().anyMatch(ch->ch<32||ch==127))throw new IOException("Unsafe update path.");
    }
    /**
     * Builds a new `Resolver` on every call, so no directory listings are cached between calls.
     */
    public static File resolve(File root,String path)throws IOException{return new Resolver(root).resolve(path);}
    /**
     * Accepts 64 hex digits in either case and returns them in lower case, so comparisons can use
     * plain `equals`.
     */
    static String validHash(String value)throws IOException{if(!value.matches("[a-fA-F0-9]{64}"))throw new IOException("Invalid update checksum.");return value.toLowerCase(Locale.ROOT);}
    public static String digest(byte[] data)throws IOException{try{return hex(MessageDigest.getInstance("SHA-256").digest(data));}catch(Exception e){throw new IOException(e);}}
    /**
     * Emits lower-case hex, two characters per byte. For example, byte 0xAB becomes "ab" after
     * masking with 255 to drop the sign.
     */
    static String hex(byte[] data){char[] chars=new char[data.length*2];char[] table="0123456789abcdef".toCharArray();for(int i=0;i<data.length;i++){int unsigned=data[i]&255;chars[i*2]=table[unsigned>>>4];chars[i*2+1]=table[unsigned&15];}return new String(chars);}
}
