/*
 * Builds a keystrokes panel whose size comes from the key size and gap settings: layout sets width
 * and height for the chosen rows, and render draws the WASD grid, then the optional mouse row and
 * space bar. render reads the width that layout stored. Every key goes through key(), which eases
 * that key's animation toward pressed or released and blends fill and text colours by the eased
 * value.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.anim.Animation;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.util.Colors;
import com.allavel.client.input.ClickStats;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.VanillaKey;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.T;

import java.util.Locale;

/**
 * Keystrokes — a WASD panel with a mouse row, an optional space bar, and the keys lighting up as
 * they're held (with an eased press/release fade). The common shape: movement, attack/use, and
 * a space bar, sized and spaced by settings.
 */
public final class KeystrokesModule extends HudModule {

    private final BoolSetting showMouse = setting(new BoolSetting("showMouse", true));
    private final BoolSetting showSpace = setting(new BoolSetting("showSpace", true));
    private final BoolSetting showCps = setting(new BoolSetting("showCps", false));
    /**
     * Square key edge in pixels, 16 to 32, and it sets every other dimension of the panel.
     */
    private final NumberSetting keySize = setting(new NumberSetting("keySize", 22, 16, 32, 1, "px"));
    private final NumberSetting gap = setting(new NumberSetting("gap", 2, 0, 6, 1, "px"));
    private final ColorSetting pressedColor = setting(new ColorSetting("pressedColor", 0xE6FFFFFF));
    private final ColorSetting pressedTextColor = setting(new ColorSetting("pressedTextColor", 0xFF000000));

    // 0..3 WASD, 4 LMB, 5 RMB, 6 space, each eased between released (0) and pressed (1)
    private final Animation[] anims = new Animation[7];

    public KeystrokesModule() {
        super("keystrokes", "keystrokes", false, Anchor.BOTTOM_LEFT, 4, -4);
        for (int i = 0; i < anims.length; i++) {
            // Each key starts fully released (0), so nothing is drawn as pressed before its first
            // frame.
            anims[i] = new Animation(0.0, 90);
        }
    }

    private int s() {
        return keySize.intValue();
    }

    private int g() {
        return gap.intValue();
    }

    @Override
    public boolean layout(Game game) {
        int s = s();
        int g = g();
        // Three keys plus two gaps across; with the defaults s=22 and g=2, the width is 70.
        width = s * 3 + g * 2;
        int h = s * 2 + g;
        if (showMouse.on()) {
            // The mouse row adds one gap and one key height; defaults give 46 + 24 = 70.
            h += g + s;
        }
        if (showSpace.on()) {
            // The space bar is half a key tall but never under 8 px; the defaults add 2 + 11,
            // giving a height of 83.
            h += g + Math.max(8, s / 2);
        }
        height = h;
        return true;
    }

    @Override
    public void render(Canvas c, Game game) {
        long now = System.nanoTime();
        int s = s();
        int g = g();

        // WASD
        key(c, now, 0, game.keyDown(VanillaKey.FORWARD), s + g, 0, s, s, label(game, VanillaKey.FORWARD), null);
        key(c, now, 1, game.keyDown(VanillaKey.LEFT), 0, s + g, s, s, label(game, VanillaKey.LEFT), null);
        key(c, now, 2, game.keyDown(VanillaKey.BACK), s + g, s + g, s, s, label(game, VanillaKey.BACK), null);
        key(c, now, 3, game.keyDown(VanillaKey.RIGHT), (s + g) * 2, s + g, s, s, label(game, VanillaKey.RIGHT), null);

        // Two key rows plus the gap below each, which puts the mouse row one gap under the A/S/D
        // row.
        int y = (s * 2) + (g * 2);
        if (showMouse.on()) {
            // Integer halving gives the odd leftover pixel to the right button; with width 71 and
            // g=2, LMB is 34 and RMB is 35.
            int half = (width - g) / 2;
            String lcps = showCps.on() ? T.tr("enzonicclient.hud.cps", ClickStats.left()) : null;
            String rcps = showCps.on() ? T.tr("enzonicclient.hud.cps", ClickStats.right()) : null;
            key(c, now, 4, game.keyDown(VanillaKey.ATTACK), 0, y, half, s, T.tr("enzonicclient.hud.lmb"), lcps);
            key(c, now, 5, game.keyDown(VanillaKey.USE), half + g, y, width - half - g, s, T.tr("enzonicclient.hud.rmb"), rcps);
            y += s + g;
        }
        if (showSpace.on()) {
            int sh = Math.max(8, s / 2);
            key(c, now, 6, game.keyDown(VanillaKey.JUMP), 0, y, width, sh, null, null);
        }
    }

    private static String label(Game game, VanillaKey key) {
        String name = game.keyLabel(key);
        // Names of up to three characters are shown whole in upper case, and longer ones are cut
        // to their first letter, so "w" becomes "W" and "space" becomes "S".
        return name.length() <= 3 ? name.toUpperCase(Locale.ROOT) : name.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** Draws one eased key: a pressed→idle fill, then the label (centred, with an optional small line). */
    private void key(Canvas c, long now, int index, boolean down, int x, int y, int w, int h, String label, String sub) {
        Animation a = anims[index];
        // The target is set again on every frame, so a press or release that starts mid-fade eases
        // from the current value and does not jump.
        a.animateTo(down ? 1.0 : 0.0, now);
        double t = a.value(now);
        int bg = Colors.lerp(backgroundColor.argb(), pressedColor.argb(), t);
        int fg = Colors.lerp(textColor.argb(), pressedTextColor.argb(), t);
        // With the background off, an idle key draws no fill, and a pressed one shows the pressed
        // colour faded by t.
        if (background.on() || t > 0) {
            c.fill(x, y, x + w, y + h, background.on() ? bg : Colors.fade(pressedColor.argb(), t));
        }
        // The shadow is dropped once the key is more than half pressed, when the text sits on the
        // light pressed fill.
        boolean fs = shadow.on() && t < 0.5;
        if (label == null) {
            // space bar: a short centred line
            int lw = Math.max(6, w / 3);
            int ly = y + h / 2;
            c.fill(x + (w - lw) / 2, ly, x + (w + lw) / 2, ly + 1, fg);
            return;
        }
        if (sub == null) {
            // Subtracting 9, the text line height, from the key height centres the label
            // vertically.
            c.text(label, x + (w - Draw.textWidth(label)) / 2 + 1, y + (h - 9) / 2 + 1, fg, fs);
            return;
        }
        c.text(label, x + (w - Draw.textWidth(label)) / 2 + 1, y + 2, fg, fs);
        c.push();
        c.translate(x + w / 2f, y + h - 6);
        c.scale(0.5f);
        // In the half-scale space the text is offset by half its own width, so the click-rate line
        // is centred on the key.
        c.text(sub, -Draw.textWidth(sub) / 2, 0, fg, false);
        c.pop();
    }
}
