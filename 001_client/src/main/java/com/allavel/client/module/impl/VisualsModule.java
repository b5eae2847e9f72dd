package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;

/**
 * Visual tweaks behind one module toggle: block outline, fire overlay height, clear fluid fog,
 * hit tint, held-item scale and hurt-cam, each with its own setting.
 */
public final class VisualsModule extends Module {
    /**
     * The literal 0x66000000 in outlineColor and outlineWidth must stay equal to this value.
     */
    public static final int VANILLA_OUTLINE = 0x66000000;
    public static final int VANILLA_HIT = 0x4DFF0000;

    public VisualsModule() {
        super("visuals", Category.VISUAL, "visuals", false, null);
    }

    @Override
    public boolean beta() { return true; }

    private final BoolSetting outline = setting(new BoolSetting("customOutline", true));
    private final ColorSetting outlineColor = setting(new ColorSetting("blockOutlineColor", 0xCC22C55E));
    // Line width only where the platform supports setting it.
    private final NumberSetting outlineWidth = AllavelClient.game().supports(Game.Feature.BLOCK_OUTLINE_WIDTH) ? setting(new NumberSetting("outlineWidth", 2.5, 1.0, 8.0, 0.5, "px")) : null;
    private final NumberSetting fireHeight = setting(new NumberSetting("fireHeight", 60, 0, 100, 5, "%"));
    private final BoolSetting clearFog = setting(new BoolSetting("clearFluidFog", true));
    private final BoolSetting customHit = setting(new BoolSetting("customHitColor", false));
    private final ColorSetting hitColor = setting(new ColorSetting("hitColor", 0x4DFF0000));
    /**
     * The 40 to 100 range yields a held-item scale between 0.4 and 1.0.
     */
    private final NumberSetting itemScale = setting(new NumberSetting("heldItemScale", 100, 40, 100, 5, "%"));
    private final BoolSetting noHurtCam = setting(new BoolSetting("noHurtCam", false));

    /** Whether the hurt-cam effect is suppressed. */
    public boolean noHurtCam() { return enabled() && this.noHurtCam.on(); }

    /**
     * Fire overlay vertical offset: lowers the overlay by up to 0.4 units; 100% keeps
     * vanilla's position.
     */
    public float fireOffset(float original) {
        if (!enabled()) return original;
        // Example: 60% lowers the overlay by 0.4 × 0.4 = 0.16; 0% lowers it by the full 0.4; 100%
        // by 0.
        double lowered = (1.0 - this.fireHeight.get().doubleValue() / 100.0) * 0.4;
        return (float) (original - lowered);
    }

    /** Held-item scale: smaller hands below 100%, never above. */
    public float heldItemScale() { return enabled() ? (float) (this.itemScale.get().doubleValue() / 100.0) : 1.0f; }

    /** Custom block outline: replaces vanilla's outline color with the configured one. */
    public int outlineColor(int original) {
        // Only the exact vanilla outline color is replaced; any other color passes through
        // unchanged.
        if (!enabled() || !this.outline.on() || original != 0x66000000) return original;
        return this.outlineColor.argb();
    }

    /** Outline width, applied only to outlines drawn in vanilla's or the custom outline color. */
    public float outlineWidth(float original, int originalColor) {
        if (!enabled() || !this.outline.on() || this.outlineWidth == null) return original;
        // Accepting the configured color too means outlines that were already recolored still get
        // the custom width.
        if (originalColor != 0x66000000 && originalColor != this.outlineColor.argb()) return original;
        return this.outlineWidth.floatValue();
    }

    /** Hit tint last pushed to the platform. */
    private int appliedHitKey = 0x4DFF0000;

    @Override
    public void tick(Game game) {
        // Refresh the platform's hit tint whenever the effective tint changes.
        int key = hitColorKey();
        // This runs even while the module is disabled, so turning it off reverts the key to
        // vanilla's and triggers one refresh.
        if (key != this.appliedHitKey) {
            this.appliedHitKey = key;
            AllavelClient.platform().refreshHitTint();
        }
    }

    /** Custom hit tint, or null for vanilla's. */
    public Integer hitColor() {
        return enabled() && this.customHit.on() ? this.hitColor.argb() : null;
    }

    /** Current effective hit tint; vanilla's when no override is set. */
    public int hitColorKey() {
        Integer c = hitColor();
        // The fallback equals VANILLA_HIT, which is also the initial appliedHitKey, so no refresh
        // happens until the tint actually changes.
        return c == null ? 0x4DFF0000 : c.intValue();
    }

    /**
     * Clear fluid fog: widens the fog start/end under lava and water, further in singleplayer
     * than in multiplayer.
     */
    public void fluidFog(boolean lava, float[] startEnd) {
        if (!enabled() || !this.clearFog.on()) return;
        Game g = AllavelClient.game();
        // Outside a world, the multiplayer values apply.
        boolean sp = g.inWorld() && g.singleplayer();
        if (lava) {
            // Multiplayer lava fog end comes from the platform's fire-resistance value instead of
            // a fixed distance.
            float end = sp ? 24f : AllavelClient.platform().lavaFogWithFireResistance();
            // min/max only ever widen the fog. Example for water in multiplayer: start 0.25 and
            // end 8 become -8 and 96.
            startEnd[0] = Math.min(startEnd[0], 0f);
            startEnd[1] = Math.max(startEnd[1], end);
        } else {
            float end = sp ? 192f : 96f;
            startEnd[0] = Math.min(startEnd[0], -8f);
            startEnd[1] = Math.max(startEnd[1], end);
        }
    }

    /**
     * Exponential fog densities: capped the same way. Lava is only cleared in singleplayer;
     * water is capped lower in singleplayer than in multiplayer.
     */
    public float fluidFogDensity(boolean lava, float original) {
        if (!enabled() || !this.clearFog.on()) return original;
        Game g = AllavelClient.game();
        boolean sp = g.inWorld() && g.singleplayer();
        // Lava density is left unchanged in multiplayer.
        if (lava) return sp ? Math.min(original, 0.15f) : original;
        // A lower density means thinner fog, so singleplayer water is cleared more than
        // multiplayer.
        return sp ? Math.min(original, 0.004f) : Math.min(original, 0.01f);
    }
}
