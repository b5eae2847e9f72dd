package com.allavel.client.module.impl;

import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;

/**
 * Fullbright. The renderer's gamma is fed through {@link #modifyGamma}; the
 * toggle key (unbound by default) flips the module.
 */
public final class FullbrightModule extends Module {

    /**
     * Strength percentage 100 to 1500 in steps of 50, default 1000, which becomes a gamma of 10.0.
     */
    private final NumberSetting strength = setting(new NumberSetting("strength", 1000, 100, 1500, 50, "%"));

    private final KeySetting toggleKey = setting(new KeySetting("toggleKey", "key.keyboard.unknown"));

    private final KeyTrigger trigger = new KeyTrigger(toggleKey);

    public FullbrightModule() {
        super("fullbright", Category.VISUAL, "fullbright", false, null);
    }

    @Override
    public void tick(Game game) {
        // No enabled check here, so the key can switch the module on as well as off.
        if (trigger.pressed()) toggle();
    }

    /** Gamma override: the strength percentage as a factor while enabled,
     *  the original gamma otherwise. */
    public double modifyGamma(double gamma) {
        // The percentage becomes a factor, e.g. 1000 gives 10.0; the incoming gamma is ignored
        // while enabled.
        return enabled() ? strength.get().doubleValue() / 100.0 : gamma;
    }
}
