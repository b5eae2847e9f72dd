/*
 * Shows the game's frame rate as translated text, positioned at the top-left anchor with offsets 4
 * and 4 through the TextHudModule constructor.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

/** Plain FPS text readout. */
public final class FpsModule extends TextHudModule {

    public FpsModule() {
        super("fps", "fps", true, Anchor.TOP_LEFT, 4, 4);
    }

    @Override
    protected String text(Game game) {
        return T.tr("enzonicclient.hud.fps", game.fps());
    }
}
