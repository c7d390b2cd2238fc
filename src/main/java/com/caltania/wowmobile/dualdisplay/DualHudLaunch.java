/*
 * Builds hardware limits from the primary display mode and GL facts, and checks that a chosen
 * secondary display can host the companion activity. plan() reads the configured resolution line
 * (or the policy default) into a DualHudCanvasSettings.Plan. apply() arms the canvas store and
 * appends that plan to the addon's Display.lua. put() and get() carry the resulting layout through
 * Intent extras, and get() rejects out-of-range values. A null plan makes apply, addonConfig and
 * put do nothing.
 */
package com.caltania.wowmobile.dualdisplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.caltania.wowmobile.WrathRTDisplayPolicy;
import com.caltania.wowmobile.WrathRTHardware;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Decisions and transactional Lua writes used before starting the secondary game display. */
public final class DualHudLaunch {
    private final DualHudCanvasSettings.Limits limits;
    private final String defaultResolution; private final int measuredWidth, measuredHeight; private final boolean available;

    public DualHudLaunch(Activity owner, DualDisplayPreparation.Selection selection) {
    JSONObject facts = WrathRTHardware.facts(owner);
    Display primaryDisplay = owner.getDisplay();
    Display.Mode primaryMode = primaryDisplay == null ? null : primaryDisplay.getMode();
    // Uses the primary display's physical mode when one is reported, otherwise the policy from
    // WrathRTHardware.display.
    WrathRTDisplayPolicy policy = primaryMode == null ? WrathRTHardware.display(owner)
            : new WrathRTDisplayPolicy(primaryMode.getPhysicalWidth(), primaryMode.getPhysicalHeight(),
                    facts.optInt("maxTextureSize"), facts.optInt("maxRenderbufferSize"), facts.optInt("maxViewportWidth"),
                    facts.optInt("maxViewportHeight"));
        defaultResolution = policy.defaultsResolution();
        limits = new DualHudCanvasSettings.Limits(policy.width, policy.height, facts.optInt("maxTextureSize"),
                facts.optInt("maxRenderbufferSize"), facts.optInt("maxViewportWidth"), facts.optInt("maxViewportHeight"));
        // A null selection leaves measured sizes at 0 and makes the launcher unavailable.
        measuredWidth = selection == null ? 0 : selection.contentWidth;
        measuredHeight = selection == null ? 0 : selection.contentHeight;
    available = selection != null && DualDisplayController.enabled(owner) && hasSecondary(owner, selection.displayId);
    }

