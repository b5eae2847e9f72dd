package com.allavel.client.core.radio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Parsed {@code GET /api/now-playing} answer. Immutable; every field may be
 * missing or of the wrong type, which yields null (or -1 for times), never an
 * exception.
 */
public final class RadioNowPlaying {
    /** How many entries of {@code next} are parsed at most. */
    public static final int MAX_NEXT = 8;

    /** One track; every field may be null. */
    public static final class Track {
        public final String title;
        public final String artistName;
        /** Validated link (see {@code RadioText.url}), otherwise null. */
        public final String channelUrl;
        /** Validated link like {@link #channelUrl}, otherwise null. */
        public final String subscribeUrl;
        /** Channel avatar link, validated like the other links. */
        public final String avatar;
        /** Link to the original publication, validated like the other links. */
        public final String youtubeUrl;
        /** Address of the song's audio, validated like the other links. */
        public final String streamUrl;
        /** Broadcast window in epoch milliseconds; -1 = null/invalid = absent. */
        public final long startedAt;
        public final long endsAt;
        /** Playback position in milliseconds; -1 = null/invalid = absent. */
        public final long positionMs;

        Track(String title, String artistName, String channelUrl, String subscribeUrl,
              String avatar, String youtubeUrl, String streamUrl, long startedAt,
              long endsAt, long positionMs) {
            this.title = title;
            this.artistName = artistName;
            this.channelUrl = channelUrl;
            this.subscribeUrl = subscribeUrl;
            this.avatar = avatar;
            this.youtubeUrl = youtubeUrl;
            this.streamUrl = streamUrl;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.positionMs = positionMs;
        }

        /** True if both title and artist are present. */
        public boolean named() {
            return title != null && artistName != null;
        }

        /** The length as {@code endsAt - startedAt} in milliseconds, -1 = unknown. */
        public long durationMs() {
            return startedAt >= 0 && endsAt > startedAt ? endsAt - startedAt : -1;
        }

        /**
         * Identity of a song for change detection: lower-cased title and
         * artist, joined by a separator character.
         */
        public String key() {
            return (title == null ? "" : title.toLowerCase(Locale.ROOT))
                    + "\u0001"
                    + (artistName == null ? "" : artistName.toLowerCase(Locale.ROOT));
        }
    }

    public final Track now;
    public final List<Track> next;
    /** Local receive time; the anchor for position calculations. */
    public final long receivedAt;

    private RadioNowPlaying(Track now, List<Track> next, long receivedAt) {
        this.now = now;
        this.next = Collections.unmodifiableList(next);
        this.receivedAt = receivedAt;
    }

    /**
     * Parses the answer without throwing: unreadable payload or a non-object
     * root = null, every broken field = null/absent.
     */
    public static RadioNowPlaying parse(String json, long receivedAt) {
        if (json == null) {
            return null;
        }
        JsonElement parsedJson;
        try {
            parsedJson = new JsonParser().parse(json);
        } catch (RuntimeException | StackOverflowError e) {
            // Malformed or deeply nested input.
            return null;
        }
        if (parsedJson == null || !parsedJson.isJsonObject()) {
            return null;
        }
        JsonObject root = parsedJson.getAsJsonObject();
        Track now = track(root.get("now"));
        List<Track> next = new ArrayList<>();
        JsonElement nx = root.get("next");
        if (nx != null && nx.isJsonArray()) {
            JsonArray a = nx.getAsJsonArray();
            for (int i = 0; i < a.size() && next.size() < MAX_NEXT; i++) {
                Track t = track(a.get(i));
                if (t != null) {
                    next.add(t);
                }
            }
        }
        return new RadioNowPlaying(now, next, receivedAt);
    }

    private static Track track(JsonElement e) {
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        // "artist" is either an object (name and links) or a bare string.
        JsonObject artist = obj(o.get("artist"));
        String artistName = artist != null ? text(artist.get("name")) : text(o.get("artist"));
        return new Track(
                text(o.get("title")),
                artistName,
                artist == null ? null : url(artist.get("channelUrl")),
                artist == null ? null : url(artist.get("subscribeUrl")),
                artist == null ? null : url(artist.get("avatar")),
                url(o.get("youtubeUrl")),
                url(o.get("streamUrl")),
                time(o.get("startedAt")),
                time(o.get("endsAt")),
                millis(o.get("positionMs")));
    }

    private static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String str(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Only real JSON strings count; numbers and booleans are null.
        return p.isString() ? p.getAsString() : null;
    }

    /** Displayable text: the string value cleaned by {@code RadioText.clean}. */
    private static String text(JsonElement e) {
        return RadioText.clean(str(e));
    }

    /** A link validated by {@code RadioText.url}, otherwise null. */
    private static String url(JsonElement e) {
        return RadioText.url(str(e));
    }

    /** A non-negative number up to 1e13 (also given as a string), otherwise -1. */
    private static long millis(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return -1;
        }
        try {
            double d = e.getAsJsonPrimitive().isNumber()
                    ? e.getAsDouble() : Double.parseDouble(e.getAsString().trim());
            return Double.isNaN(d) || d < 0 || d > 1e13 ? -1 : (long) d;
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    /**
     * A time in epoch milliseconds, read from epoch seconds or milliseconds
     * (told apart by magnitude) given as a number or a decimal string, or from
     * an ISO-8601 string. Invalid = -1.
     */
    static long time(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return -1;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        try {
            if (p.isNumber()) {
                return epoch(p.getAsDouble());
            }
            String s = p.getAsString().trim();
            if (s.isEmpty()) {
                return -1;
            }
            char lead = s.charAt(0);
            if (lead >= '0' && lead <= '9' && s.indexOf('-') < 0 && s.indexOf(':') < 0) {
                // decimal string as a unix time (seconds or milliseconds by magnitude)
                return epoch(Double.parseDouble(s));
            }
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (RuntimeException ex) {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            }
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    /** Epoch seconds (below 1e11) or milliseconds; non-positive, NaN or above 1e15 = -1. */
    private static long epoch(double d) {
        if (Double.isNaN(d) || d <= 0 || d > 1e15) {
            return -1;
        }
        return d < 1e11 ? (long) (d * 1000) : (long) d;
    }

    /**
     * Playback position at local time {@code nowMs} in milliseconds: a base
     * plus the time elapsed since {@code receivedAt}, capped at the track's
     * length or end. The base is {@code positionMs} if present, otherwise
     * {@code receivedAt - startedAt}, otherwise 0. Without a current track = -1;
     * otherwise never negative.
     */
    public long positionMs(long nowMs) {
        if (now == null) {
            return -1;
        }
        long elapsed = Math.max(0, nowMs - receivedAt);
        long base = now.positionMs >= 0 ? now.positionMs
                : (now.startedAt >= 0 ? Math.max(0, receivedAt - now.startedAt) : 0);
        long pos = base + elapsed;
        long len = now.durationMs();
        if (len > 0) {
            pos = Math.min(pos, len);
        } else if (now.endsAt >= 0) {
            pos = Math.min(pos, base + Math.max(0, now.endsAt - receivedAt));
        }
        return Math.max(0, pos);
    }

    /**
     * Progress in 0.0..1.0, derived from {@link #positionMs(long)} and the
     * track's length. Without a current track or a known length = -1.
     */
    public double progress(long nowMs) {
        if (now == null) {
            return -1;
        }
        long len = now.durationMs();
        if (len <= 0) {
            return -1;
        }
        return Math.max(0, Math.min(1, positionMs(nowMs) / (double) len));
    }
}
