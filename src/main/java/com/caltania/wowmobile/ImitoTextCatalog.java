/*
 * Translates UI strings in up to three steps: exact lookup, then templates built from catalog keys
 * that contain printf-style specifiers, then recursion over separate lines. The constructor copies
 * the map and builds the templates sorted so that keys with the most literal text are tried first.
 * A template captures the argument text from the source string and puts it into the translated
 * pattern, following explicit argument positions.
 */
package com.caltania.wowmobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Translates UI strings by exact match, by format templates, or line by line. */
public final class ImitoTextCatalog {
    /**
     * Matches s, d, f, i and u conversions with an optional position, flags, width and precision,
     * such as "%1$5.2f". Other sequences, %% included, stay literal text.
     */
    private static final Pattern ARG = Pattern.compile(
            "%(?:(\\d+)\\$)?[-+ 0#]*\\d*(?:\\.\\d+)?[sdfiu]");

    private final Map<String, String> words;
    private final List<Template> templates = new ArrayList<>();

    public ImitoTextCatalog(Map<String, String> words) {
        this.words = Collections.unmodifiableMap(new HashMap<>(words));
        var keys = new ArrayList<>(this.words.keySet());
        // Sorts by literal length, longest first, then alphabetically, so the order is always the
        // same. For example, "Level %d of %d" (10 literal chars) is tried before "%d of %d" (4),
        // so the more specific key wins.
        keys.sort(Comparator
                .comparingInt((String key) -> ARG.matcher(key).replaceAll("").length())
                .reversed().thenComparing(Comparator.naturalOrder()));
        for (var key : keys)
            if (ARG.matcher(key).find())
                templates.add(new Template(key, this.words.get(key)));
    }

    public String render(String source) {
        var direct = words.get(source);
        if (direct != null) return direct;
        for (var template : templates) {
            var rendered = template.render(source);
            if (rendered != null) return rendered;
        }
        // Runs only when no whole-string match was found. The -1 limit keeps trailing empty lines,
        // so joining gives back the same number of newlines. With no change, source itself is
        // returned.
        if (source.indexOf('\n') >= 0) {
            var parts = source.split("\\n", -1);
            boolean changed = false;
            for (int index = 0; index < parts.length; index++) {
                var translated = render(parts[index]);
                changed |= !translated.equals(parts[index]);
                parts[index] = translated;
            }
            if (changed) return String.join("\n", parts);
        }
        return source;
    }

    private static final class Template {
        final Pattern pattern;
        final List<Integer> arguments = new ArrayList<>();
        final String translated;

        /**
         * Builds an anchored regex with quoted literal text and a lazy group for each specifier,
         * and records each group's argument number. Unnumbered specifiers count 1, 2 and so on,
         * and n$ uses n. For example, "%s has %d gold" gives groups for arguments [1, 2]. Groups
         * match any text, digits or not.
         */
        Template(String source, String translated) {
            this.translated = translated;
            var matcher = ARG.matcher(source);
            var expression = new StringBuilder("\\A");
            int cursor = 0;
            int automatic = 1;
            while (matcher.find()) {
                expression.append(Pattern.quote(source.substring(cursor, matcher.start())))
                        .append("(.*?)");
                int argument = matcher.group(1) == null
                        ? automatic++ : Integer.parseInt(matcher.group(1));
                arguments.add(argument);
                cursor = matcher.end();
            }
            expression.append(Pattern.quote(source.substring(cursor))).append("\\z");
            // DOTALL lets a captured argument span newlines.
            pattern = Pattern.compile(expression.toString(), Pattern.DOTALL);
        }

        /**
         * Returns null when there is no match, or when the translation refers to an argument the
         * source lacks, so the caller tries the next template. quoteReplacement keeps $ and \
         * literal. Example: with translation "%2$d Gold: %1$s", the input "Guild has 5 gold" gives
         * "5 Gold: Guild".
         */
        String render(String source) {
            var matcher = pattern.matcher(source);
            if (!matcher.matches()) return null;
            var values = new HashMap<Integer, String>();
            for (int index = 0; index < arguments.size(); index++)
                values.put(arguments.get(index), matcher.group(index + 1));
            var formatter = ARG.matcher(translated);
            var rendered = new StringBuffer();
            int automatic = 1;
            while (formatter.find()) {
                int argument = formatter.group(1) == null
                        ? automatic++ : Integer.parseInt(formatter.group(1));
                var value = values.get(argument);
                if (value == null) return null;
                formatter.appendReplacement(rendered,
                        Matcher.quoteReplacement(value));
            }
            formatter.appendTail(rendered);
            return rendered.toString();
        }
    }
}
