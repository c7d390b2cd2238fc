/*
 * Builds and reconciles the client's key/value settings for a mobile start. defaults produces a
 * fixed, ordered baseline that carries the given resolution. reconcile first runs the shared
 * PublicClientSettings reconciliation on the existing text, then hands a small required set, the
 * d3d API plus the scheduling entries, to WrathRTGraphicsDefaults.rewrite.
 */
package com.caltania.wowmobile;

import java.util.LinkedHashMap;
import java.util.Map;

/** Mobile-tuned TBC client baseline settings. */
public final class TbcClientSettings {
  public static Map<String, String> defaults(String startupResolution) {
    // LinkedHashMap keeps insertion order, so entries come out in the order of the table below.
    Map<String, String> settings = new LinkedHashMap<>();
    String[][] values = {{"gxApi", "d3d"}, {"gxWindow", "1"}, {"gxMaximize", "0"},
        {"gxResolution", startupResolution}, {"gxVSync", "0"}, {"gxMultisample", "1"},
        {"gxTripleBuffer", "0"}, {"gxFixLag", "0"}, {"maxFPS", "0"}, {"maxFPSBk", "15"},
        {"farclip", "177"}, {"shadowLevel", "1"}, {"shadowLOD", "0"}, {"baseMip", "1"},
        {"specular", "0"}, {"ffxGlow", "0"}, {"ffxDeath", "0"}, {"lod", "1"},
        {"smallCull", "0.07"}, {"groundEffectDensity", "16"}, {"groundEffectDist", "70"},
        {"spellEffectLevel", "0"}, {"weatherDensity", "0"}, {"textureFilteringMode", "0"},
        {"useUiScale", "1"}, {"uiScale", "1"}, {"cameraSmoothStyle", "0"}};
    for (String[] pair : values) settings.put(pair[0], pair[1]);
    allowSystemScheduling(settings, Runtime.getRuntime().availableProcessors());
    return settings;
  }

  /** Reconciles existing settings while keeping D3D and system scheduling enforced. */
  public static String reconcile(String current, String locale, WrathRTDisplayPolicy policy) {
    return reconcile(current, locale, policy, Runtime.getRuntime().availableProcessors());
  }

  /**
   * Takes the processor count as a parameter instead of querying the runtime, as the public
   * overload does.
   */
  static String reconcile(String current, String locale, WrathRTDisplayPolicy policy,
      int availableProcessors) {
    String base = PublicClientSettings.reconcile(current, locale, policy);
    Map<String, String> required = new LinkedHashMap<>();
    required.put("gxApi", "d3d");
    allowSystemScheduling(required, availableProcessors);
    return WrathRTGraphicsDefaults.rewrite(base, required);
  }

  private static void allowSystemScheduling(Map<String, String> settings, int availableProcessors) {
    settings.put("processAffinityMask", "0");
    // The count is clamped, so a reported 0 processors still writes "1"; the affinity mask is
    // always "0".
    settings.put("coresDetected", Integer.toString(Math.max(1, availableProcessors)));
  }
}
