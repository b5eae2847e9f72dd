package com.allavel.client.core.hud;

import com.allavel.client.core.config.ModuleState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-server HUD profiles: named setups of module states and placements,
 * chosen by the address of the server being joined. Plain data, no
 * Minecraft classes, so the resolution and persistence round trip is
 * testable; applying a profile to live modules is left to the caller.
 *
 * Addresses are compared trimmed and lowercase, with the default port and
 * trailing dots dropped. Rules match the exact host, then the host without
 * its port, then wildcard rules ("*.domain") from the most specific domain
 * outward.
 */
public final class HudProfiles {
    public static final int VERSION = 1;
    public static final int MAX_PROFILES = 32;
    public static final int MAX_RULES = 256;

    /** One module's saved state within a profile. */
    public static final class Entry {
        public final boolean enabled;
        public final HudPlacement placement;

        public Entry(boolean enabled, HudPlacement placement) {
            this.enabled = enabled;
            // The placement is copied, so later edits to the module's live placement do not change
            // the saved profile.
            this.placement = placement.copy();
        }
    }

    /** A named set of module entries. */
    public static final class Profile {
        public final String name;
        /**
         * Insertion order here sets the order modules are written in.
         */
        final Map<String, Entry> modules = new LinkedHashMap<>();

        Profile(String name) { this.name = name; }

        public Map<String, Entry> modules() { return Collections.unmodifiableMap(modules); }
    }

    private final Path file;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    /** Host (lowercase) to profile name. */
    private final Map<String, String> rules = new LinkedHashMap<>();
    private String otherServers;

    public HudProfiles(Path file) { this.file = file; }

    public Path file() { return file; }

    /** Profiles in insertion order. */
    public List<Profile> all() { return Collections.unmodifiableList(new ArrayList<>(profiles.values())); }

    public Profile get(String name) { return name == null ? null : profiles.get(name); }

    /**
     * Captures the given modules under a name, replacing any profile with the
     * same name. Returns null when the name cap would be exceeded.
     */
    public Profile capture(String name, Collection<ModuleState> states) {
        // At the cap, replacing an existing name is still allowed, and put keeps that profile's
        // position. Only new names are refused.
        if (!profiles.containsKey(name) && profiles.size() >= MAX_PROFILES) return null;
        // A fresh Profile replaces the old one, so modules not captured this time are dropped, not
        // merged.
        Profile profile = new Profile(name);
        for (ModuleState state : states) {
            // Only modules with a HUD are saved.
            if (!state.hasHud()) continue;
            profile.modules.put(state.id(), new Entry(state.enabled(), state.placement()));
        }
        profiles.put(name, profile);
        return profile;
    }

    /** Deletes a profile and the rules that name it. */
    public boolean delete(String name) {
        if (profiles.remove(name) == null) return false;
        // Removing through the values view removes every rule that names the profile.
        rules.values().removeAll(Collections.singleton(name));
        if (name.equals(otherServers)) otherServers = null;
        return true;
    }

