package com.allavel.client.core.music;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most ONE music source playing.
 *
 * <p>Every source registers here; every {@link #select} stops each source that no
 * longer owns playback and starts the newly selected one — or nothing, when the
 * selection is not a registered id. A repeated select starts nothing and stops
 * nothing, so duplicate switch events can neither restart a track nor double-stop.
 */
public final class SingleOwner {

    /** One controllable music source; identified by its registration id. */
    public interface Source {
        /** Start playback. Only invoked on a real stopped-to-playing transition. */
        void start();
        /** Stop playback. {@code target} is the id now selected, or null. */
        void stop(String target);
    }

    /**
     * These are LinkedHashMaps, so stops run in registration order.
     */
    private final Map<String, Source> sources = new LinkedHashMap<>();
    /**
     * This map always has the same keys as sources because register fills both, so unboxing get()
     * never sees null.
     */
    private final Map<String, Boolean> started = new LinkedHashMap<>();
    private String active;

    public SingleOwner register(String id, Source source) {
        // Registering an existing id replaces its source and marks it not started. It keeps its
        // original place in the order.
        sources.put(id, source);
        started.put(id, Boolean.FALSE);
        return this;
    }

    /**
     * Select playback ownership. {@code null} — or an id with no registered source —
     * stops every source and plays none.
     *
     * @return the previously selected id, or null
     */
    public String select(String id) {
        String target = (id != null && sources.containsKey(id)) ? id : null;
        String previous = active;

        // Stop every running non-target source.
        for (Map.Entry<String, Source> e : sources.entrySet()) {
            if (!e.getKey().equals(target) && started.get(e.getKey())) {
                started.put(e.getKey(), Boolean.FALSE);
                // stop receives the id exactly as requested, which may be an unregistered id
                // rather than null.
                e.getValue().stop(id);
            }
        }
        // Start the new owner only on a real transition, so an already-playing
        // source is not restarted.
        if (target != null && !started.get(target)) {
            started.put(target, Boolean.TRUE);
            sources.get(target).start();
        }
        // An unregistered id is still recorded here, so active() can return an id that plays
        // nothing.
        active = id;
        return previous;
    }

    public String active() {
        return active;
    }

    /** Stops every running source and clears the selection. */
    public void stopAll() {
        for (Map.Entry<String, Source> e : sources.entrySet()) {
            if (started.get(e.getKey())) {
                started.put(e.getKey(), Boolean.FALSE);
                e.getValue().stop(null);
            }
        }
        active = null;
    }
}