    private static boolean hasSecondary(Activity owner, int id) {
        DisplayManager manager = owner.getSystemService(DisplayManager.class);
        Display current = owner.getDisplay();
        if (manager == null || current == null) return false;
        ActivityManager activityManager = owner.getSystemService(ActivityManager.class);
        boolean policyControlled = owner.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS);
        for (Display candidate : manager.getDisplays()) {
            // The candidate must have the selected id, differ from the current display, be valid
            // and not be switched off.
            if (candidate.getDisplayId() == id && candidate.getDisplayId() != current.getDisplayId()
                    && candidate.isValid() && candidate.getState() != Display.STATE_OFF) {
                // A presentation display is accepted outright; otherwise ActivityManager is asked
                // only when the device reports the secondary-display activities feature.
                if ((candidate.getFlags() & Display.FLAG_PRESENTATION) != 0) return true;
                if (policyControlled && activityManager != null) {
                    try {
                        if (activityManager.isActivityStartAllowedOnDisplay(owner, candidate.getDisplayId(),
                                new Intent(owner, DualDisplayActivity.class))) return true;
                    } catch (SecurityException | IllegalArgumentException ignored) {
                        // Treated as not allowed on this display.
                    }
                }
            }
        }
        return false;
    }

    public DualHudCanvasSettings.Plan plan(File configured, DualHudCanvasSettings.Client client) throws IOException {
        // Null means no plan, which apply, put and addonConfig all treat as a no-op.
        if (!available || client == null) return null;
        // Without a settings file, the policy default is parsed as width and height around the
        // "x".
        if (!configured.isFile()) { String[] size=defaultResolution.split("x"); return DualHudCanvasSettings.plan(client,Integer.parseInt(size[0]),Integer.parseInt(size[1]),limits,true,true,measuredWidth,measuredHeight); }
        // Reads in 4 KiB chunks and throws before the buffer would pass 1 MiB.
        String text; try (InputStream in = Files.newInputStream(configured.toPath()); ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] buffer=new byte[4096]; for(int count;(count=in.read(buffer))!=-1;){ if(output.size()+count>1048576) throw new IOException("Game display settings are too large."); output.write(buffer,0,count); } text=new String(output.toByteArray(),StandardCharsets.UTF_8); }
        // Matches whole lines of the form SET key "WxH", ignoring case, with 3–4 digit sizes; the
        // last match wins, so SET key "1280x720" gives 1280 and 720, and no match passes 0 and 0
        // to plan.
        Matcher matcher=Pattern.compile("(?im)^[ \\t]*SET[ \\t]+"+Pattern.quote(client.key)+"[ \\t]+\"([0-9]{3,4})x([0-9]{3,4})\"[ \\t]*$").matcher(text); int w=0,h=0; while(matcher.find()){w=Integer.parseInt(matcher.group(1));h=Integer.parseInt(matcher.group(2));}
        return DualHudCanvasSettings.plan(client,w,h,limits,true,true,measuredWidth,measuredHeight);
    }

    public static String addonConfig(DualHudCanvasSettings.Plan value, String name) {
        if (value == null) return "";
        // Emits one Lua assignment per line under the given table name, plus a fresh
        // 32-hex-character token on every call.
        return "\n" + name + ".dualMainWidth = " + value.mainWidth + "\n" + name + ".dualMainHeight = " + value.mainHeight
                + "\n" + name + ".dualCanvasWidth = " + value.canvasWidth + "\n" + name + ".dualCanvasHeight = " + value.canvasHeight
                + "\n" + name + ".dualDelayedStart = true"
                + "\n" + name + ".dualLaunchToken = \"" + java.util.UUID.randomUUID().toString().replace("-", "") + "\"" + "\n";
    }

    public static void apply(File installation, DualHudCanvasSettings.Plan value) throws IOException {
        if (value == null) return;
        // The Vanilla and TBC clients use the ImitoLegacy addon folder, and all others use
        // WoWImito.
        File root=installation.getCanonicalFile(); String folder=value.client==DualHudCanvasSettings.Client.VANILLA||value.client==DualHudCanvasSettings.Client.TBC?"ImitoLegacy":"WoWImito";
        // After canonicalizing, the target must stay inside the installation root, exist, and be
        // at most 64 KiB.
        File display=new File(root,"Interface/AddOns/"+folder+"/Display.lua").getCanonicalFile(); if(!display.toPath().startsWith(root.toPath())||!display.isFile()||display.length()>65536) throw new IOException("Cannot prepare the second-screen game interface.");
        String lua=new String(Files.readAllBytes(display.toPath()),StandardCharsets.UTF_8);
        // The temp file sits in the same directory so the atomic move stays on one filesystem; the
        // finally block removes it only if the move did not happen.
        new DualHudCanvasStore(root).arm(value,true); Path tmp=Files.createTempFile(display.getParentFile().toPath(),".imito-display-",".tmp"); try { Files.write(tmp,(lua+addonConfig(value,folder+".Display")).getBytes(StandardCharsets.UTF_8)); Files.move(tmp,display.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); } finally { Files.deleteIfExists(tmp); }
    }

        public static void put(Intent intent, DualHudCanvasSettings.Plan value) {
                if (value == null) return;
                // Canvas width and height are not sent; the receiver rebuilds them from main width
                // plus HUD width.
                intent.putExtra("imito.dual.hud.mainWidth", value.mainWidth).putExtra("imito.dual.hud.mainHeight", value.mainHeight)
                        .putExtra("imito.dual.hud.hudWidth", value.hudWidth).putExtra("imito.dual.hud.desktopWidth", value.desktopWidth)
                        .putExtra("imito.dual.hud.desktopHeight", value.desktopHeight);
        }

        public static Layout get(Intent intent) {
                int mainWidth=intent.getIntExtra("imito.dual.hud.mainWidth",0), mainHeight=intent.getIntExtra("imito.dual.hud.mainHeight",0), hudWidth=intent.getIntExtra("imito.dual.hud.hudWidth",0), desktopWidth=intent.getIntExtra("imito.dual.hud.desktopWidth",0), desktopHeight=intent.getIntExtra("imito.dual.hud.desktopHeight",0);
                // Missing extras read as 0 and fail the 640 minimum. For example, 1440x1080 with
                // HUD 480 and desktop 2048x1200 passes: the sum 1920 ≤ 4032, 2048 ≥ 1984, 1200 ≥
                // 1144, and the fraction 0.75 is within 0.35–0.85.
                float fraction=mainWidth*1f/(mainWidth+hudWidth); return mainWidth<640||mainHeight<360||hudWidth<300||mainWidth>4096||hudWidth>4096||mainWidth+hudWidth>4032||mainHeight>4032||desktopWidth>4096||desktopHeight>4096||desktopWidth<mainWidth+hudWidth+64||desktopHeight<mainHeight+64||fraction<.35f||fraction>.85f?null:new Layout(mainWidth,mainHeight,hudWidth,desktopWidth,desktopHeight);
        }

        public static final class Layout { public final int mainWidth, mainHeight, hudWidth, desktopWidth, desktopHeight;
                private Layout(int mainWidth,int mainHeight,int hudWidth,int desktopWidth,int desktopHeight){this.mainWidth=mainWidth;this.mainHeight=mainHeight;this.hudWidth=hudWidth;this.desktopWidth=desktopWidth;this.desktopHeight=desktopHeight;}
                public String desktopResolution(){return desktopWidth+"x"+desktopHeight;}
                public String canvasResolution(){return (mainWidth+hudWidth)+"x"+mainHeight;}
                public float mainFraction(){return mainWidth/(float)(mainWidth+hudWidth);}
                /**
                 * Both geometry rectangles must use mainHeight, since the canvas is one row of
                 * main plus HUD.
                 */
                public boolean matches(DualHudGeometry geometry){return geometry!=null&&geometry.world.width==mainWidth&&geometry.world.height==mainHeight&&geometry.hud.width==hudWidth&&geometry.hud.height==mainHeight;} }
}
