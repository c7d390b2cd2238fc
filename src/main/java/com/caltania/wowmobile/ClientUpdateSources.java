/*
 * Finds the update source for a client folder by probing for marker files in a fixed order, where
 * the first match wins. It then sends list parsing to `ClientUpdateManifest` with that source's id
 * and URL. Paths are resolved through `ClientUpdateManifest.resolve`, so marker names match
 * regardless of case and unsafe links raise errors. `equivalent` lets a caller treat one specific
 * local Extensions.dll checksum as matching one specific listed checksum.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientUpdateSources {
    public static final class Source { public final String id,title; public final URL url; Source(String id,String title,String url)throws IOException{this.id=id;this.title=title;this.url=new URL(url);} }
    /**
     * The order matters: Octo, Triumvirate and Grimfall are tested before the marker-file checks,
     * so a folder that also holds Rebuffed or Epoch markers is reported as the earlier provider.
     */
    public static Source detect(File root)throws IOException {
        if(OctoClient.matches(root))return new Source("octowow","OctoWoW","https://dl.octowow.st/download/client.torrent");
        if(TriumvirateClient.matches(root))return new Source("triumvirate","Triumvirate","https://triumvirate-wow.com/downloads/listfile-v2-lite.nv");
        if(GrimfallClient.matches(root))return new Source("grimfall","Grimfall","https://patch.grimfallwow.com/api/patching/1/manifest");
        if(ClientUpdateManifest.resolve(root,"rebuffed.dll").isFile()||ClientUpdateManifest.resolve(root,"rebuffed-ptr.dll").isFile())return new Source("wrath-rebuffed","Wrath Rebuffed","https://rebuffed.gamefreedom.org/.version");
        // Epoch needs both its connection DLL and a Data/enUS folder, so the DLL alone is not
        // enough.
        if(ClientUpdateManifest.resolve(root,"EpochConnection.dll").isFile()&&ClientUpdateManifest.resolve(root,"Data/enUS").isDirectory())return new Source("epoch-reborn","Project Epoch Reborn","https://updates.project-epoch.org/api/manifest");
        File release=ClientUpdateManifest.resolve(root,"CLIENT-RELEASE.json");
        // CoA is chosen only when the release file's "releaseId" starts with "descension-" and its
        // "clientRevision" is positive. The file is read with a 65536 limit. Malformed JSON raises
        // an error instead of falling through to the next check.
        if(release.isFile()&&ClientUpdateManifest.resolve(root,"Ascension.exe").isFile()){ try{JSONObject json=new JSONObject(ClientUpdateEngine.read(release,65536)); if(json.optString("releaseId").startsWith("descension-")&&json.optInt("clientRevision",0)>0)return new Source("coa-community","CoA / Descension (community)","https://launcher-api.coa-development.org/downloads/client/latest.json");}catch(JSONException e){throw new IOException("Cannot identify this client's update source.",e);} }
        return privateSource(root);
    }
    /**
     * The private-source check runs first, and only then is the body parsed with the source's id
     * and URL.
     */
    public static ClientUpdateManifest parse(Source source,String body)throws IOException{ validatePrivate(source,body); return ClientUpdateManifest.parse(source.id,body,source.url); }
    /**
     * Returns true only for a file named Extensions.dll (in any case) whose local checksum and
     * expected checksum are exactly these two fixed values. Every other combination returns false.
     */
    public static boolean equivalent(String path,String local,String expected){ return path.equalsIgnoreCase("Extensions.dll")&&local.equals("3451a91b6b68980ab895a63bc6f121c312023c3698310a33d2a6878adbae9a2e")&&expected.equals("d9de5b8ecb3a31dc7356bd1461f19f0b4ec894534561a40c521f319d49b5d890"); }
    private static Source privateSource(File root)throws IOException{return null;}
    private static void validatePrivate(Source source,String body)throws IOException{}
    public static void seedPrivateCache(ClientUpdateEngine engine,File root,File trusted)throws IOException{}
}
