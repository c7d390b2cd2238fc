/*
 * An ordered set of environment variables. The text form is "NAME=value" pairs separated by single
 * spaces, as stored in a container's settings; put replaces a value in place, so a name keeps its
 * first position. Iteration walks the names.
 */
package com.caltania.core;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class EnvVars implements Iterable<String> {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public EnvVars() {}

    /** Parses "A=1 B=2"; a pair without '=' is skipped. */
    public EnvVars(String text) {
        if (text == null) return;
        for (String pair : text.trim().split(" +")) {
            int index = pair.indexOf('=');
            if (index > 0) vars.put(pair.substring(0, index), pair.substring(index + 1));
        }
    }

    /** Stores the value's text; a File is stored as its path. */
    public EnvVars put(String name, Object value) {
        vars.put(name, value instanceof File ? ((File) value).getPath() : String.valueOf(value));
        return this;
    }

    /** Returns the value, or null when the name is absent. */
    public String get(String name) {
        return vars.get(name);
    }

    public boolean has(String name) {
        return vars.containsKey(name);
    }

    public void remove(String name) {
        vars.remove(name);
    }

    @Override
    public Iterator<String> iterator() {
        return vars.keySet().iterator();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (var entry : vars.entrySet()) {
            if (text.length() > 0) text.append(' ');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
