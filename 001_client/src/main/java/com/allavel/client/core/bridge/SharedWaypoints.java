package com.allavel.client.core.bridge;

import com.allavel.client.core.waypoint.Waypoint;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The accepted subset of the coordinator's `waypoints` reply. Coordinates feed straight into world
 * navigation, so an entry is only accepted when the dimension and waypoint id have fixed shapes and
 * coordinates stay inside the vanilla world. One malformed entry drops only itself.
 */
public final class SharedWaypoints {

    public static final int MAX_NAME = 32;

    /** Horizontal bound of the vanilla world. */
    private static final int COORD = 30_000_000;

    /** Dimension shape (`namespace:path`, e.g. `minecraft:overworld`, `modid:some/sub`). */
    private static final Pattern DIMENSION = Pattern.compile("^[a-z0-9_.-]{1,40}:[a-z0-9_./-]{1,60}$");
    /** Waypoint ids have the shape of a UUID. */
    private static final Pattern ID = Pattern.compile("^[0-9a-fA-F-]{36}$");

    /** One accepted entry: the coordinator's id and the working copy it maps to. */
    public static final class Entry {
        public final String id;
        public final Waypoint waypoint;

        Entry(String id, Waypoint waypoint) {
            this.id = id;
            this.waypoint = waypoint;
        }
    }

    private SharedWaypoints() {}

    /** Every entry of the reply that passes validation, in reply order. */
    public static List<Entry> parse(JsonObject reply, long now) {
        // A null reply or a missing or non-array "waypoints" gives an empty list.
        JsonElement arr = reply == null ? null : reply.get("waypoints");
        if (arr == null || !arr.isJsonArray()) return Collections.emptyList();
        List<Entry> out = new ArrayList<>();
        for (JsonElement e : arr.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            Entry entry = parseOne(e.getAsJsonObject(), now);
            if (entry != null) out.add(entry);
        }
        return out;
    }

    static Entry parseOne(JsonObject o, long now) {
        try {
            // A missing key makes get() return null, and a wrong type makes Gson throw. Both are
            // caught below, so the entry is dropped.
            String id = o.get("id").getAsString();
            // Cleaned like any other one-line label (section signs, line breaks, format/control characters).
            String name = SafeText.clean(o.get("name").getAsString(), 32);
            String dimension = o.get("dimension").getAsString();
            int x = o.get("x").getAsInt();
            int y = o.get("y").getAsInt();
            int z = o.get("z").getAsInt();
            // The id check covers only length and character set, not the dash positions.
            if (!ID.matcher(id).matches() || name.isEmpty() || !DIMENSION.matcher(dimension).matches()) {
                return null;
            }
            // y must lie in -2048..4096 inclusive, and x and z within ±30,000,000.
            if (x < -COORD || x > COORD || z < -COORD || z > COORD || y < -2048 || y > 4096) return null;
            // Only the low 24 bits are kept, so 0xFF112233 becomes 0x112233; a missing color gives
            // white.
            int color = o.has("color") ? o.get("color").getAsInt() & 0xFFFFFF : 0xFFFFFF;
            Waypoint w = new Waypoint(name, x, y, z, dimension, color);
            // Every entry from one parse gets the same creation time.
            w.created = now;
            String from = o.has("from") ? SafeText.clean(o.get("from").getAsString(), 64) : "";
            // A sender that is missing or empty after cleaning is shown as "?".
            w.sharedBy = from.isEmpty() ? "?" : from;
            return new Entry(id, w);
        } catch (RuntimeException missingOrWrongType) {
            return null;
        }
    }

    /** Whether an already-stored waypoint occupies the same place (a re-sync must never double it). */
    public static boolean contains(List<Waypoint> list, Waypoint w) {
        for (Waypoint x : list) {
            // Color, creation time and sender are ignored; the name must match exactly, including
            // case.
            if (x.x == w.x && x.y == w.y && x.z == w.z
                    && x.name.equals(w.name) && x.dimension.equals(w.dimension)) {
                return true;
            }
        }
        return false;
    }
}
