/*
 * Builds every client module once, fixes their display order, and registers each module's
 * persisted state with one ClientConfig. Modules that other code needs by name are public final
 * fields; the rest are created inline in the constructor and can only be reached through all() or
 * hud(). The constructor assembles the ordered module list, derives the HUD subset from it in the
 * same order, then registers the general settings last. Both lists are fixed after construction,
 * so the set of modules cannot change during a registry's lifetime.
 */
package com.allavel.client.module;

import com.allavel.client.core.config.ClientConfig;
import com.allavel.client.module.impl.ArmorModule;
import com.allavel.client.module.impl.ChatCoordsModule;
import com.allavel.client.module.impl.ChatModule;
import com.allavel.client.module.impl.ClockModule;
import com.allavel.client.module.impl.ContainerButtonsModule;
import com.allavel.client.module.impl.ContainerSearchModule;
import com.allavel.client.module.impl.CoordsModule;
import com.allavel.client.module.impl.CpsModule;
import com.allavel.client.module.impl.CrosshairModule;
import com.allavel.client.module.impl.DeathRecapModule;
import com.allavel.client.module.impl.DurabilityModule;
import com.allavel.client.module.impl.FpsModule;
import com.allavel.client.module.impl.FreelookModule;
import com.allavel.client.module.impl.FullbrightModule;
import com.allavel.client.module.impl.HudProfilesModule;
import com.allavel.client.module.impl.ItemCounterModule;
import com.allavel.client.module.impl.ItemTooltipsModule;
import com.allavel.client.module.impl.KeyTogglesModule;
import com.allavel.client.module.impl.KeystrokesModule;
import com.allavel.client.module.impl.LightLevelModule;
import com.allavel.client.module.impl.MemoryModule;
import com.allavel.client.module.impl.MinimapModule;
import com.allavel.client.module.impl.MouseTweaksModule;
import com.allavel.client.module.impl.MusicModule;
import com.allavel.client.module.impl.NametagsModule;
import com.allavel.client.module.impl.ObsModule;
import com.allavel.client.module.impl.OpenWorldModule;
import com.allavel.client.module.impl.OverlayModule;
import com.allavel.client.module.impl.PackDisplayModule;
import com.allavel.client.module.impl.PingModule;
import com.allavel.client.module.impl.PotionsModule;
import com.allavel.client.module.impl.ReconnectModule;
import com.allavel.client.module.impl.SaturationModule;
import com.allavel.client.module.impl.ScoreboardModule;
import com.allavel.client.module.impl.ScreenshotModule;
import com.allavel.client.module.impl.ServerModule;
import com.allavel.client.module.impl.SessionModule;
import com.allavel.client.module.impl.SoundRadarModule;
import com.allavel.client.module.impl.SpeedModule;
import com.allavel.client.module.impl.StreamerModule;
import com.allavel.client.module.impl.ToggleSprintModule;
import com.allavel.client.module.impl.VisualsModule;
import com.allavel.client.module.impl.WaypointsModule;
import com.allavel.client.module.impl.WorldBackupModule;
import com.allavel.client.module.impl.WorldMapModule;
import com.allavel.client.module.impl.ZoomModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The full module/HUD list + persisted config.
 */
public final class ModuleRegistry {

