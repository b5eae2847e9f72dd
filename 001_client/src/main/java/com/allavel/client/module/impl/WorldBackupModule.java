/*
 * A beta gameplay module whose only behaviour is its action, which replaces the current screen
 * with the online panel as wrapped by the platform, handing the caller's parent through.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.ui.OnlineUi;
import com.allavel.client.ui.T;

/** Opens the Allavel Online panel. */
public final class WorldBackupModule extends Module {
    public WorldBackupModule() { super("worldbackup", Category.GAMEPLAY, "pack", false, null); }
    @Override public boolean beta() { return true; }

    @Override public String actionLabel() { return T.tr("enzonicclient.online.open_panel"); }

    @Override public void action(Object parent) {
        AllavelClient.platform().setScreen(AllavelClient.platform().wrap(new OnlineUi(parent)));
    }
}
