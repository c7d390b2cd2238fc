/*
 * Keeps the user's UI language code and resolves it from a session override or else from shared
 * preferences. It translates plain strings, format patterns, lists and views through per-language
 * JSON catalogs loaded from assets. selected() is the hub that every other method reads, so a
 * session language set by useSessionLanguage masks the stored preference until it is cleared with
 * null. Catalogs are loaded lazily, once per language, and cached for the life of the process.
 * English skips the catalog and returns the source text as it is.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImitoLanguage {
    /**
     * CODES and NAMES are parallel arrays and index() returns a position used in both, so new
     * entries must go at the same position in each.
     */
    public static final String[] CODES = {
            "en",
            "de",
            "cs",
            "pl",
            "ru",
            "it",
            "zh-CN",
            "ja",
            "tr",
            "ar",
            "es"
    };
    public static final String[] NAMES = {
            "English",
            "Deutsch",
            "Čeština",
            "Polski",
            "Русский",
            "Italiano",
            "简体中文",
            "日本語",
            "Türkçe",
            "العربية",
            "Español"
    };
    /**
     * volatile lets a value set on one thread be seen by selected() on another without locking.
     */
    private static volatile String sessionLanguage;
    /**
     * Guarded by the synchronized catalog method. Entries are never removed, so a failed load
     * stays cached as an empty or partial catalog.
     */
    private static final Map<String, ImitoTextCatalog> catalogs =
            new HashMap<>();

    /**
     * Matching is exact and case-sensitive, so null, unknown or differently cased codes fall back
     * to "en". For example, "zh-cn" returns "en".
     */
    public static String checked(String language) {
        for (var candidate : CODES) if (candidate.equals(language)) return language;
        return "en";
    }

    /**
     * The session override wins over the stored preference. ClassCastException covers a value
     * stored under this key with a non-string type.
     */
    public static String selected(Context context) {
        var session = sessionLanguage;
        if (session != null) return session;
        try {
            return checked(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("imito_language", "en"));
        } catch (ClassCastException ignored) {
            return "en";
        }
    }

    /**
     * null clears the override so that preferences are read again. An unknown code is stored as
     * "en" rather than ignored.
     */
    public static void useSessionLanguage(String language) {
        sessionLanguage = language == null ? null : checked(language);
    }

    public static void select(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("imito_language", checked(language)).apply();
    }

    public static int index(Context context) {
        var selected = selected(context);
        for (int index = 0; index < CODES.length; index++)
            if (CODES[index].equals(selected)) return index;
        return 0;
    }

    /**
     * Works on a copy, so the resources of the context passed in keep their own configuration.
     * forLanguageTag reads "zh-CN" as a language plus a region.
     */
    public static Context context(Context context) {
        var configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(selected(context)));
        // Keep the layout left-to-right for every language.
        configuration.setLayoutDirection(Locale.ENGLISH);
        return context.createConfigurationContext(configuration);
    }

    /**
     * A missing, unreadable, oversized or malformed asset still produces a catalog, and it is
     * cached, so the asset is not read again. Keys read before a failure are kept.
     */
    private static synchronized ImitoTextCatalog catalog(Context context, String language) {
        var existing = catalogs.get(language);
        if (existing != null) return existing;
        var values = new HashMap<String, String>();
        try (var input = context.getAssets()
                .open("wrathrt/localization/" + language + ".json")) {
            var output = new ByteArrayOutputStream();
            var buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The check runs before each write and rejects growth past 2 MiB. Subtracting
                // avoids overflow in the sum. For example, with 2,097,000 bytes held and count
                // 8192, 2,097,000 > 2,088,960, so it throws.
                if (output.size() > 2 * 1024 * 1024 - count)
                    throw new IOException("Language catalog too large");
                output.write(buffer, 0, count);
            }
            var json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            var keys = json.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                values.put(key, json.getString(key));
            }
        } catch (IOException | JSONException ignored) {
            Log.w("ImitoLanguage", "Language catalog unavailable; keeping English labels");
        }
        var catalog = new ImitoTextCatalog(values);
        catalogs.put(language, catalog);
        return catalog;
    }

    /**
     * null becomes "". When nothing changed, the original CharSequence object is returned, which
     * keeps any styling it carries; a translation comes back as a plain String.
     */
    public static CharSequence text(Context context, CharSequence text) {
        if (text == null) return "";
        var language = selected(context);
        if ("en".equals(language)) return text;
        var translated = catalog(context, language).render(text.toString());
        return translated.equals(text.toString()) ? text : translated;
    }

    public static String label(Context context, String text) {
        return text(context, text).toString();
    }

    /**
     * The pattern is translated first, then formatted with Locale.ROOT so numbers don't follow the
     * UI language. The translated pattern must keep specifiers that match the arguments, or
     * String.format throws.
     */
    public static String format(Context context, String pattern, Object... arguments) {
        return String.format(Locale.ROOT, label(context, pattern), arguments);
    }

    public static CharSequence[] items(Context context, CharSequence[] values) {
        var translated = new CharSequence[values.length];
        for (int index = 0; index < values.length; index++)
            translated[index] = text(context, values[index]);
        return translated;
    }

    /**
     * EditText content is user input, so it is shown untranslated, and font() leaves it alone too.
     */
    public static void set(TextView target, CharSequence text) {
        target.setText(target instanceof EditText
                ? text : text(target.getContext(), text));
        font(target);
    }

    public static void set(TextView target, int resource) {
        set(target, target.getContext().getText(resource));
    }

    /**
     * For languages other than English, this swaps the family to the default typeface but keeps
     * the current bold or italic style. First-strong direction lets Arabic text run right-to-left
     * inside the forced left-to-right layout.
     */
    public static void font(TextView target) {
        var language = selected(target.getContext());
        if ("en".equals(language) || target instanceof EditText) return;
        var current = target.getTypeface();
        int style = current == null ? Typeface.NORMAL : current.getStyle();
        target.setTypeface(Typeface.DEFAULT, style);
        target.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    }

    public static void fonts(View root) {
        if (root instanceof TextView) font((TextView) root);
        if (root instanceof ViewGroup) {
            var group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++)
                fonts(group.getChildAt(index));
        }
    }

    /**
     * Only the two known table names are accepted. The code comes from checked(), so it never
     * holds a quote. Example output: WoWImito.Display.language = "de" followed by a newline.
     */
    public static String addonConfig(Context context, String table) {
        if (!"WoWImito.Display".equals(table)
                && !"ImitoLegacy.Display".equals(table))
            throw new IllegalArgumentException("Unknown owned addon table");
        return table + ".language = \"" + selected(context) + "\"\n";
    }
}
