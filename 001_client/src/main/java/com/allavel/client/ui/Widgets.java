package com.allavel.client.ui;

import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.util.Colors;
import com.allavel.client.input.Keys;
import com.allavel.client.platform.Canvas;

/**
 * Immediate-mode widgets: each call draws one control through a {@link Ui} and registers its hit
 * region there. Colours go through {@link Ui#col}/{@link Ui#textCol} so widgets fade with the view.
 * Actions fire on a left press unless noted.
 */
public final class Widgets {
    private Widgets() {}

    /** A bordered button; the label is centred, with an 8px icon before it when {@code icon} is set. */
    public static void button(Ui ui, String id, int x, int y, int w, int h, String label, String icon,
                              boolean enabled, Runnable onClick) {
        Canvas c = ui.c;
        boolean hover = enabled && ui.hover(x, y, w, h);
        double t = ui.anim("button:" + id, hover ? 1 : 0, 100);
        int fill = enabled ? Colors.lerp(0xFF161616, 0xFF1F1F1F, t) : 0xFF121212;
        int border = enabled ? Colors.lerp(0xFF2A2A2A, 0xFF15803D, t) : 0xFF202020;
        Draw.roundBox(c, x, y, x + w, y + h, 3, ui.col(fill), ui.col(border));

        int text = enabled ? Colors.lerp(0xFFA3A3A3, 0xFFF5F5F5, t) : 0xFF6B6B6B;
        // The icon takes 8px plus a 5px gap when a label follows it; the rest is the label,
        // ellipsized to the room left inside a 4px padding.
        int iconW = icon == null ? 0 : (label.isEmpty() ? 8 : 13);
        String shown = label.isEmpty() ? "" : Draw.ellipsize(label, Math.max(0, w - 8 - iconW));
        int contentW = iconW + Draw.textWidth(shown);
        int cx = x + (w - contentW) / 2;
        int ty = y + (h - 8) / 2;
        if (icon != null) c.icon(icon, cx, ty, 8, ui.col(enabled ? Colors.lerp(0xFFA3A3A3, 0xFF22C55E, t) : 0xFF6B6B6B));
        if (!shown.isEmpty()) c.text(shown, cx + iconW, ty, ui.textCol(text), false);

        if (enabled) ui.click(x, y, w, h, b -> {
            if (b == 0) onClick.run();
        });
    }

    /** A bare icon that brightens on hover; its hit area is padded 2px on every side. */
    public static void iconButton(Ui ui, String id, int x, int y, int size, String icon, Runnable onClick) {
        boolean hover = ui.hover(x - 2, y - 2, size + 4, size + 4);
        double t = ui.anim("icon:" + id, hover ? 1 : 0, 100);
        if (t > 0) Draw.roundRect(ui.c, x - 2, y - 2, x + size + 2, y + size + 2, 3, ui.col(Colors.fade(0xFF262626, t)));
        ui.c.icon(icon, x, y, size, ui.col(Colors.lerp(0xFFA3A3A3, 0xFFF5F5F5, t)));
        ui.click(x - 2, y - 2, size + 4, size + 4, b -> {
            if (b == 0) onClick.run();
        });
    }

    /**
     * A 20x10 switch whose knob slides to the right when on. It only reports the click: the caller
     * flips whatever {@code on} reflects.
     */
    public static void toggle(Ui ui, String id, int x, int y, boolean on, Runnable onToggle) {
        Canvas c = ui.c;
        boolean hover = ui.hover(x, y, 20, 10);
        double t = ui.anim("toggle:" + id, on ? 1 : 0, 140);
        int track = Colors.lerp(hover ? 0xFF404040 : 0xFF333333, hover ? 0xFF2AD36A : 0xFF22C55E, t);
        Draw.roundRect(c, x, y, x + 20, y + 10, 5, ui.col(track));
        // The knob centre travels from x + 5 (off) to x + 15 (on).
        Draw.circle(c, x + 5 + (int) Math.round(t * 10), y + 5, 4, ui.col(0xFFF5F5F5));
        ui.click(x, y, 20, 10, b -> {
            if (b == 0) onToggle.run();
        });
    }

    /**
     * A horizontal slider on the text row at {@code y}: the value is printed left of the track and
     * the drag area runs 4px above to 8px below the row's top.
     */
    public static void slider(Ui ui, String id, int x, int y, int w, NumberSetting setting, Runnable changed) {
        Canvas c = ui.c;
        boolean hover = ui.hover(x, y - 4, w, 12);
        double t = ui.anim("slider:" + id, hover ? 1 : 0, 100);
        String value = setting.format();
        c.text(value, x - 6 - Draw.textWidth(value), y, ui.textCol(0xFFA3A3A3), false);

        int fill = x + (int) Math.round(setting.fraction() * w);
        c.fill(x, y + 3, x + w, y + 5, ui.col(0xFF333333));
        c.fill(x, y + 3, fill, y + 5, ui.col(0xFF22C55E));
        Draw.circle(c, Math.max(x + 3, Math.min(x + w - 3, fill)), y + 4, 4,
                ui.col(Colors.lerp(0xFFD4D4D4, 0xFFFFFFFF, t)));

        ui.drag(x, y - 4, w, 12, (mx, my) -> {
            Double before = setting.get();
            setting.setFraction((mx - x) / (double) w);
            // Step snapping makes most pointer moves land on the same value; only real changes count.
            if (!before.equals(setting.get())) changed.run();
        });
    }

