/*
 * A boolean setting written as a JSON boolean. parse accepts only a JSON boolean primitive and
 * returns null for anything else, such as the string "true" or a number. toggle writes the negated
 * current value through set.
 */
package com.allavel.client.core.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** A boolean toggle. */
public final class BoolSetting extends Setting<Boolean> {
    public BoolSetting(String key, boolean defaultValue) { super(key, defaultValue); }

    /** Variant with an explicit hidden flag. */
    public BoolSetting(String key, boolean defaultValue, boolean hidden) {
        super(key, defaultValue, hidden);
    }

    public boolean on() { return get(); }
    public void toggle() { set(!get()); }

    @Override public JsonElement write() { return new JsonPrimitive(get()); }

    @Override protected Boolean parse(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return null;
    }
}
