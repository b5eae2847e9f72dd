/*
 * Draws a crosshair out of filled rectangles in place of the vanilla one, which the caller can
 * hide while replacesVanilla reports true. render gives up when there is no player, when the view
 * is not first person and third person is off, or in spectator mode, and otherwise draws at the
 * canvas centre. drawAt draws the outline pass first, with every shape grown by one pixel, then
 * the main pass, then an optional centre dot. shape switches on the style setting, and an unknown
 * style falls back to the cross.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;

/**
 * A crosshair drawn in code in place of the vanilla one.
 */

public final class CrosshairModule extends Module {

    private final ChoiceSetting style = setting(new ChoiceSetting("style", "cross",
            "cross", "dot", "circle", "square", "x"));
    private final NumberSetting size = setting(new NumberSetting("size", 5, 1, 15, 1, "px"));
    private final NumberSetting gap = setting(new NumberSetting("gap", 2, 0, 8, 1, "px"));
    private final NumberSetting thickness = setting(new NumberSetting("thickness", 1, 1, 4, 1, "px"));
    private final ColorSetting color = setting(new ColorSetting("color", 0xFFFFFFFF));
    private final BoolSetting outline = setting(new BoolSetting("outline", true));
    private final ColorSetting outlineColor = setting(new ColorSetting("outlineColor", 0xB0000000));
    private final BoolSetting centerDot = setting(new BoolSetting("centerDot", false));
    /** Also drawn in third person. */
    private final BoolSetting thirdPerson = setting(new BoolSetting("thirdPerson", false));

    public CrosshairModule() {
        super("crosshair", Category.VISUAL, "crosshair", false, null);
    }

    public boolean replacesVanilla() {
        return enabled();
    }

    public void render(Canvas c) {
        Game game = AllavelClient.game();
        if (!game.hasPlayer()) {
            return;
        }
        if (!game.firstPerson() && !thirdPerson.on()) {
            return;
        }
        // Hidden in spectator mode.
        if (game.spectator()) {
            return;
        }
        // Integer division, so on an odd canvas size the centre falls on the lower pixel.
        drawAt(c, c.width() / 2, c.height() / 2);
    }

    public void drawAt(Canvas c, int cx, int cy) {
        int t = thickness.intValue();
        int s = size.intValue();
        int g = gap.intValue();

        // The outline is the same shape grown by one pixel, drawn first.
        if (outline.on()) {
            shape(c, cx, cy, s, g, t, outlineColor.argb(), 1);
        }
        shape(c, cx, cy, s, g, t, color.argb(), 0);
        // The dot style already covers the centre, so it gets no extra dot.
        if (centerDot.on() && !style.is("dot")) {
            if (outline.on()) {
                rect(c, cx - t / 2 - 1, cy - t / 2 - 1, t + 2, t + 2, outlineColor.argb());
            }
            rect(c, cx - t / 2, cy - t / 2, t, t, color.argb());
        }
    }

    private void shape(Canvas c, int cx, int cy, int s, int g, int t, int argb, int grow) {
        // Half the thickness, rounded down: with t = 3, h0 = 1 and an arm spans cx - 1 to cx + 1.
        int h0 = t / 2;
        switch (style.get()) {
            case "dot": {
                // The dot's side is the size capped at 6 px, but never smaller than the thickness:
                // size 5 and thickness 1 give 5.
                int d = Math.max(t, Math.min(s, 6));
                rect(c, cx - d / 2 - grow, cy - d / 2 - grow, d + grow * 2, d + grow * 2, argb);
                break;
            }
            case "circle": {
                // Radius = gap + half the size + 1: gap 2 and size 5 give 5.
                int r = g + s / 2 + 1;
                ring(c, cx, cy, r, t + grow * 2, argb, grow);
                break;
            }
            case "square": {
                int half = g + s / 2 + 1;
                // t + 2*grow nested one-pixel frames, each one pixel further in; the outline pass
                // starts one pixel outside the main square.
                for (int i = 0; i < t + grow * 2; i++) {
                    int o = half + grow - i;
                    outlineRect(c, cx - o, cy - o, o * 2 + 1, o * 2 + 1, argb);
                }
                break;
            }
            case "x": {
                // Diagonal pixel runs, one per quadrant.
                for (int i = g; i < g + s; i++) {
                    for (int k = -grow; k < t + grow; k++) {
                        int o = k - h0;
                        rect(c, cx + i + o - grow, cy + i - grow, 1 + grow * 2, 1 + grow * 2, argb);
                        // The -1 on the left and upper quadrants mirrors them around the centre
                        // pixel.
                        rect(c, cx - i - 1 + o - grow, cy + i - grow, 1 + grow * 2, 1 + grow * 2, argb);
                        rect(c, cx + i + o - grow, cy - i - 1 - grow, 1 + grow * 2, 1 + grow * 2, argb);
                        rect(c, cx - i - 1 + o - grow, cy - i - 1 - grow, 1 + grow * 2, 1 + grow * 2, argb);
                    }
                }
                break;
            }
            case "cross":
            default: {
                // Arms sit gap pixels from the centre: with t = 1, g = 2 and s = 5, the top arm
                // covers rows cy-7..cy-3 and the bottom arm rows cy+3..cy+7, leaving two clear
                // pixels on each side.
                rect(c, cx - h0 - grow, cy - h0 - g - s - grow, t + grow * 2, s + grow * 2, argb);
                rect(c, cx - h0 - grow, cy + g + (t - h0) - grow, t + grow * 2, s + grow * 2, argb);
                rect(c, cx - h0 - g - s - grow, cy - h0 - grow, s + grow * 2, t + grow * 2, argb);
                rect(c, cx + g + (t - h0) - grow, cy - h0 - grow, s + grow * 2, t + grow * 2, argb);
                break;
            }
        }
    }

    private static void rect(Canvas c, int x, int y, int w, int h, int argb) {
        c.fill(x, y, x + w, y + h, argb);
    }

    private static void outlineRect(Canvas c, int x, int y, int w, int h, int argb) {
        c.fill(x, y, x + w, y + 1, argb);
        c.fill(x, y + h - 1, x + w, y + h, argb);
        c.fill(x, y + 1, x + 1, y + h - 1, argb);
        c.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    private static void ring(Canvas c, int cx, int cy, int r, int width, int argb, int grow) {
        // Adding 0.5 to the radius gives a fuller outer edge, and the inner radius is width pixels
        // smaller, clamped at 0.
        double outer = r + grow + 0.5;
        double inner = Math.max(0, outer - width);
        int ro = (int) Math.ceil(outer);
        for (int dy = -ro; dy <= ro; dy++) {
            double y = dy;
            double oy = outer * outer - y * y;
            if (oy < 0) {
                continue;
            }
            int xo = (int) Math.floor(Math.sqrt(oy));
            double iy = inner * inner - y * y;
            // Rows outside the inner circle are one solid span.
            if (iy <= 0) {
                c.fill(cx - xo, cy + dy, cx + xo + 1, cy + dy + 1, argb);
            } else {
                // Otherwise the row gets two spans between the inner and outer edges; when xi
                // passes xo, nothing lies between them and the row is skipped.
                int xi = (int) Math.ceil(Math.sqrt(iy));
                if (xi <= xo) {
                    c.fill(cx - xo, cy + dy, cx - xi + 1, cy + dy + 1, argb);
                    c.fill(cx + xi, cy + dy, cx + xo + 1, cy + dy + 1, argb);
                }
            }
        }
    }
}
