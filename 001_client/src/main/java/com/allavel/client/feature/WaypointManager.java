/*
 * Keeps the waypoint store for the world the player is in, reloading it whenever the world key
 * changes. While outside a world, or after a load fails, store stays null, every query returns
 * empty or false and nothing is saved, so an unreadable file is never overwritten. Additions and
 * removals are saved at once.
 */
package com.allavel.client.feature;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bridge.SharedWaypoints;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.core.waypoint.WaypointStore;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LoaderEnv;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class WaypointManager {
    private static String key;
    private static WaypointStore store;

    private WaypointManager() {}

    public static Path dir() {
        return LoaderEnv.get().configDir().resolve("enzonicclient").resolve("waypoints");
    }

    public static void tick(Game game) {
        String k = game.inWorld() ? game.worldKey() : null;
        // Only a change of world, including leaving one, reloads.
        if (Objects.equals(k, key)) return;

        key = k;
        // Cleared before loading so a failed load leaves no store.
        store = null;
        if (k == null) return;

        WaypointStore s = new WaypointStore(dir(), k, game.legacyWorldKey());
        try {
            s.load();
            AllavelClient.LOGGER.info("Loaded {} waypoints for {} from {}",
                    s.all().size(), k, s.file().getFileName());
        } catch (IOException e) {
            AllavelClient.LOGGER.error("Could not read waypoints for {} ({}); starting with none and not overwriting the file",
                    k, e.getMessage());
            return;
        }
        store = s;
    }

    public static boolean available() { return store != null; }

    public static List<Waypoint> all() {
        return store == null ? Collections.emptyList() : store.all();
    }

    public static List<Waypoint> in(String dimension) {
        return store == null ? Collections.emptyList() : store.in(dimension);
    }

    /**
     * Saves only when the store accepted the waypoint; a refusal is passed on as false.
     */
    public static boolean add(Waypoint w) {
        if (store == null || !store.add(w)) return false;
        save();
        return true;
    }

    public static boolean addShared(Waypoint w) {
        if (store == null) return false;
        // A waypoint already present counts as success without adding or saving.
        if (SharedWaypoints.contains(store.all(), w)) return true;
        return add(w);
    }

    public static void remove(Waypoint w) {
        if (store != null && store.remove(w)) save();
    }

    /**
     * Write errors are logged, not thrown, so callers carry on.
     */
    public static void save() {
        if (store == null) return;
        try {
            store.save();
        } catch (IOException e) {
            AllavelClient.LOGGER.error("Failed to save waypoints to {}", store.file(), e);
        }
    }

    /**
     * The colour is chosen by the current waypoint count, which is 0 when no store is loaded.
     */
    public static int nextColor() {
        return AllavelClient.modules().general.colors().waypointColor(all().size());
    }

    /**
     * Coordinates are floored to block positions and created is stamped with the current time; the
     * waypoint is returned without being added to the store.
     */
    public static Waypoint atPlayer(Game game, String name) {
        int color = nextColor();
        Waypoint w = new Waypoint(name,
                (int) Math.floor(game.playerX()),
                (int) Math.floor(game.playerY()),
                (int) Math.floor(game.playerZ()),
                game.dimension(), color);
        w.created = System.currentTimeMillis();
        return w;
    }
}
