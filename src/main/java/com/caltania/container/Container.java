/*
 * One Wine container: a guest home folder (<rootfs>/home/xuser-<id>, holding .wine and Desktop)
 * with its settings in the JSON file ".container" inside it. Every setting is kept in that JSON,
 * including keys this class has no getter for, so saveData writes back what creation stored.
 * Free-form extras live under "extraData".
 */
package com.caltania.container;

import com.caltania.core.WineInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Container {
    static final String CONFIG = ".container";
    public final int id;
    private final File rootDir;
    private final JSONObject data;

    Container(int id, File rootDir, JSONObject data) {
        this.id = id;
        this.rootDir = rootDir;
        this.data = data;
    }

    /** The container folder, which is also the guest user's home. */
    public File getRootDir() {
        return rootDir;
    }

    public File getUserDir() {
        return rootDir;
    }

    public String getName() { return data.optString("name"); }
    public String getScreenSize() { return data.optString("screenSize"); }
    public void setScreenSize(String screenSize) { set("screenSize", screenSize); }
    public String getEnvVars() { return data.optString("envVars"); }
    public void setEnvVars(String envVars) { set("envVars", envVars); }
    public String getGraphicsDriver() { return data.optString("graphicsDriver"); }
    public void setGraphicsDriver(String graphicsDriver) { set("graphicsDriver", graphicsDriver); }
    public String getGraphicsDriverConfig() { return data.optString("graphicsDriverConfig"); }
    public void setGraphicsDriverConfig(String config) { set("graphicsDriverConfig", config); }
    public String getDXWrapper() { return data.optString("dxwrapper"); }
    public void setDXWrapper(String dxwrapper) { set("dxwrapper", dxwrapper); }
    public String getDXWrapperConfig() { return data.optString("dxwrapperConfig"); }
    public void setDXWrapperConfig(String config) { set("dxwrapperConfig", config); }
    public String getBox64Preset() { return data.optString("box64Preset"); }
    public void setBox64Preset(String preset) { set("box64Preset", preset); }
    public String getDrives() { return data.optString("drives"); }
    public void setDrives(String drives) { set("drives", drives); }
    /** A container that never chose a build runs the main one. */
    public String getWineVersion() { return data.optString("wineVersion", WineInfo.MAIN_WINE_INFO.identifier()); }
    public void setWineVersion(String wineVersion) { set("wineVersion", wineVersion); }
    /** Null means the default CPU set. */
    public String getCPUList() { return data.isNull("cpuList") ? null : data.optString("cpuList"); }
    public void setCPUList(String cpuList) { set("cpuList", cpuList); }
    public String getCPUListWoW64() { return data.isNull("cpuListWoW64") ? null : data.optString("cpuListWoW64"); }
    public void setCPUListWoW64(String cpuList) { set("cpuListWoW64", cpuList); }

    /** Returns "" for a missing extra. */
    public String getExtra(String name) {
        JSONObject extras = data.optJSONObject("extraData");
        return extras == null ? "" : extras.optString(name);
    }

    /** A null value removes the extra. */
    public void putExtra(String name, Object value) {
        try {
            JSONObject extras = data.optJSONObject("extraData");
            if (extras == null) data.put("extraData", extras = new JSONObject());
            if (value == null) extras.remove(name);
            else extras.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Writes the settings to the container's .container file; unchecked on failure. */
    public void saveData() {
        File config = new File(rootDir, CONFIG);
        File temporary = new File(rootDir, CONFIG + ".tmp");
        try {
            Files.write(temporary.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), config.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            temporary.delete();
            throw new UncheckedIOException(e);
        }
    }

    private void set(String key, String value) {
        try {
            if (value == null) data.remove(key);
            else data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
