/*
 * Gates and drives the world map: each tick pushes the storage limit to the shared map data,
 * decides whether this tick records, and opens the map from its bind. Both the bind and the module
 * action reach the same open path, which checks world and map data, platform map textures, then
 * policy, and toasts the first failure.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.feature.WorldMapData;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;
import com.allavel.client.ui.WorldMapUi;

public final class WorldMapModule extends Module {

    private final KeySetting openKey = setting(new KeySetting("worldMapKey", "key.keyboard.m"));
    private final BoolSetting record = setting(new BoolSetting("worldMapRecord", true));
    private final BoolSetting showWaypoints = setting(new BoolSetting("worldMapWaypoints", true));
    private final NumberSetting storage = setting(new NumberSetting("worldMapStorage", 256, 32, 2048, 32, "MiB"));

    private final KeyTrigger openTrigger = new KeyTrigger(openKey);
    /**
     * Set once the blocked-by-policy message is logged, so it appears once per blocked stretch;
     * cleared only when the policy allows the map again.
     */
    private boolean blockedLogged;

    public WorldMapModule() { super("worldmap", Category.GAMEPLAY, "worldmap", false, null); }

    @Override public boolean beta() { return true; }

    @Override public String actionLabel() { return T.tr("enzonicclient.worldmap.open"); }

    @Override public void action(Object parent) { open(parent); }

    public boolean showWaypoints() { return showWaypoints.on(); }

    public String openKeyName() { return openKey.name(); }

    /** Whether the current fair-play policy permits the world map. */
    public static boolean allowed() { return FairPlayManager.policy().worldMapAllowed(); }

    private void open(Object parent) {
        Game g = AllavelClient.game();
        if (!g.inWorld() || !WorldMapData.available()) {
            Toast.show(T.tr("enzonicclient.worldmap.need_world"));
            return;
        }
        // Checked after the world test, so outside a world the user sees the need-world message
        // rather than this one.
        if (AllavelClient.platform().mapTextures() == null) {
            Toast.show(T.tr("enzonicclient.worldmap.unsupported"));
            return;
        }
        if (!allowed()) {
            Toast.show(T.tr("enzonicclient.worldmap.disabled"));
            return;
        }
        AllavelClient.platform().setScreen(AllavelClient.platform().wrap(new WorldMapUi(parent)));
    }

    @Override public void tick(Game g) {
        // Pushed every tick before any gate, so a changed storage setting applies even while the
        // module is off or blocked.
        WorldMapData.setStorageLimitMb(storage.intValue());
        boolean allowed = allowed();
        // Logs only when the map would otherwise be in use; while disallowed but idle the flag is
        // left alone, so the message still appears on entering a world.
        if (!allowed && enabled() && g.inWorld() && !blockedLogged) {
            blockedLogged = true;
            AllavelClient.LOGGER.info("World map is disabled on this server ({}); not recording", FairPlayManager.policy());
        } else if (allowed) {
            blockedLogged = false;
        }
        // The map data is ticked every time, with the boolean carrying whether this tick records.
        WorldMapData.tick(g, enabled() && record.on() && allowed && g.hasPlayer());
        boolean pressed = openTrigger.pressed(); // drain so toggling mid-press can't fire it spuriously
        // Opens only with no other screen up, so the bind never stacks over another screen.
        if (pressed && enabled() && g.hasPlayer() && AllavelClient.platform().currentScreen() == null) {
            open(null);
        }
    }
}
