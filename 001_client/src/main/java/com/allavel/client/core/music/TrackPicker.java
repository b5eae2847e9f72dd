package com.allavel.client.core.music;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Picks the next track for the radio engine, recognises music sound events, and
 * builds the ordered catalog entries and the location lookup.
 */
public final class TrackPicker {

    private TrackPicker() {}

    /** A resolved catalog row: the loader's own track handle plus its metadata. */
    public static final class Entry<T> {
        public final T track;
        public final MusicTracks.Info info;

        public Entry(T track, MusicTracks.Info info) {
            this.track = track;
            this.info = info;
        }
    }

    /** Provides the metadata for a location. */
    public interface Namer {
        MusicTracks.Info name(String location);
    }

    /** Maps a catalog row's handle to its stored sound-file location. */
    public interface Locator<T> {
        String location(T track);
    }

    /**
     * Resolves catalog rows to entries and orders them by title, artist, then
     * location.
     */
    public static <T> List<Entry<T>> entries(Map<String, T> byLocation, Namer names) {
        List<Entry<T>> out = new ArrayList<>();
        for (Map.Entry<String, T> e : byLocation.entrySet()) {
            // The comparator dereferences info, title and location, so the Namer must return an
            // Info with those non-null.
            out.add(new Entry<>(e.getValue(), names.name(e.getKey())));
        }
        Collections.sort(out, new Comparator<Entry<T>>() {
            @Override
            public int compare(Entry<T> a, Entry<T> b) {
                // Titles are lowercased with Locale.ROOT so the order does not depend on the
                // default locale.
                int c = a.info.title.toLowerCase(Locale.ROOT)
                        .compareTo(b.info.title.toLowerCase(Locale.ROOT));
                if (c != 0) return c;
                String aa = a.info.artist == null ? "" : a.info.artist;
                String ba = b.info.artist == null ? "" : b.info.artist;
                c = aa.compareToIgnoreCase(ba);
                // Location is the last tiebreak, so rows with equal title and artist still get a
                // fixed order.
                return c != 0 ? c : a.info.location.compareTo(b.info.location);
            }
        });
        return out;
    }

    /** The location -> handle lookup; the first track for a normalized location wins. */
    public static <T> Map<String, T> byLocation(Collection<T> tracks, Locator<T> locator) {
        Map<String, T> out = new LinkedHashMap<>();
        for (T t : tracks) {
            String loc = MusicTracks.normalize(locator.location(t));
            // Locations that normalize to null are dropped. Later duplicates keep the handle from
            // the earlier one.
            if (loc != null && !out.containsKey(loc)) out.put(loc, t);
        }
        return out;
    }

    /**
     * Picks the next track OTHER than {@code current}, uniformly among the
     * distinct others.
     *
     * @param tracks  the pool
     * @param current the track now playing, or null
     * @param random  the caller's own RNG
     * @return the chosen track; when the pool holds only {@code current}, the
     *         first track of the pool; null for a null or empty pool
     */
    public static <T> T pickOther(List<T> tracks, T current, Random random) {
        if (tracks == null || tracks.isEmpty()) return null;
        List<T> others = new ArrayList<>();
        for (T t : tracks) {
            // Pool elements must be non-null. Duplicates are collapsed, so [A, B, B, C] with
            // current A picks B or C at 1/2 each.
            if (!t.equals(current) && !others.contains(t)) others.add(t);
        }
        // Only reached when every element equals current, so this returns current again.
        if (others.isEmpty()) return tracks.get(0);
        return others.get(random.nextInt(others.size()));
    }

    /** True when {@code event} (a path or a namespaced location) is a music event. */
    public static boolean isMusicEvent(String event) {
        if (event == null) return false;
        int colon = event.indexOf(':');
        // Only the part after the first colon is tested, so "ns:music.game" and "music.game" both
        // match.
        String path = colon >= 0 ? event.substring(colon + 1) : event;
        return path.startsWith("music.");
    }
}
