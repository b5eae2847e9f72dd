/*
 * Turns one line of helper stdout into a MediaReading by rejecting oversize, blank or non-object
 * input, then checking the keys unavailable, error and none in that order before building a
 * snapshot. The str, bool and millis helpers are lenient on purpose: a missing or wrongly typed
 * field becomes null, false or -1 rather than an error, so one odd field never discards a whole
 * snapshot.
 */
package com.allavel.client.core.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Shared JSON line decoding for media provider helpers. Display fields are
 * cleaned and bounded at this boundary.
 */
final class MediaJson {

    private MediaJson() {
    }

    /** Parse one helper line into a {@link MediaReading}. */
    static MediaReading parse(String line, long nowMs) {
        if (line == null) {
            return MediaReading.error("empty line");
        }
        // The length check runs on the raw line before trimming, so a line over 64 KiB fails even
        // if it is mostly whitespace.
        if (line.length() > MediaText.MAX_LINE) {
            return MediaReading.error("line too long");
        }
        String t = line.trim();
        if (t.isEmpty()) {
            return MediaReading.error("empty line");
        }
        final JsonElement root;
        try {
            root = new JsonParser().parse(t);
        } catch (RuntimeException | StackOverflowError e) {
            return MediaReading.error("not JSON");
        }
        if (root == null || !root.isJsonObject()) {
            return MediaReading.error("not a JSON object");
        }
        JsonObject o = root.getAsJsonObject();
        // Key order sets precedence: {"error":"x","none":true} yields ERROR, and any line with
        // "unavailable" is terminal whatever else it has.
        if (o.has("unavailable")) {
            return MediaReading.unavailable(str(o.get("unavailable")));
        }
        if (o.has("error")) {
            return MediaReading.error(str(o.get("error")));
        }
        if (bool(o.get("none"))) {
            return MediaReading.none();
        }
        // A snapshot must carry a title or a status.
        if (!o.has("title") && !o.has("status")) {
            return MediaReading.error("unrecognized line");
        }
        MediaSnapshot s = new MediaSnapshot(
                MediaText.clean(str(o.get("title"))),
                MediaText.clean(str(o.get("artist"))),
                MediaText.clean(str(o.get("player"))),
                MediaText.status(str(o.get("status"))),
                millis(o.get("positionMs")),
                millis(o.get("durationMs")),
                nowMs,
                bool(o.get("canPlayPause")),
                bool(o.get("canNext")),
                bool(o.get("canPrevious")));
        return MediaReading.snapshot(s);
    }

    /** A string field, or null for absent/null/wrong-typed. */
    private static String str(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isString() ? p.getAsString() : null;
    }

    private static boolean bool(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Only a JSON boolean true counts; the string "true" reads as false.
        return p.isBoolean() && p.getAsBoolean();
    }

    /** A millisecond field: non-negative and within bounds; else -1. */
    private static long millis(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return -1L;
        }
        try {
            JsonPrimitive p = e.getAsJsonPrimitive();
            // A numeric string is accepted too: "12.9" parses and the long cast truncates it to
            // 12, while a boolean primitive fails Double.parseDouble and yields -1.
            double d = p.isNumber() ? p.getAsDouble()
                    : Double.parseDouble(p.getAsString().trim());
            // NaN needs its own test because every comparison with it is false.
            if (Double.isNaN(d) || d < 0 || d > 10_000_000_000_000d) {
                return -1L;
            }
            return MediaText.capMillis((long) d);
        } catch (RuntimeException ex) {
            return -1L;
        }
    }
}
