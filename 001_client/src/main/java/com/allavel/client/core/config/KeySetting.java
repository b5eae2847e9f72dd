package com.allavel.client.core.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.regex.Pattern;

/** A bindable key. Stores the translation key name (eg {@code key.keyboard.g}). */
public final class KeySetting extends Setting<String> {
    /** Translation name of "no key bound". */
    public static final String NONE = "key.keyboard.unknown";

    /**
     * The whole name must match, and only lowercase letters, digits and dots may follow the
     * prefix, so "key.keyboard.G" or a trailing space is rejected.
     */
    private static final Pattern NAME = Pattern.compile("key\\.(keyboard|mouse)\\.[a-z0-9.]+");

    public KeySetting(String key, String defaultName) {
        super(key, defaultName);
        // The base constructor stores the default without normalize, so a bad default must fail
        // here or it would persist unchecked.
        if (!isValid(defaultName)) throw new IllegalArgumentException("invalid default key name for " + key);
    }

    /** @return true if the input is a syntactically valid key translation key (it may still map to nothing). */
    public static boolean isValid(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** @return true for a mouse button, false for a keyboard key. */
    public static boolean isMouse(String name) { return name.startsWith("key.mouse."); }

    public String name() { return get(); }

    public boolean isBound() { return !NONE.equals(get()); }

    /**
     * Invalid names become NONE rather than throwing, so set() with junk leaves the key unbound.
     */
    @Override protected String normalize(String candidate) { return isValid(candidate) ? candidate : NONE; }

    @Override public JsonElement write() { return new JsonPrimitive(get()); }

    @Override
    protected String parse(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String name = element.getAsString();
            // Null makes read() fall back to the default, not to NONE.
            return isValid(name) ? name : null;
        }
        return null;
    }
}
