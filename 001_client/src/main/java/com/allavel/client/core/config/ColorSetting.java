/*
 * An ARGB int setting written as a hex string through Colors.toHex and read back through
 * Colors.parseHex. Any JSON value that is not a string gives null from parse.
 */
package com.allavel.client.core.config;

import com.allavel.client.core.util.Colors;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** An ARGB color, stored as a hex string. */
public final class ColorSetting extends Setting<Integer> {
    public ColorSetting(String key, int defaultArgb) { super(key, defaultArgb); }

    public int argb() { return get(); }

    @Override public JsonElement write() { return new JsonPrimitive(Colors.toHex(get())); }

    @Override protected Integer parse(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return Colors.parseHex(element.getAsString());
        }
        return null;
    }
}
