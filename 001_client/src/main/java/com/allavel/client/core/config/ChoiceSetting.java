/*
 * Holds one string from a fixed option list. The constructor rejects a default outside that list.
 * normalize replaces an unknown candidate with the default, and parse returns null for a stored
 * string that is not an option. cycle moves by list index and wraps with floorMod: with options a,
 * b, c and current a, cycle(-1) gives floorMod(-1, 3) = 2, which is c.
 */
package com.allavel.client.core.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A string choice from a fixed list. Unknown stored ids fall back to the default. */
public final class ChoiceSetting extends Setting<String> {
    private final List<String> options;

    public ChoiceSetting(String key, String defaultValue, String... options) {
        super(key, defaultValue);
        // The options are copied, so later changes to a passed array do not change them.
        this.options = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(options)));
        if (!this.options.contains(defaultValue)) {
            throw new IllegalArgumentException("default not in options for " + key);
        }
    }

    public List<String> options() { return options; }

    public boolean is(String option) { return get().equals(option); }

    public int index() { return options.indexOf(get()); }

    /** Steps to the next/previous option (wrapping). */
    public void cycle(int direction) {
        set(options.get(Math.floorMod(index() + direction, options.size())));
    }

    @Override protected String normalize(String candidate) {
        return options.contains(candidate) ? candidate : defaultValue();
    }

    @Override public JsonElement write() { return new JsonPrimitive(get()); }

    @Override protected String parse(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String s = element.getAsString();
            // A string outside the options yields null, just like a value of the wrong type.
            return options.contains(s) ? s : null;
        }
        return null;
    }
}
