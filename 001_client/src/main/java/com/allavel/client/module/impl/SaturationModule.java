package com.allavel.client.module.impl;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.FoodValues;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.ItemView;

/**
 * Hunger/saturation visibility. This module holds the switches and—via
 * {@link #heldFood}—the shared held-food detection.
 */
public final class SaturationModule extends Module {

    public final BoolSetting saturationOverlay = setting(new BoolSetting("saturationOverlay", true));
    public final BoolSetting foodPreview = setting(new BoolSetting("foodPreview", true));
    public final BoolSetting exhaustionBar = setting(new BoolSetting("exhaustionBar", true));
    public final BoolSetting healthPreview = setting(new BoolSetting("healthPreview", true));
    public final BoolSetting tooltips = setting(new BoolSetting("tooltips", true));
    public final ColorSetting overlayColor = setting(new ColorSetting("overlayColor", 0xFFF2C14E));
    public final ColorSetting exhaustionColor = setting(new ColorSetting("exhaustionColor", 0x66FFFFFF));

    public SaturationModule() {
        super("saturation", Category.HUD, "saturation", true, null);
    }

    /** Food values of the held item and whether eating it is risky. */
    public static final class HeldFood {
        public final FoodValues values;
        public final boolean risky;

        HeldFood(FoodValues values, boolean risky) {
            this.values = values;
            this.risky = risky;
        }
    }

    /**
     * Food the player is holding (main hand first) and can eat, or null.
     * The first hand holding food decides.
     */
    public HeldFood heldFood(Game game) {
        // Main hand first. The first hand whose item has food values decides, even when it cannot
        // be eaten.
        for (ItemView stack : new ItemView[] {game.mainHand(), game.offHand()}) {
            if (stack == null) {
                continue;
            }
            FoodValues values = game.foodValues(stack, false);
            if (values == null) {
                continue;
            }
            // Inedible food in the main hand returns null without checking the off hand.
            return game.canEat(values)
                    ? new HeldFood(values, game.riskyFood(stack)) : null;
        }
        return null;
    }

}
