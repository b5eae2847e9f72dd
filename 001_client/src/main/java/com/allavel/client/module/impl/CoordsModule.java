/*
 * Builds a small HUD panel of label and value rows: X, Y and Z, then optionally facing with its
 * axis and the biome. layout rebuilds the rows and sets the panel width and height each time it
 * runs, and render only draws the stored rows, so render shows whatever the last layout produced.
 * When the streamer module hides coordinates, the three position values are masked but facing and
 * biome stay.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudText;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

import java.util.ArrayList;
import java.util.List;

/** X / Y / Z plus facing and biome. */
public final class CoordsModule extends HudModule {

    private final BoolSetting showDirection = setting(new BoolSetting("showDirection", true));
    private final BoolSetting showBiome = setting(new BoolSetting("showBiome", true));
    private final NumberSetting decimals = setting(new NumberSetting("decimals", 0, 0, 2, 1));
    private final ColorSetting labelColor = setting(new ColorSetting("labelColor", 0xFFA3A3A3));

    /**
     * Each entry is {label, value}, filled by layout and read by render.
     */
    private final List<String[]> lines = new ArrayList<>();
    private int labelWidth;

    public CoordsModule() {
        super("coords", "coords", true, Anchor.TOP_LEFT, 4, 40);
    }

    @Override
    public boolean layout(Game game) {
        // Cleared first, so when layout returns false no rows from the last frame are left.
        lines.clear();
        if (!game.hasPlayer() || !game.inWorld()) {
            return false;
        }
        int places = decimals.intValue();
        boolean hidden = AllavelClient.modules().streamer.hidesCoordinates();
        lines.add(new String[]{"X", hidden ? "•••" : HudText.coordinate(game.playerX(), places)});
        lines.add(new String[]{"Y", hidden ? "•••" : HudText.coordinate(game.playerY(), places)});
        lines.add(new String[]{"Z", hidden ? "•••" : HudText.coordinate(game.playerZ(), places)});
        if (showDirection.on()) {
            String d = game.facing();
            // The facing string from the game picks the translation key and also feeds axis below.
            String name = T.tr("enzonicclient.direction." + d);
            lines.add(new String[]{T.tr("enzonicclient.hud.facing"), name + " (" + axis(d) + ")"});
        }
        if (showBiome.on()) {
            String biome = game.biomeName();
            lines.add(new String[]{T.tr("enzonicclient.hud.biome"), biome == null ? "?" : biome});
        }

        labelWidth = 0;
        int valueWidth = 0;
        for (String[] l : lines) {
            labelWidth = Math.max(labelWidth, w(l[0]));
            valueWidth = Math.max(valueWidth, w(l[1]));
        }
        // 4 px padding on each side plus a 6 px gap between the columns: a widest label of 8 and a
        // widest value of 30 give 4 + 8 + 6 + 30 + 4 = 52, and 5 rows give 5 * 10 + 5 = 55 high.
        width = 4 + labelWidth + 6 + valueWidth + 4;
        height = lines.size() * 10 + 5;
        return true;
    }

    /**
     * Maps a compass facing to the axis and sign it points along; any other string, such as up or
     * down, is shown unchanged.
     */
    private static String axis(String facing) {
        switch (facing) {
            case "north": return "-Z";
            case "south": return "+Z";
            case "east":  return "+X";
            case "west":  return "-X";
            default:      return facing;
        }
    }

    @Override
    public void render(Canvas c, Game game) {
        drawBackground(c);
        int y = 3;
        for (String[] l : lines) {
            text(c, l[0], 4, y, labelColor.argb());
            // Values start at the same x on every row, just after the widest label.
            text(c, l[1], 4 + labelWidth + 6, y);
            y += 10;
        }
    }
}