    /** A box showing the current option; a left click steps forward, a right click back. */
    public static void choice(Ui ui, String id, int x, int y, int w, ChoiceSetting setting, Runnable changed) {
        Canvas c = ui.c;
        boolean hover = ui.hover(x, y - 3, w, 14);
        double t = ui.anim("choice:" + id, hover ? 1 : 0, 100);
        Draw.roundBox(c, x, y - 3, x + w, y + 11, 3, ui.col(Colors.lerp(0xFF161616, 0xFF1F1F1F, t)),
                ui.col(Colors.lerp(0xFF2A2A2A, 0xFF4A4A4A, t)));
        c.text("<", x + 4, y, ui.textCol(0xFF6B6B6B), false);
        c.text(">", x + w - 4 - Draw.textWidth(">"), y, ui.textCol(0xFF6B6B6B), false);
        String label = Draw.ellipsize(T.option(setting.get()), w - 22);
        Draw.centeredText(c, label, x + w / 2, y, ui.textCol(0xFFF5F5F5), false);
        ui.click(x, y - 3, w, 14, b -> {
            if (b != 0 && b != 1) return;
            setting.cycle(b == 0 ? 1 : -1);
            changed.run();
        });
    }

    /**
     * A key-binding box showing the bound key, or a prompt while {@code listening}. The caller arms
     * and disarms listening in {@code onClick}.
     */
    public static void keybind(Ui ui, String id, int x, int y, int w, KeySetting setting, boolean listening,
                               Runnable onClick) {
        Canvas c = ui.c;
        boolean hover = ui.hover(x, y - 3, w, 14);
        double t = ui.anim("key:" + id, hover ? 1 : 0, 100);
        int border = listening ? 0xFF22C55E : Colors.lerp(0xFF2A2A2A, 0xFF4A4A4A, t);
        Draw.roundBox(c, x, y - 3, x + w, y + 11, 3, ui.col(Colors.lerp(0xFF161616, 0xFF1F1F1F, t)), ui.col(border));
        String label = listening ? T.tr("enzonicclient.ui.key_press") : Keys.displayName(setting.name());
        int text = listening ? 0xFF22C55E : setting.isBound() ? 0xFFF5F5F5 : 0xFF6B6B6B;
        Draw.centeredText(c, Draw.ellipsize(label, w - 8), x + w / 2, y, ui.textCol(text), false);
        ui.click(x, y - 3, w, 14, b -> {
            if (b == 0) onClick.run();
        });
    }

    /** A 28x10 colour chip over a checkerboard, so the colour's alpha shows. */
    public static void swatch(Ui ui, String id, int x, int y, ColorSetting setting, Runnable onClick) {
        Canvas c = ui.c;
        boolean hover = ui.hover(x, y - 1, 28, 10);
        double t = ui.anim("swatch:" + id, hover ? 1 : 0, 100);
        checker(ui, x, y - 1, x + 28, y + 9);
        c.fill(x, y - 1, x + 28, y + 9, ui.col(setting.argb()));
        Draw.outline(c, x - 1, y - 2, x + 29, y + 10, ui.col(Colors.lerp(0xFF4A4A4A, 0xFFF5F5F5, t)));
        ui.click(x, y - 1, 28, 10, b -> {
            if (b == 0) onClick.run();
        });
    }

    /** A light/dark grey checkerboard of 4px cells filling the corners given, clipped at the edges. */
    public static void checker(Ui ui, int x1, int y1, int x2, int y2) {
        Canvas c = ui.c;
        int light = ui.col(0xFFBFBFBF), dark = ui.col(0xFF808080);
        c.batch(() -> {
            c.fill(x1, y1, x2, y2, light);
            for (int y = y1, row = 0; y < y2; y += 4, row++) {
                // Every other cell is dark, shifted by one cell on odd rows.
                for (int x = x1 + (row % 2) * 4; x < x2; x += 8) {
                    c.fill(x, y, Math.min(x + 4, x2), Math.min(y + 4, y2), dark);
                }
            }
        });
    }

    /** A one-line tip beside the pointer, on a new layer and kept inside the screen. */
    public static void tooltip(Ui ui, String text) {
        Canvas c = ui.c;
        c.nextLayer();
        String shown = Draw.ellipsize(text, Math.max(0, c.width() - 12));
        int w = Draw.textWidth(shown) + 8;
        int h = 14;
        int x = Math.max(2, Math.min(ui.mx + 8, c.width() - w - 2));
        // Above the pointer, or below it when the top of the screen is in the way.
        int y = ui.my - h - 4;
        if (y < 2) y = Math.min(ui.my + 12, c.height() - h - 2);
        Draw.roundBox(c, x, y, x + w, y + h, 3, ui.col(0xF0101010), ui.col(0xFF4A4A4A));
        c.text(shown, x + 4, y + 3, ui.textCol(0xFFF5F5F5), false);
    }
}
