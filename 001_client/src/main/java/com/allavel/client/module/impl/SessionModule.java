/*
 * Feeds world, position, movement entity and death state into SessionStats on each tick, and
 * resets the stats when a different world is entered while the reset choice is "world"; blockMined
 * forwards mining events. layout rebuilds parallel label/value lists from the enabled lines and
 * sizes the box from their measured widths. render draws those lists in two columns using
 * labelWidth from layout, so layout must run before render.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.info.SessionStats;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Session stats corner: time played, deaths, blocks mined, distance
 * ({@link SessionStats}).
 */
public final class SessionModule extends HudModule {

    private static final int PAD = 5;

    /**
     * With "launch", tick never resets, so the stats cover everything since the client started.
     */
    private final ChoiceSetting resetOn = setting(new ChoiceSetting(
            "sessionReset", "world", "world", "launch"));
    private final BoolSetting showTime = setting(new BoolSetting("sessionTime", true));
    private final BoolSetting showDeaths = setting(new BoolSetting("sessionDeaths", true));
    private final BoolSetting showBlocks = setting(new BoolSetting("sessionBlocks", true));
    private final BoolSetting showDistance = setting(new BoolSetting("sessionDistance", true));
    private final ColorSetting labelColor = setting(new ColorSetting("labelColor", 0xFFA3A3A3));

    /**
     * Owned here and shared through stats() and blockMined().
     */
    private final SessionStats stats = new SessionStats();

    /** Key of the last world seen, to detect switching to another world. */
    private String worldKey;

    /** Parallel lines list and their measured width, rebuilt in {@link #layout}. */
    private final List<String> labels = new ArrayList<>(4);
    private final List<String> values = new ArrayList<>(4);
    /**
     * Widest label from the last layout; render places the value column right after it.
     */
    private int labelWidth;

    public SessionModule() {
        super("session", Category.HUD, "clock", false, true, Anchor.TOP_LEFT, 4, 60);
    }

    public SessionStats stats() {
        return stats;
    }

    // -- client tick: reset on world switch, track movement ------------------

    @Override
    public void tick(Game game) {
        // Outside a world the key is null and worldKey keeps its value, so going A → menu → A
        // keeps the stats while A → B resets them.
        String key = game.inWorld() ? game.worldKey() : null;
        if (key != null && !Objects.equals(key, worldKey)) {
            // Only entering a different world resets (not the first one
            // after launch); rejoining the same world keeps the stats.
            if (worldKey != null && resetOn.is("world")) {
                stats.reset();
            }
            worldKey = key;
        }

        boolean player = game.hasPlayer();
        // Without a player, zeros and a null entity are passed instead of reading the position;
        // pos[0..2] are used as the three coordinates.
        double[] pos = player ? game.position(game.movementEntity()) : null;
        stats.tick(System.currentTimeMillis(), game.inWorld(),
                player ? game.movementEntity() : null,
                player ? pos[0] : 0, player ? pos[1] : 0, player ? pos[2] : 0,
                player && game.dead());
    }

    /** Called when the player mines a block. */
    public void blockMined() {
        stats.blockMined();
    }

    // -- layout and render ---------------------------------------------------

    @Override
    public boolean layout(Game game) {
        labels.clear();
        values.clear();
        if (showTime.on()) {
            line("enzonicclient.session.time", SessionStats.duration(stats.playedMs()));
        }
        if (showDeaths.on()) {
            line("enzonicclient.session.deaths", Integer.toString(stats.deaths()));
        }
        if (showBlocks.on()) {
            line("enzonicclient.session.blocks", Integer.toString(stats.blocksMined()));
        }
        if (showDistance.on()) {
            line("enzonicclient.session.distance", SessionStats.distance(stats.distance()));
        }
        if (labels.isEmpty()) {
            return false; // everything off: no empty box
        }

        labelWidth = 0;
        int valueWidth = 0;
        for (int i = 0; i < labels.size(); i++) {
            labelWidth = Math.max(labelWidth, w(labels.get(i)));
            valueWidth = Math.max(valueWidth, w(values.get(i)));
        }
        // Two PAD margins, a 6-pixel gap and both columns, e.g. label 40 and value 30 give
        // 5*2+40+6+30 = 86.
        width = PAD * 2 + labelWidth + 6 + valueWidth;
        // Lines are 10 pixels apart, so four lines give 10-1+40 = 49.
        height = PAD * 2 - 1 + labels.size() * 10;
        return true;
    }

    private void line(String key, String value) {
        labels.add(T.tr(key));
        values.add(value);
    }

    @Override
    public void render(Canvas c, Game game) {
        drawBackground(c);
        for (int i = 0; i < labels.size(); i++) {
            int y = PAD + i * 10;
            text(c, labels.get(i), PAD, y, labelColor.argb());
            // The value x matches the width formula in layout: margin, widest label, then the
            // 6-pixel gap.
            text(c, values.get(i), PAD + labelWidth + 6, y);
        }
    }

}
