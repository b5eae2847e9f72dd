package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.ui.OnlineUi;
import com.allavel.client.ui.T;

/**
 * Open-world hosting: settings for opening a singleplayer world to LAN, and an
 * action that opens the Online panel.
 */
public final class OpenWorldModule extends Module {
    /** The game mode an opened world starts in. */
    public final ChoiceSetting gameMode = setting(new ChoiceSetting("lanGameMode",
            "survival", "survival", "creative", "adventure", "spectator"));
    /** Whether cheats are allowed in the opened world; off by default. */
    public final BoolSetting cheats = setting(new BoolSetting("lanCheats", false));

    public OpenWorldModule() {
        super("openworld", Category.GAMEPLAY, "server", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    /** Numeric game mode id: 0 survival, 1 creative, 2 adventure, 3 spectator. */
    public int gameModeId() {
        // Each name maps to its position in the choice list. "survival" and any unrecognised value
        // give 0.
        return switch (gameMode.get()) {
            case "creative" -> 1;
            case "adventure" -> 2;
            case "spectator" -> 3;
            default -> 0;
        };
    }

    @Override
    public String actionLabel() {
        return T.tr("enzonicclient.online.open_panel");
    }

    @Override
    public void action(Object parent) {
        // The caller's parent is passed on to the Online panel.
        AllavelClient.platform().setScreen(
                AllavelClient.platform().wrap(new OnlineUi(parent)));
    }
}