    /**
     * General settings are not a Module, so they never appear in all() and only their state is
     * registered with the config.
     */
    public final GeneralSettings general = new GeneralSettings();
    public final ZoomModule zoom = new ZoomModule();
    public final FullbrightModule fullbright = new FullbrightModule();
    public final CrosshairModule crosshair = new CrosshairModule();
    public final PotionsModule potions = new PotionsModule();
    public final SaturationModule saturation = new SaturationModule();
    public final FreelookModule freelook = new FreelookModule();
    public final ChatModule chat = new ChatModule();
    public final VisualsModule visuals = new VisualsModule();
    public final ScoreboardModule scoreboard = new ScoreboardModule();
    public final NametagsModule nametags = new NametagsModule();
    public final MinimapModule minimap = new MinimapModule();
    public final WaypointsModule waypoints = new WaypointsModule();
    public final WorldMapModule worldMap = new WorldMapModule();
    /**
     * These three are constructed even when the registry is built offline; they are then neither
     * listed nor registered with the config.
     */
    public final OpenWorldModule openWorld = new OpenWorldModule();
    public final OverlayModule overlay = new OverlayModule();
    public final WorldBackupModule worldBackup = new WorldBackupModule();
    public final ContainerButtonsModule containers = new ContainerButtonsModule();
    public final MouseTweaksModule mouseTweaks = new MouseTweaksModule();
    public final MusicModule music = new MusicModule();
    public final ToggleSprintModule toggleSprint = new ToggleSprintModule();
    public final ContainerSearchModule containerSearch = new ContainerSearchModule();
    public final ChatCoordsModule chatCoords = new ChatCoordsModule();
    public final LightLevelModule lightLevels = new LightLevelModule();
    public final ScreenshotModule screenshots = new ScreenshotModule();
    public final ItemTooltipsModule itemTooltips = new ItemTooltipsModule();
    public final KeyTogglesModule keyToggles = new KeyTogglesModule();
    public final StreamerModule streamer = new StreamerModule();
    public final DurabilityModule durability = new DurabilityModule();
    public final ReconnectModule reconnect = new ReconnectModule();
    public final DeathRecapModule deathRecap = new DeathRecapModule();
    public final SessionModule session = new SessionModule();
    public final SoundRadarModule soundRadar = new SoundRadarModule();
    public final ObsModule obs = new ObsModule();
    public final HudProfilesModule hudProfiles = new HudProfilesModule();

    /**
     * Holds every listed module in registration order; this is the order all() returns and the
     * config sees.
     */
    private final List<Module> modules;
    /**
     * The HUD-capable subset of modules, in the same relative order as modules.
     */
    private final List<HudModule> hudModules;
    /**
     * Owned by this registry; receives the state of every listed module plus the general settings.
     */
    private final ClientConfig config = new ClientConfig();

    /** Defaults to the online module set. */
    public ModuleRegistry() {
        // Delegates with online set to true, so openWorld, overlay and worldBackup are included.
        this(true);
    }

    /**
     * @param online whether to include the server-dependent modules
     */
    public ModuleRegistry(boolean online) {
        // Copies into an ArrayList because Arrays.asList returns a fixed-size list, and the addAll
        // calls below would throw on it.
        List<Module> all = new ArrayList<>(Arrays.asList(
                new FpsModule(), new CpsModule(), new KeystrokesModule(), new ArmorModule(), potions,
                new CoordsModule(), new PingModule(), new ClockModule(), new ServerModule(), new SpeedModule(),
                new MemoryModule(), toggleSprint, keyToggles, zoom, fullbright, crosshair, new ItemCounterModule(),
                new PackDisplayModule(), music, containers, containerSearch, mouseTweaks, saturation,
                itemTooltips, screenshots, freelook, chat, chatCoords, visuals, lightLevels, scoreboard,
                nametags, minimap, waypoints, worldMap, streamer));
        // Appended after the first block, so these modules come after streamer in all() and hud().
        all.addAll(Arrays.asList(session, durability, deathRecap, reconnect,
                hudProfiles, soundRadar, obs));
        // With online false the list ends at obs, giving three fewer modules.
        if (online) {
            // server-dependent modules
            all.addAll(Arrays.asList(openWorld, overlay, worldBackup));
        }
        // Wrapped as an unmodifiable view so callers of all() cannot add or remove modules.
        this.modules = Collections.unmodifiableList(all);

        List<HudModule> hud = new ArrayList<>();
        // One pass both registers each module's state and collects HUD modules, so hud() keeps the
        // order of all().
        for (Module m : modules) {
            config.register(m.state());
            // Matches HudModule and any subclass such as TextHudModule; other modules are
            // registered but kept out of hud().
            if (m instanceof HudModule) {
                hud.add((HudModule) m);
            }
        }
        // Registered after all modules, since general is held separately and is not in the module
        // list.
        config.register(general.state);
        this.hudModules = Collections.unmodifiableList(hud);
    }

    /**
     * Returns the unmodifiable list; callers can read it, but any add or remove throws
     * UnsupportedOperationException.
     */
    public List<Module> all() {
        return modules;
    }

    public List<HudModule> hud() {
        return hudModules;
    }

    public ClientConfig config() {
        return config;
    }
}
