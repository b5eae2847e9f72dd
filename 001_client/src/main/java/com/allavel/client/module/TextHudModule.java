package com.allavel.client.module;

import com.allavel.client.core.hud.Anchor;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;

/**
 * A HUD element whose content is a single text line. Subclasses provide the text ({@link #text}, null
 * to hide); this handles the layout and background/shadow. Multi-line/shaped HUDs
 * (keystrokes, armor, …) extend {@link HudModule} directly.
 */
public abstract class TextHudModule extends HudModule {

    private static final int PAD_X = 5;   // horizontal text inset
    private static final int BOX_H = 16;  // box height
    /**
     * This starts empty, so a render before any successful layout draws an empty string.
     */
    private String current = "";

    protected TextHudModule(String id, String icon, boolean defaultEnabled, Anchor anchor, double x, double y) {
        super(id, icon, defaultEnabled, anchor, x, y);
    }

    protected TextHudModule(String id, Category category, String icon, boolean defaultEnabled,
                            Anchor anchor, double x, double y) {
        super(id, category, icon, defaultEnabled, true, anchor, x, y);
    }

    /** The text to show, or null to hide (no content). */
    protected abstract String text(Game game);

    @Override
    public final boolean layout(Game game) {
        // On null the previous text and size are kept, but false means nothing is drawn.
        String t = text(game);
        if (t == null) {
            return false;
        }
        this.current = t;
        // For example, 30-pixel text gives a 40 × 16 box.
        width = w(t) + PAD_X * 2;
        height = BOX_H;
        return true;
    }

    @Override
    public final void render(Canvas c, Game game) {
        drawBackground(c);
        // The vertical inset (16 - 8) / 2 = 4 centres 8 pixels of text in the box.
        text(c, current, PAD_X, (BOX_H - 8) / 2);
    }
}
