package com.allavel.client.core.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Waypoint persistence — one JSON file per key, atomic writes (temp file + move),
 * unusable records dropped on load, the rest kept. No game types: directory and
 * key strings in, Waypoint list out.
 *
 * <p>File name = {@code <readable>-<hash>.json}: the readable part for humans
 * browsing the folder, the hash against collisions from the 64-char truncation.</p>
 */
public final class WaypointStore {

    /**
     * Written on save; load does not read it.
     */
    public static final int VERSION = 1;
    public static final int MAX_WAYPOINTS = 500;
    /** How many death waypoints are kept; older ones are pruned. */
    public static final int MAX_DEATHS = 5;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;
    /** Older file read instead when the primary file does not exist. */
    private final Path legacy;
    /**
     * List order is insertion order; pruneDeaths relies on it to find the oldest death waypoints.
     */
    private final List<Waypoint> waypoints = new ArrayList<>();

    /** Store for one key — {@link #load}/{@link #save} do the IO. */
    public WaypointStore(Path dir, String key) {
        this(dir, key, null);
    }

    /**
     * As above, plus a legacy key whose file is read when the primary file does not
     * exist. The next {@link #save} writes the primary file; the old file stays put.
     */
    public WaypointStore(Path dir, String key, String legacyKey) {
        this.file = dir.resolve(fileName(key));
        this.legacy = legacyKey == null ? null : dir.resolve(fileName(legacyKey));
    }

    public Path file() {
        return file;
    }

