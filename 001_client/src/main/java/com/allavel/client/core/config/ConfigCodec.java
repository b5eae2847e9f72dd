package com.allavel.client.core.config;

import com.allavel.client.core.hud.HudPlacement;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes/decodes the config tree as {@code schemaVersion} plus {@code modules}.
 *
 * Tolerant decode: a broken module keeps its defaults and broken fields keep
 * their defaults.
 */
public final class ConfigCodec {
    /**
     * encode() stamps this value, while ConfigFile.load compares against the migrator's current
     * version. The two must agree, or saved files will look old or newer on the next load.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String VERSION_KEY = "schemaVersion";

    private ConfigCodec() {}

    /** The full config tree as a schemaVersion-stamped JSON object. */
    public static JsonObject encode(ClientConfig config) {
        JsonObject root = new JsonObject();
        root.addProperty(VERSION_KEY, SCHEMA_VERSION);
        JsonObject modules = new JsonObject();
        for (ModuleState m : config.modules()) {
            JsonObject o = new JsonObject();
            o.addProperty("enabled", m.enabled());
            // The "hud" object is written only for modules that have a HUD, and decodeInto only
            // reads it for those.
            if (m.hasHud()) o.add("hud", m.placement().write());
            JsonObject settings = new JsonObject();
            for (Setting<?> s : m.settings()) settings.add(s.key(), s.write());
            o.add("settings", settings);
            modules.add(m.id(), o);
        }
        root.add("modules", modules);
        return root;
    }

    /**
     * Loads stored values into the live config, repairing anything broken in
     * place. Returns the ids of repaired values (empty = clean load).
     */
    public static List<String> decodeInto(JsonObject root, ClientConfig config) {
        List<String> repaired = new ArrayList<>();
        JsonObject modules = root.has("modules") && root.get("modules").isJsonObject()
                ? root.getAsJsonObject("modules") : null;
        // A missing or non-object "modules" resets every module and reports a single entry.
        if (modules == null) {
            repaired.add("modules: missing, using defaults");
            config.resetAll();
            return repaired;
        }

        for (ModuleState m : config.modules()) {
            JsonElement element = modules.get(m.id());
            // A module absent from the file resets silently. Only a present value that is not an
            // object is reported.
            if (element == null || !element.isJsonObject()) {
                m.resetAll();
                if (element != null) repaired.add(m.id() + ": not an object");
                continue;
            }
            JsonObject o = element.getAsJsonObject();

            JsonElement enabled = o.get("enabled");
            // Only a JSON boolean is accepted. A string "true" resets to the default and is
            // reported.
            if (enabled instanceof JsonPrimitive && ((JsonPrimitive) enabled).isBoolean()) {
                m.setEnabled(enabled.getAsBoolean());
            } else {
                m.setEnabled(m.defaultEnabled());
                repaired.add(m.id() + ".enabled");
            }

            if (m.hasHud()) {
                HudPlacement placement = HudPlacement.read(o.get("hud"));
                if (placement != null) m.placement().copyFrom(placement);
                else { m.resetPlacement(); repaired.add(m.id() + ".hud"); }
            }

            JsonObject settings = o.has("settings") && o.get("settings").isJsonObject()
                    ? o.getAsJsonObject("settings") : new JsonObject();
            for (Setting<?> s : m.settings()) {
                JsonElement value = settings.get(s.key());
                // A value that is absent and fails read() is not reported. Only a present but
                // rejected value is listed.
                if (!s.read(value) && value != null) repaired.add(m.id() + ".settings." + s.key());
            }
            // Unknown ids under "settings" are ignored; the live config never sees them.
        }
        return repaired;
    }
}
