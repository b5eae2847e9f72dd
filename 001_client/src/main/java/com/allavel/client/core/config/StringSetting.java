/*
 * Stores a free-text value that every set() and JSON read passes through normalize, which drops
 * control characters, caps the length and trims.
 */
package com.allavel.client.core.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** A bounded text setting. Strips control characters so a config value stays a single clean line. */
public final class StringSetting extends Setting<String> {
    public static final int MAX_LENGTH = 512;

    public StringSetting(String key, String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected String normalize(String candidate) {
        StringBuilder b = new StringBuilder(Math.min(candidate.length(), MAX_LENGTH));
        // The cap counts kept characters before trimming, so leading spaces use up room; for
        // example " a\tb " keeps " ab " and then trims to "ab".
        for (int i = 0; i < candidate.length() && b.length() < MAX_LENGTH; i++) {
            char c = candidate.charAt(i);
            if (c >= 0x20 && c != 0x7F) b.append(c); // drop control / DEL
        }
        return b.toString().trim();
    }

    @Override public JsonElement write() { return new JsonPrimitive(get()); }

    @Override
    protected String parse(JsonElement element) {
        // Non-string JSON returns null, so read() resets to the default.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        return null;
    }
}
