/*
 * Finds, loads and creates the Wine containers of the classic root file system. Each container is a
 * folder <rootfs>/home/xuser-<id> with its settings in ".container"; the guest home
 * <rootfs>/home/xuser is a link to the container created last. A new container gets a copy of the
 * Wine prefix template that the root file system ships in opt/wine-prefix.
 */
package com.caltania.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltania.core.Callback;
import com.caltania.core.FileUtils;
import com.caltania.xenvironment.RootFS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContainerManager {
    private static final Pattern FOLDER = Pattern.compile("xuser-([0-9]{1,9})");
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ContainerManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;

    public ContainerManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Every container whose settings load, ordered by id; empty without a root file system. */
    public ArrayList<Container> getContainers() {
        ArrayList<Container> containers = new ArrayList<>();
        File[] folders = homeDir().listFiles();
        if (folders == null) return containers;
        for (File folder : folders) {
            Matcher name = FOLDER.matcher(folder.getName());
            if (!name.matches() || Files.isSymbolicLink(folder.toPath())) continue;
            byte[] config = FileUtils.read(new File(folder, Container.CONFIG));
            if (config == null) continue;
            try {
                containers.add(new Container(Integer.parseInt(name.group(1)), folder,
                        new JSONObject(new String(config, StandardCharsets.UTF_8))));
            } catch (JSONException ignored) {
                // A container with damaged settings is not listed.
            }
        }
        containers.sort(Comparator.comparingInt(container -> container.id));
        return containers;
    }

    /** Creates the container on a worker thread; the callback runs on the main thread, with null on failure. */
    public void createContainerAsync(JSONObject data, Callback<Container> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            Container container = createContainer(data);
            main.post(() -> callback.call(container));
        });
    }

    private Container createContainer(JSONObject data) {
        File home = homeDir();
        File template = new File(RootFS.find(context).getRootDir(), "opt/wine-prefix");
        if (!template.isDirectory()) return null;
        int id = 1;
        File[] folders = home.listFiles();
        if (folders != null) for (File folder : folders) {
            Matcher name = FOLDER.matcher(folder.getName());
            if (name.matches()) id = Math.max(id, Integer.parseInt(name.group(1)) + 1);
        }
        File folder = new File(home, "xuser-" + id);
        try {
            if (!folder.mkdirs()) throw new IOException("Cannot create " + folder);
            if (!FileUtils.copy(template, new File(folder, ".wine")))
                throw new IOException("Cannot copy the Wine prefix template.");
            JSONObject config = new JSONObject(data.toString()).put("id", id);
            Container container = new Container(id, folder, config);
            container.saveData();
            Path link = new File(home, "xuser").toPath();
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(link))
                throw new IOException("The guest home is not a link.");
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get(folder.getName()));
            return container;
        } catch (IOException | JSONException | RuntimeException e) {
            FileUtils.delete(folder);
            return null;
        }
    }

    private File homeDir() {
        return new File(RootFS.find(context).getRootDir(), "home");
    }
}
