package com.allavel.client.module;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudPlacement;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.Draw;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for HUD elements. Each has a placement plus background / background colour / text colour /
 * shadow settings. Subclasses provide a content size ({@link #layout}) and how they paint
 * ({@link #render}).
 */
public abstract class HudModule extends Module {

    /** Standard line height for module HUDs, in pixels. */
    public static final int LINE = 9;

    /** ModuleState keys that make up the look of a HUD element. */
    public static final Set<String> STYLE_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "background", "backgroundColor", "textColor", "shadow")));

    /**
     * These are registered under the names in STYLE_KEYS, so a key renamed here must also change
     * in that set.
     */
    protected final BoolSetting background;
    protected final ColorSetting backgroundColor;
    protected final ColorSetting textColor;
    protected final BoolSetting shadow;

    /** Content box size from the last {@link #layout}. */
    protected int width;
    protected int height;

    /**
     * This short form puts the module in the HUD category with the background on by default.
     */
    protected HudModule(String id, String icon, boolean defaultEnabled, Anchor anchor, double x, double y) {
        this(id, Category.HUD, icon, defaultEnabled, true, anchor, x, y);
    }

    protected HudModule(String id, Category category, String icon, boolean defaultEnabled,
                        boolean defaultBackground, Anchor anchor, double x, double y) {
        // The default placement starts at scale 1.0.
        super(id, category, icon, defaultEnabled, new HudPlacement(anchor, x, y, 1.0));
        this.background = setting(new BoolSetting("background", defaultBackground));
        // The backdrop defaults to black at alpha 0x70 (112 of 255), and text defaults to opaque
        // white.
        this.backgroundColor = setting(new ColorSetting("backgroundColor", 0x70000000));
        this.textColor = setting(new ColorSetting("textColor", 0xFFFFFFFF));
        this.shadow = setting(new BoolSetting("shadow", true));
    }

    /**
     * Compute the current content and size; {@code width} and {@code height} must be current
     * when this returns true. Returning false means there is nothing to show and nothing is drawn.
     */
    public abstract boolean layout(Game game);

    /** Paint content at {@code (0,0)} using the {@code width × height} set by {@link #layout}.
     *  Background via {@link #drawBackground}, text via {@link #text}. */
    public abstract void render(Canvas c, Game game);

    // --- layout support -------------------------------------------------------------

    /** Placeholder size based on the module name. */
    public final void usePlaceholderSize() {
        // The name width plus 12 pixels, e.g. a 40-pixel name gives a 52 × 16 box.
        this.width = w(name()) + 12;
        this.height = 16;
    }

    public final int width() { return width; }
    public final int height() { return height; }

    /** Anchor + offset + scale in one value; convenience for drawing code. */
    public final HudPlacement placement() { return state.placement(); }

    /** Backdrop when the background toggle is on (no-op otherwise). */
    protected final void drawBackground(Canvas c) {
        // This uses the size from the last layout, so call it only after layout returned true.
        if (background.on()) {
            c.fill(0, 0, width, height, backgroundColor.argb());
        }
    }

    /** Text with the configured shadow + text colour. A fully transparent colour draws nothing. */
    protected final void text(Canvas c, String s, int x, int y) {
        text(c, s, x, y, textColor.argb());
    }

    /** Text with an explicit colour. A zero alpha draws nothing. */
    protected final void text(Canvas c, String s, int x, int y, int argb) {
        // The top byte is alpha, so e.g. 0x00FFFFFF is skipped while 0x70000000 still draws.
        if (argb >>> 24 == 0) {
            return;
        }
        // The shadow toggle is read on every draw, so changing it needs no new layout.
        c.text(s, x, y, Draw.textAlpha(argb), shadow.on());
    }

    protected static int w(String s) {
        return Draw.textWidth(s);
    }
}
