/*
 * Shows a floating HSV picker for one colour setting and writes every change straight back to it.
 * The constructor fixes the panel position and loads hue, saturation, value and alpha from the
 * setting; render draws the saturation/value square, hue strip, opacity strip and preset row each
 * frame and registers drag and click handlers that call apply or load a preset. The picker edits
 * its own HSV fields and re-reads the setting only on construction or a preset click, so dragging
 * never round-trips through the stored colour.
 */
package com.allavel.client.ui;

import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.hud.Rect;
import com.allavel.client.core.util.Colors;

/**
 * A small floating HSV colour picker, anchored beside the swatch it edits. Drives the setting live so
 * the preview under the menu updates as it is dragged.
 */
public final class ColorPicker {
    private static final int W = 128;
    private static final int H = 112;
    private static final int SQ = 80;

    /** Swatches offered as one-click presets. */
    private static final int[] PRESETS = {
            0xFFFFFFFF, 0xFFA3A3A3, 0xFF404040, 0xFF000000, 0xFF22C55E,
            0xFFEF4444, 0xFFFACC15, 0xFF3B82F6, 0x70000000
    };

    private final ColorSetting setting;
    private final Runnable changed;
    private final int x;
    private final int y;

    private double hue;
    private double sat;
    private double val;
    private int alpha;

    /** Opens the picker beside ({@code anchorX}, {@code anchorY}), clamped on screen. */
    public ColorPicker(ColorSetting setting, int anchorX, int anchorY, int screenW, int screenH, Runnable changed) {
        this.setting = setting;
        this.changed = changed;
        // The panel goes left of the anchor and 12 px below it, kept 4 px from the edges; anchorX
        // 100 on a 400-wide screen gives max(4, min(-28, 268)) = 4.
        this.x = Math.max(4, Math.min(anchorX - W, screenW - W - 4));
        this.y = Math.max(4, Math.min(anchorY + 12, screenH - H - 4));
        syncFromSetting();
    }

    private void syncFromSetting() {
        double[] hsv = Colors.toHsv(setting.argb());
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alpha = Colors.alpha(setting.argb());
    }

    public ColorSetting setting() { return setting; }

    /** The overlay's bounds, for deciding whether a click landed inside it. */
    public Rect bounds() { return new Rect(x, y, W, H); }

    /**
     * Rebuilds the colour from the four local fields and notifies the owner, so each drag step
     * updates the preview live.
     */
    private void apply() {
        setting.set(Colors.hsv(hue, sat, val, alpha));
        changed.run();
    }

    public void render(Ui ui) {
        ui.beginOverlay();
        ui.c.nextLayer();
        Draw.roundBox(ui.c, x, y, x + W, y + H, 4, 0xFF101010, 0xFF4A4A4A);
        // Claims clicks anywhere on the panel with a handler that does nothing.
        ui.click(x, y, W, H, b -> { });

        int sx = x + 6;
        int sy = y + 6;

        // Saturation/value field for the current hue: saturation across, value down.
        for (int i = 0; i < 40; i++) {
            // Forty 2 px columns span the 80 px square; each fades from the full-value colour at
            // saturation i / 39 down to black.
            double s = i / 39.0;
            ui.c.gradient(sx + i * 2, sy, sx + i * 2 + 2, sy + SQ,
                    Colors.hsv(hue, s, 1.0, 255), 0xFF000000);
        }
        // Saturation 0..1 maps to 0..79 across and value 1..0 down; saturation 0.5 and value 0.25
        // give offsets 40 and 59. The marker turns white on dark areas.
        int markX = sx + (int) Math.round(sat * (SQ - 1));
        int markY = sy + (int) Math.round((1.0 - val) * (SQ - 1));
        Draw.outline(ui.c, markX - 2, markY - 2, markX + 3, markY + 3, val > 0.5 ? 0xFF000000 : 0xFFFFFFFF);
        ui.drag(sx, sy, SQ, SQ, (mx, my) -> {
            sat = clamp01((mx - sx) / (double) (SQ - 1));
            val = 1.0 - clamp01((my - sy) / (double) (SQ - 1));
            apply();
        });

        // Hue strip, six colour stops.
        int hx = sx + SQ + 6;
        for (int i = 0; i < 6; i++) {
            // Band edges are rounded from multiples of 80 / 6, giving 0, 13, 27, 40, 53, 67, 80,
            // so the six bands tile without gaps.
            int top = sy + (int) Math.round(i * SQ / 6.0);
            int bottom = sy + (int) Math.round((i + 1) * SQ / 6.0);
            ui.c.gradient(hx, top, hx + 10, bottom,
                    Colors.hsv(i / 6.0, 1.0, 1.0, 255), Colors.hsv((i + 1) / 6.0, 1.0, 1.0, 255));
        }
        int hueY = sy + (int) Math.round(hue * (SQ - 1));
        ui.c.fill(hx - 1, hueY - 1, hx + 11, hueY + 2, 0xFFFFFFFF);
        ui.c.fill(hx, hueY, hx + 10, hueY + 1, 0xFF000000);
        // The drag area reaches 2 px beyond each side of the 10 px strip.
        ui.drag(hx - 2, sy, 14, SQ, (mx, my) -> {
            // Scaling by 0.9999 keeps hue just under 1.0 at the bottom of the strip.
            hue = clamp01((my - sy) / (double) (SQ - 1)) * 0.9999;
            apply();
        });

        // Opacity strip: a checkered base under the colour fading from opaque at the top to clear.
        int ax = hx + 16;
        Widgets.checker(ui, ax, sy, ax + 10, sy + SQ);
        int opaque = Colors.hsv(hue, sat, val, 255);
        // Fades from the opaque colour at the top to the same RGB with zero alpha at the bottom.
        ui.c.gradient(ax, sy, ax + 10, sy + SQ, opaque, opaque & 0x00FFFFFF);
        int alphaY = sy + (int) Math.round((1.0 - alpha / 255.0) * (SQ - 1));
        ui.c.fill(ax - 1, alphaY - 1, ax + 11, alphaY + 2, 0xFFFFFFFF);
        ui.c.fill(ax, alphaY, ax + 10, alphaY + 1, 0xFF000000);
        ui.drag(ax - 2, sy, 14, SQ, (mx, my) -> {
            // Top is 255, bottom 0; a drag 40 px down gives (1 - 40 / 79) * 255 ≈ 126.
            alpha = (int) Math.round((1.0 - clamp01((my - sy) / (double) (SQ - 1))) * 255.0);
            apply();
        });

        // Preset row.
        int py = sy + SQ + 6;
        int size = 10;
        for (int i = 0; i < PRESETS.length; i++) {
            // Ten-pixel squares 13 px apart; the ninth ends 114 px right of sx, inside the 128 px
            // panel.
            int px = sx + i * (size + 3);
            int preset = PRESETS[i];
            Widgets.checker(ui, px, py, px + size, py + size);
            ui.c.fill(px, py, px + size, py + size, preset);
            boolean hover = ui.hover(px, py, size, size);
            Draw.outline(ui.c, px - 1, py - 1, px + size + 1, py + size + 1,
                    setting.argb() == preset ? 0xFF22C55E : hover ? 0xFFF5F5F5 : 0xFF4A4A4A);
            ui.click(px, py, size, size, b -> {
                // Sets the colour directly, then reloads HSV and alpha from it so the markers jump
                // to match.
                setting.set(preset);
                syncFromSetting();
                changed.run();
            });
        }
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
