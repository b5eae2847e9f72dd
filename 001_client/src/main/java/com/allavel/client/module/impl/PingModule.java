/*
 * Builds the ping HUD text. text returns null without a player, in singleplayer while
 * hideInSingleplayer is on (the default), or when the game reports a negative ping; otherwise it
 * passes the number to the translated hud.ping string.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

/** The server ping; optionally hidden in singleplayer. */
public final class PingModule extends TextHudModule {
    private final BoolSetting hideInSingleplayer = setting(new BoolSetting("hideInSingleplayer", true));

    public PingModule() {
        super("ping", "ping", false, Anchor.TOP_RIGHT, -4, 58);
    }

    @Override
    protected String text(Game game) {
        if (!game.hasPlayer()) return null;
        if (hideInSingleplayer.on() && game.singleplayer()) return null;
        int ping = game.ping();
        return ping < 0 ? null : T.tr("enzonicclient.hud.ping", ping);
    }
}