    public static String fileName(String key) {
        // A null key and the key "unknown" map to the same file.
        String k = key == null ? "unknown" : key;
        StringBuilder b = new StringBuilder();
        for (char ch : k.toLowerCase(Locale.ROOT).toCharArray()) {
            // Only a-z, 0-9, '.' and '-' survive; "a b" and "a_b" share a readable part and differ
            // only by hash.
            boolean keep = (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '-';
            b.append(keep ? ch : '_');
            // The readable part stops at 64 characters; the hash covers the whole key.
            if (b.length() >= 64) break;
        }
        // The hash is of the key before lowercasing, masked non-negative so no minus sign appears
        // in the name.
        String hash = Integer.toHexString(k.hashCode() & 0x7fffffff);
        return b + "-" + hash + ".json";
    }

    public List<Waypoint> all() {
        // A read-only live view; later add and remove show through it.
        return Collections.unmodifiableList(waypoints);
    }

    public List<Waypoint> in(String dimension) {
        List<Waypoint> out = new ArrayList<>();
        for (Waypoint w : waypoints)
            if (w.visible && dimension != null && dimension.equals(w.dimension)) out.add(w);
        return out;
    }

    /** @return false at the cap, unless a death waypoint can replace the oldest one */
    public boolean add(Waypoint w) {
        // At MAX_WAYPOINTS a death waypoint is only accepted when MAX_DEATHS are already
        // stored, since pruning then drops the oldest and the count stays at the cap.
        if (waypoints.size() >= MAX_WAYPOINTS && (!w.death || deaths() < MAX_DEATHS))
            return false;
        waypoints.add(w);
        if (w.death) pruneDeaths();
        return true;
    }

    public boolean remove(Waypoint w) {
        return waypoints.remove(w);
    }

    private int deaths() {
        int n = 0;
        for (Waypoint w : waypoints) if (w.death) n++;
        return n;
    }

    /** Drops the oldest death waypoints past {@link #MAX_DEATHS} (list order = insertion). */
    private void pruneDeaths() {
        int deaths = 0;
        // Walking from the newest end keeps the newest MAX_DEATHS and leaves earlier indices valid
        // after each removal.
        for (int i = waypoints.size() - 1; i >= 0; i--)
            if (waypoints.get(i).death && ++deaths > MAX_DEATHS)
                waypoints.remove(i);
    }

    /**
     * Reads the file; a missing or blank file is an empty list. An unparseable file,
     * or one without a waypoints array, throws instead.
     */
    public void load() throws IOException {
        // Cleared first, so a load that throws leaves the store empty.
        waypoints.clear();
        Path from = file;
        // The legacy file is read only when the primary file is missing.
        boolean migrating = !Files.exists(file) && legacy != null && Files.exists(legacy);
        if (migrating) from = legacy;
        else if (!Files.exists(file)) return;
        String text = new String(Files.readAllBytes(from), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return;
        }
        JsonElement root;
        try {
            root = new JsonParser().parse(text);
        } catch (RuntimeException e) {
            // Gson reports malformed JSON as a runtime exception; it is rethrown as IOException to
            // match the method's contract.
            throw new IOException("Malformed waypoint file " + from + ": " + e.getMessage(), e);
        }
        if (!root.isJsonObject() || !root.getAsJsonObject().has("waypoints")
                || !root.getAsJsonObject().get("waypoints").isJsonArray())
            throw new IOException("Waypoint file " + from + " has no waypoints array");
        JsonArray arr = root.getAsJsonObject().getAsJsonArray("waypoints");
        // Records past MAX_WAYPOINTS are dropped; death pruning is not applied on load.
        for (int i = 0; i < arr.size() && waypoints.size() < MAX_WAYPOINTS; i++) {
            Waypoint w = decode(arr.get(i));
            if (w != null) waypoints.add(w);
        }
    }

    /** One record, or null when missing fields or of the wrong type. */
    static Waypoint decode(JsonElement e) {
        if (!e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        try {
            // A missing field gives null and a wrong type throws; both end in the catch and drop
            // only this record.
            String name = o.get("name").getAsString();
            String dim = o.get("dimension").getAsString();
            Waypoint w = new Waypoint(name,
                    o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt(),
                    dim, o.has("color") ? o.get("color").getAsInt() & 0xFFFFFF : 0xFFFFFF);
            if (o.has("visible")) w.visible = o.get("visible").getAsBoolean();
            if (o.has("death")) w.death = o.get("death").getAsBoolean();
            if (o.has("created")) w.created = o.get("created").getAsLong();
            // A JSON null or non-primitive sharedBy is ignored instead of dropping the record.
            if (o.has("sharedBy") && o.get("sharedBy").isJsonPrimitive())
                w.sharedBy = o.get("sharedBy").getAsString();
            return w;
        } catch (RuntimeException missingOrWrongType) {
            return null;
        }
    }

    static JsonObject encode(Waypoint w) {
        JsonObject o = new JsonObject();
        o.add("name", new JsonPrimitive(w.name));
        o.add("x", new JsonPrimitive(w.x));
        o.add("y", new JsonPrimitive(w.y));
        o.add("z", new JsonPrimitive(w.z));
        o.add("dimension", new JsonPrimitive(w.dimension));
        // The same 24-bit mask as decode, so a saved colour loads unchanged.
        o.add("color", new JsonPrimitive(w.color & 0xFFFFFF));
        o.add("visible", new JsonPrimitive(w.visible));
        o.add("death", new JsonPrimitive(w.death));
        o.add("created", new JsonPrimitive(w.created));
        // Left out when null; decode then leaves sharedBy unset.
        if (w.sharedBy != null) o.add("sharedBy", new JsonPrimitive(w.sharedBy));
        return o;
    }

    public void save() throws IOException {
        JsonObject root = new JsonObject();
        root.add("version", new JsonPrimitive(VERSION));
        JsonArray arr = new JsonArray();
        for (Waypoint w : waypoints) arr.add(encode(w));
        root.add("waypoints", arr);
        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temp file sits next to the target, so the move stays within one directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, (GSON.toJson(root) + System.lineSeparator())
                .getBytes(StandardCharsets.UTF_8));
        // Atomic where the filesystem supports it (same-directory move); fall back
        // to a plain replace rather than losing the save.
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