    /** Renames a profile, keeping its rules pointed at it. */
    public boolean rename(String from, String to) {
        // The new name must be non-blank and unused, and from must exist. Renaming to the same
        // name fails.
        if (to == null || to.trim().isEmpty() || profiles.containsKey(to) || !profiles.containsKey(from)) return false;
        // The map is rebuilt so the renamed profile keeps its position. A remove and put would
        // move it to the end.
        Map<String, Profile> copy = new LinkedHashMap<>(profiles);
        profiles.clear();
        for (Map.Entry<String, Profile> e : copy.entrySet()) {
            if (e.getKey().equals(from)) {
                // name is final, so a new Profile is made. It shares the same Entry objects.
                Profile renamed = new Profile(to);
                renamed.modules.putAll(e.getValue().modules);
                profiles.put(to, renamed);
            } else {
                profiles.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, String> r : rules.entrySet()) {
            if (r.getValue().equals(from)) r.setValue(to);
        }
        if (from.equals(otherServers)) otherServers = to;
        return true;
    }

    /** Makes a host load a profile, or removes its rule (null). */
    public boolean assign(String address, String profileName) {
        // Rule keys are always in host() form, wildcard keys included.
        String host = host(address);
        if (host == null) return false;
        // A null profile name removes the rule. The result says whether one existed.
        if (profileName == null) return rules.remove(host) != null;
        if (!profiles.containsKey(profileName)) return false;
        // At the cap, new hosts are refused but an existing host can still be reassigned.
        if (!rules.containsKey(host) && rules.size() >= MAX_RULES) return false;
        rules.put(host, profileName);
        return true;
    }

    /** The profile loaded on any server without a rule, or null. */
    public String otherServers() { return otherServers; }

    public void setOtherServers(String profileName) {
        // An unknown name clears the fallback, so it never names a missing profile.
        this.otherServers = profileName != null && profiles.containsKey(profileName) ? profileName : null;
    }

    public Map<String, String> rules() { return Collections.unmodifiableMap(rules); }

    /**
     * This returns the matching rule key, not the profile name; profileFor maps it.
     */
    public String ruleFor(String address) {
        String key = host(address);
        if (key == null) return null;
        if (rules.containsKey(key)) return key;
        // "some.host:1234" steps back to "some.host".
        String bare = key.indexOf(':') < 0 || key.startsWith("[") ? key : key.substring(0, key.lastIndexOf(':'));
        // A port is cut at the last colon. Addresses starting with '[' are never split.
        if (rules.containsKey(bare)) return bare;
        // Wildcard rules, from the host itself outward through its enclosing domains.
        String domain = bare;
        // For a.b.c this tries *.a.b.c, then *.b.c. It stops before *.c because no dot is left.
        while (domain.indexOf('.') > 0) {
            String wildcard = "*." + domain;
            if (rules.containsKey(wildcard)) return wildcard;
            domain = domain.substring(domain.indexOf('.') + 1);
        }
        return null;
    }

    /** The profile that should load for a host: its rule, else the fallback. */
    public String profileFor(String address) {
        if (address == null) return null;
        String rule = ruleFor(address);
        // A matching rule takes precedence over otherServers, even though both may name profiles.
        return rule != null ? rules.get(rule) : otherServers;
    }

    /** The canonical address form: trimmed, lowercase, default port and trailing dots dropped. */
    public static String host(String address) {
        if (address == null) return null;
        String h = address.trim().toLowerCase(Locale.ROOT);
        // Only the default port is dropped, and before the dots. "Host.Name.:25565 " becomes
        // "host.name".
        if (h.endsWith(":25565")) h = h.substring(0, h.length() - 6);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        // A blank address gives null, which assign and ruleFor treat as no host.
        return h.isEmpty() ? null : h;
    }

    /** Loads the file; a missing or blank file leaves no profiles, a malformed one throws. */
    public void load() throws IOException {
        // State is cleared first, so a missing file and a malformed one both leave nothing loaded.
        profiles.clear();
        rules.clear();
        otherServers = null;
        if (!Files.exists(file)) return;
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) return;
        JsonObject root;
        try {
            JsonElement parsed = new JsonParser().parse(text);
            // This IOException is not a RuntimeException, so it skips the catch below and
            // propagates unchanged.
            if (!parsed.isJsonObject()) throw new IOException("HUD profile file " + file + " is not an object");
            root = parsed.getAsJsonObject();
        } catch (RuntimeException boom) {
            throw new IOException("Malformed HUD profile file " + file + ": " + boom.getMessage(), boom);
        }
        if (root.has("profiles") && root.get("profiles").isJsonObject()) {
            for (Map.Entry<String, JsonElement> pe : root.getAsJsonObject("profiles").entrySet()) {
                // Profiles past the cap and non-object values are skipped silently. File order is
                // kept.
                if (profiles.size() >= MAX_PROFILES || !pe.getValue().isJsonObject()) continue;
                Profile profile = new Profile(pe.getKey());
                for (Map.Entry<String, JsonElement> me : pe.getValue().getAsJsonObject().entrySet()) {
                    Entry entry = decode(me.getValue());
                    // A malformed module entry is dropped on its own; the rest of the profile
                    // still loads.
                    if (entry != null) profile.modules.put(me.getKey(), entry);
                }
                profiles.put(profile.name, profile);
            }
        }
        if (root.has("servers") && root.get("servers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> re : root.getAsJsonObject("servers").entrySet()) {
                if (rules.size() >= MAX_RULES || !re.getValue().isJsonPrimitive()) continue;
                // Keys are normalised, so file keys that differ only in case, port or trailing
                // dots collapse into one. The later one wins.
                String name = re.getValue().getAsString();
                String key = host(re.getKey());
                // Profiles are read first, so a rule that names an unknown profile is dropped
                // here.
                if (key != null && profiles.containsKey(name)) rules.put(key, name);
            }
        }
        if (root.has("otherServers") && root.get("otherServers").isJsonPrimitive()) {
            // Read last, so setOtherServers can check the name against the loaded profiles.
            setOtherServers(root.get("otherServers").getAsString());
        }
    }

    private static Entry decode(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject o = element.getAsJsonObject();
        HudPlacement placement = HudPlacement.read(o.get("placement"));
        // An entry needs both a readable placement and a primitive "enabled".
        if (placement == null || !o.has("enabled") || !o.get("enabled").isJsonPrimitive()) return null;
        try {
            return new Entry(o.get("enabled").getAsBoolean(), placement);
        } catch (RuntimeException wrongType) {
            return null;
        }
    }

    /** Writes to a temporary file, then moves it into place (atomically where supported). */
    public void save() throws IOException {
        JsonObject root = new JsonObject();
        // The version is written but load does not read it.
        root.add("version", new JsonPrimitive(VERSION));
        JsonObject ps = new JsonObject();
        for (Profile p : profiles.values()) {
            JsonObject mods = new JsonObject();
            for (Map.Entry<String, Entry> me : p.modules.entrySet()) {
                JsonObject o = new JsonObject();
                o.add("enabled", new JsonPrimitive(me.getValue().enabled));
                o.add("placement", me.getValue().placement.write());
                mods.add(me.getKey(), o);
            }
            ps.add(p.name, mods);
        }
        root.add("profiles", ps);
        JsonObject rs = new JsonObject();
        for (Map.Entry<String, String> r : rules.entrySet()) rs.add(r.getKey(), new JsonPrimitive(r.getValue()));
        root.add("servers", rs);
        if (otherServers != null) root.add("otherServers", new JsonPrimitive(otherServers));
        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temporary file sits beside the target, on the same file system, so the move can be
        // atomic.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, (GSON.toJson(root) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            // Any IOException from the atomic move falls back to this plain replacing move.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Without HTML escaping, characters such as '<' and '&' in names are written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
}
