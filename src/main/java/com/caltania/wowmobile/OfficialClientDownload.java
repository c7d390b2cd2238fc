/*
 * The official clients that can be downloaded from scratch, and the download itself. A provider's
 * id is the update-source id that ClientUpdateSources.detect reports for its client, so a finished
 * download is recognised, and later updated, like a copied one. existing searches the storage for
 * such a client; the provider's own download folder counts only once it is complete. install
 * claims the download folder, fetches the provider's full file list (OctoWoW: the client torrent;
 * Grimfall: the base client list with the current patch manifest laid over it), compares it with
 * what is already there, checks the space, downloads the missing files and marks the folder
 * complete. Every step can be repeated, so a paused download resumes where it stopped.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class OfficialClientDownload {
    public enum Provider {
        OCTOWOW("OctoWoW", "octowow"),
        GRIMFALL("Grimfall", "grimfall");

        public final String title, id;

        Provider(String title, String id) {
            this.title = title;
            this.id = id;
        }
    }

    private static final String GRIMFALL_BASE = "https://baseclient-r2.grimfallwow.com/manifest.json";
    private static final String GRIMFALL_PATCH = "https://patch.grimfallwow.com/api/patching/1/manifest";

    private OfficialClientDownload() {
    }

    public static Provider provider(String id) throws IOException {
        for (Provider provider : Provider.values()) if (provider.id.equals(id)) return provider;
        throw new IOException("This client download is no longer available. Choose the client again.");
    }

    /**
     * A folder counts when its detected update source is the provider's. The download folder
     * itself is skipped while its download is unfinished, so a resumed download is not mistaken
     * for an existing client.
     */
    public static ClientDiscovery.Result existing(Provider provider, List<File> roots, List<File> sources,
                                                  File target, File state, BooleanSupplier cancelled) {
        return ClientDiscovery.refresh(roots, sources, folder -> {
            if (folder.getCanonicalFile().equals(target.getCanonicalFile())
                    && ClientDownloadTarget.owned(target, state, provider.id)
                    && !ClientDownloadTarget.complete(target, state, provider.id)) return false;
            ClientUpdateSources.Source source = ClientUpdateSources.detect(folder);
            return source != null && source.id.equals(provider.id);
        }, cancelled);
    }

    public static File install(Provider provider, File target, File state, ClientUpdateEngine.Cancel cancel,
                               ClientUpdateEngine.Progress progress, ClientUpdateEngine.Connections connections,
                               ClientUpdateEngine.Space space) throws IOException {
        ClientDownloadTarget.claim(target, state, provider.id);
        ClientUpdateEngine engine = new ClientUpdateEngine(target, state, cancel, progress, connections, space,
                (path, listed, actual) -> false);
        progress.report("checking", 0, 0, "Downloading the " + provider.title + " file list...");
        ClientUpdateManifest manifest;
        if (provider == Provider.GRIMFALL) {
            URL base = new URL(GRIMFALL_BASE);
            URL patch = new URL(GRIMFALL_PATCH);
            manifest = GrimfallClient.parseFull(
                    engine.fetch(base, Collections.singleton(base.getHost()), 4 * 1024 * 1024),
                    engine.fetch(patch, Collections.singleton(patch.getHost()), 4 * 1024 * 1024));
        } else {
            URL list = new URL(OctoClient.SOURCE);
            manifest = ClientUpdateManifest.parse(provider.id,
                    engine.fetch(list, Collections.singleton(list.getHost()), 4 * 1024 * 1024), list);
        }
        ClientUpdateEngine.Plan plan = engine.scan(manifest);
        ClientDownloadTarget.requireSpace(target, plan, space.available(target));
        engine.apply(plan);
        ClientDownloadTarget.finish(target, state, provider.id);
        if (provider == Provider.GRIMFALL) GrimfallClient.initializeRealm(target);
        return target;
    }
}
