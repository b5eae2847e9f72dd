package com.allavel.client.platform;

import java.io.InputStream;
import java.util.List;

/**
 * Music playback as seen by the core. A platform without a reachable music engine may return null
 * instead of an implementation.
 */
public interface MusicControl {
    /** A snapshot of the music engine's current state. */
    final class State {
        public Object instance;
        public Track track;
        public boolean playing;
        public int nextSongDelay;
        public String situation;
        public int minDelay;
        public int maxDelay;
        /**
         * Starts as true; a platform that does not clamp the delay has to clear it.
         */
        public boolean clampsDelay = true;
    }

    /** A selectable track: a resource location plus whatever the platform resolved it to. */
    final class Track {
        public final String location;
        public final Object handle;

        /**
         * location must not be null, because equals() and hashCode() dereference it.
         */
        public Track(String location, Object handle) {
            this.location = location;
            this.handle = handle;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses only the location and ignores handle, so two resolutions of the same
            // path count as one track in sets and lists.
            return o instanceof Track && ((Track) o).location.equals(location);
        }

        @Override
        public int hashCode() {
            // Matches equals(): tracks with the same location always hash alike.
            return location.hashCode();
        }

        @Override
        public String toString() {
            return location;
        }
    }

    State state();

    List<Track> tracks(String situation);

    List<String> musicEvents();

    boolean vanillaFrequency();

    String frequency();

    void setFrequency(String frequency);

    boolean play(Track track);

    void stop(int transitionTicks);

    void setNextSongDelay(int delay);

    float volume();

    float masterVolume();

    void setVolume(float volume, boolean tracksCategory);

    /** Opens a resource as a stream. */
    InputStream open(String path) throws Exception;

    String vanillaName(String name);

    boolean paused();
}
