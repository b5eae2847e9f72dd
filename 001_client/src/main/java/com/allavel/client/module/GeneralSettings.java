package com.allavel.client.module;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ModuleState;
import com.allavel.client.core.hud.Palette;

/**
 * Global client preferences.
 */
public final class GeneralSettings {

    /**
     * ModuleRegistry registers this state separately. It starts enabled and has no HUD placement.
     */
    public final ModuleState state = new ModuleState("general", true, null);

    /**
     * Each setting is stored under its key in the "general" state, so renaming a key drops saved
     * values.
     */
    public final BoolSetting titleBadge = state.add(new BoolSetting("titleBadge", true));
    /** Snap moving HUD elements to alignment guides while editing. */
    public final BoolSetting snapping = state.add(new BoolSetting("snapping", true));
    /** Color palette for HUD chrome. */
    public final ChoiceSetting palette = state.add(new ChoiceSetting("palette", "default", Palette.NAMES));
    /** Skip UI animations. */
    public final BoolSetting reducedMotion = state.add(new BoolSetting("reducedMotion", false));
    /** Opt-out usage telemetry. */
    public final BoolSetting telemetry = state.add(new BoolSetting("telemetry", true));

    /**
     * The palette is resolved from its stored name on every call.
     */
    public Palette colors() {
        return Palette.of(palette.get());
    }

    public boolean reducedMotion() {
        return reducedMotion.on();
    }
}
