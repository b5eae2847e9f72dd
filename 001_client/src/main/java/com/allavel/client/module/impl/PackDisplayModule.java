/*
 * Shows the game's resource pack names in a HUD panel. layout refills names on each call, keeping
 * at most maxPacks in the order the game lists them, and sizes the panel. render draws from that
 * list, so it depends on layout having run first.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded resource packs, one per line, up to {@code maxPacks}.
 */
public final class PackDisplayModule extends HudModule {
    private final NumberSetting maxPacks = setting(new NumberSetting("maxPacks", 1, 1, 6, 1));
    private final List<String> names = new ArrayList<>();

    public PackDisplayModule() {
        super("pack", "pack", false, Anchor.TOP_RIGHT, -4, 94);
    }

    @Override
    public boolean layout(Game game) {
        names.clear();
        for (String name : game.resourcePacks()) {
            if (names.size() >= maxPacks.intValue()) break;
            names.add(name);
        }
        if (names.isEmpty()) return false;
        int max = 0;
        for (String n : names) max = Math.max(max, w(n));
        width = max + 10;
        // Each line takes 11 px plus 5 px of padding, so two packs give 27 px; the width adds 10
        // around the widest name, matching the text's x offset of 5.
        height = names.size() * 11 + 5;
        return true;
    }

    @Override
    public void render(Canvas c, Game game) {
        drawBackground(c);
        for (int i = 0; i < names.size(); i++) text(c, names.get(i), 5, 4 + i * 11);
    }
}
