/*
 * Shows the click rate from ClickStats as one HUD line: left clicks only, or left and right
 * together when showRight is on.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.input.ClickStats;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

/** Clicks-per-second readout. */

public final class CpsModule extends TextHudModule {

    private final BoolSetting showRight = setting(new BoolSetting("showRight", true));

    public CpsModule() {
        super("cps", "cps", true, Anchor.TOP_LEFT, 4, 22);
    }

    @Override
    protected String text(Game game) {
        return showRight.on()
                ? T.tr("enzonicclient.hud.cps_both", ClickStats.left(), ClickStats.right())
                : T.tr("enzonicclient.hud.cps", ClickStats.left());
    }
}
