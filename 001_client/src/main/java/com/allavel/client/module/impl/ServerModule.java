/*
 * Builds the corner text: nothing until a player exists; in multiplayer, the server address, or a
 * translated placeholder when the streamer module hides servers; otherwise the translated
 * singleplayer label, or nothing when hideInSingleplayer is on. A null result means nothing is
 * shown.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

/**
 * Current server address or "Singleplayer" in the corner.
 */
public final class ServerModule extends TextHudModule {

    private final BoolSetting hideInSingleplayer = setting(new BoolSetting("hideInSingleplayer", true));

    public ServerModule() {
        super("server", "server", false, Anchor.TOP_RIGHT, -4, 22);
    }

    @Override
    protected String text(Game game) {
        if (!game.hasPlayer()) {
            // Only shown in the world.
            return null;
        }
        String server = game.serverAddress();
        // A known address with the singleplayer flag set falls through to the singleplayer branch.
        if (server != null && !game.singleplayer()) {
            // Streamer mode replaces the address.
            return AllavelClient.modules().streamer.hidesServer()
                    ? T.tr("enzonicclient.streamer.hidden_address") : server;
        }
        return hideInSingleplayer.on() ? null : T.tr("enzonicclient.hud.singleplayer");
    }
}
