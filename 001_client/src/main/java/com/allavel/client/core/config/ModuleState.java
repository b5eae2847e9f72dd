package com.allavel.client.core.config;

import com.allavel.client.core.hud.HudPlacement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory runtime state of one module: its enable flag, its settings and, for HUD
 * modules, its placement.
 *
 * <p>This is a plain data holder with no Minecraft dependencies.
 */
public final class ModuleState {

    private final String id;
    private final boolean defaultEnabled;
    private final HudPlacement defaultPlacement;
    private final HudPlacement placement;
    /**
     * LinkedHashMap keeps registration order, which settings() exposes.
     */
    private final Map<String, Setting<?>> settings = new LinkedHashMap<>();

    private boolean enabled;

    public ModuleState(String id, boolean defaultEnabled, HudPlacement defaultPlacement) {
        this.id = id;
        this.defaultEnabled = defaultEnabled;
        this.enabled = defaultEnabled;
        // A null default placement marks a non-HUD module; placement is then null as well, which
        // hasHud and every reset check.
        this.defaultPlacement = defaultPlacement == null ? null : defaultPlacement.copy();
        this.placement = defaultPlacement == null ? null : defaultPlacement.copy();
    }

    /** Register a setting owned by this module. Keys are unique within a module. */
    public <S extends Setting<?>> S add(S setting) {
        // The first registration stays; a duplicate key throws rather than replacing it.
        if (settings.putIfAbsent(setting.key(), setting) != null) {
            throw new IllegalArgumentException("duplicate setting '" + setting.key() + "' in module " + id);
        }
        return setting;
    }

    public String id() { return id; }

    public boolean enabled() { return enabled; }

    public void setEnabled(boolean value) { enabled = value; }

    public boolean defaultEnabled() { return defaultEnabled; }

    public boolean hasHud() { return placement != null; }

    /**
     * Returns the live object, so a caller's changes move or rescale the HUD directly.
     */
    public HudPlacement placement() { return placement; }

    /**
     * Returns defaultPlacement.copy(), never the stored field; null for non-HUD modules.
     */
    public HudPlacement defaultPlacement() { return defaultPlacement == null ? null : defaultPlacement.copy(); }

    public Collection<Setting<?>> settings() { return Collections.unmodifiableCollection(settings.values()); }

    public Setting<?> setting(String key) { return settings.get(key); }

    // --- reset operations ---

    /** Reset enabled, every setting and the placement to defaults. */
    public void resetAll() {
        // Only this reset touches the enable flag; resetSettings leaves it alone.
        enabled = defaultEnabled;
        resetSettings();
        resetPlacement();
    }

    /** Reset every setting to its default, leaving the enable flag alone. */
    public void resetSettings() {
        settings.values().forEach(Setting::reset);
    }

    /** Move to the default position and default scale. */
    public void resetPlacement() {
        if (placement != null) {
            placement.copyFrom(defaultPlacement);
        }
    }

    /** Reset only the scale, keeping the screen position. */
    public void resetScale() {
        if (placement != null) {
            // defaultPlacement is non-null whenever placement is, since both come from the same
            // constructor argument.
            placement.setScale(defaultPlacement.scale());
        }
    }

    /** True if the HUD is at its default position. */
    public boolean atDefaultPosition() {
        // Scale is not compared, so a rescaled HUD at its default anchor and offsets still counts
        // as default. Always false without a HUD.
        return placement != null && placement.anchor() == defaultPlacement.anchor()
                && placement.offsetX() == defaultPlacement.offsetX()
                && placement.offsetY() == defaultPlacement.offsetY();
    }
}
