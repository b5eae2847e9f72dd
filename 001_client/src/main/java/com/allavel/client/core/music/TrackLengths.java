package com.allavel.client.core.music;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Measures track lengths by reading the files.
 *
 * <p>Reading happens on the caller-supplied executor; until a measurement is
 * available a lookup falls back to the shipped manifest, otherwise {@code 0},
 * and later lookups of that track answer the measured length. Measured lengths
 * are kept in memory only.
 *
 * <p>Each location is scheduled at most once; {@link #clear} drops every
 * measurement so tracks are read again.
 */
public final class TrackLengths {

    /** Opens a location for reading; returns null when it is not openable here. */
    public interface Opener {
        InputStream open(String location) throws Exception;
    }

    /** Pending marker; never a measured answer (those are positive). */
    private static final Double PENDING = -1.0;

    private final Map<String, Double> measured = new ConcurrentHashMap<>();
    private final Executor executor;

    public TrackLengths(Executor executor) {
        this.executor = executor;
    }

    /**
     * Seconds for a track, from the best currently-known source:
     * a measurement once it exists (a reading is scheduled on first lookup),
     * otherwise the shipped manifest, otherwise 0 (unknown).
     *
     * @param opener reads the track; null when the caller cannot read it
     */
    public double seconds(String location, Opener opener) {
        // Keys are normalized so different spellings of one location share a single measurement.
        String loc = MusicTracks.normalize(location);
        if (loc == null) return 0;
        Double m = measured.get(loc);
        // putIfAbsent is atomic, so only the caller that inserts PENDING schedules the read.
        if (m == null && opener != null && measured.putIfAbsent(loc, PENDING) == null) {
            Opener o = opener;
            // Failures store 0. That entry blocks a retry until clear().
            executor.execute(() -> measured.put(loc, measure(loc, o)));
            // This re-read picks up the result when the executor ran the task inline; otherwise it
            // sees PENDING.
            m = measured.get(loc);
        }
        // Both PENDING (-1) and a failed 0 fall through to the manifest.
        if (m != null && m > 0) return m;
        MusicTracks.Info known = MusicTracks.known(loc);
        return known != null ? known.seconds : 0;
    }

    /** Reads the file; failure or an unreadable file is a non-answer (0). */
    private static double measure(String location, Opener opener) {
        try (InputStream in = opener.open(location)) {
            if (in == null) return 0;
            // Buffered because OggLength issues many small reads and may fall back to one-byte
            // reads when skipping.
            double s = OggLength.seconds(new BufferedInputStream(in, 8192));
            return s > 0 ? s : 0;
        } catch (Exception | LinkageError e) {
            return 0;
        }
    }

    /** Drops every measurement. */
    public void clear() {
        // A read still running when this is called stores its result afterwards.
        measured.clear();
    }
}
