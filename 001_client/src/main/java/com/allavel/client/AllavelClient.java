package com.allavel.client;

import com.allavel.client.config.ConfigManager;
import com.allavel.client.core.config.ConfigFile;
import com.allavel.client.core.util.ExitWatchdog;
import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.feature.WorldMapData;
import com.allavel.client.module.Module;
import com.allavel.client.module.ModuleRegistry;
import com.allavel.client.online.Online;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.platform.Platform;
import com.allavel.client.ui.MenuUi;

/**
 * Loader-independent core of Allavel Client. Everything it must know about the running
 * game is read from the {@link Platform} handed over at start-up; the loader modules call
 * the tick methods below.
 */
public final class AllavelClient {
    public static final String MOD_ID = "enzonicclient";

    /** The shared mod's logger, used by every subsystem of this mod. */
    public static final Log LOGGER = new Log();

    /**
     * Set once by init; before that, platform and modules are null, so startTick, endTick and
     * stopping must only run after init.
     */
    private static Platform platform;
    private static ModuleRegistry modules;
    private static String version = "";
    private static boolean launchedByLauncher;

    private AllavelClient() {
    }

    /** Start-up, once the loader knows the game. */
    public static void init(Platform platform, Log.Sink logSink) {
        // Installed first, so the start-up lines below already reach the loader's sink rather than
        // stdout.
        LOGGER.install(logSink);
        AllavelClient.platform = platform;
        version = LoaderEnv.get().modVersion(MOD_ID);
        String minecraftVersion = LoaderEnv.get().modVersion("minecraft");
        // set by the launcher as a system property when it starts the game
        launchedByLauncher = "true".equalsIgnoreCase(System.getProperty("allavel.launcher"));

        // isReady turns true here; platform is already set by this point.
        modules = new ModuleRegistry(platform.localWorld() != null);

        // null when no config could be read; the defaults stay in use then
        ConfigFile.LoadResult loadResult = ConfigManager.load(modules.config());

        LOGGER.info("Allavel Client initialized: version {} on Minecraft {} ({}), {} modules, config {}, launcher {}",
                version, minecraftVersion, LoaderEnv.get().name(),
                modules.all().size(),
                loadResult == null ? "unavailable (using defaults)" : loadResult,
                launchedByLauncher ? "Allavel Launcher" : "not detected");
        Online.init();
    }

    /** Start of a client tick: every module's pre-tick. */
    public static void startTick() {
        // Read once, so every module sees the same game object for this tick.
        Game game = platform.game();
        for (Module m : modules.all()) {
            safely(m, () -> m.preTick(game));
        }
    }

    /** End of a client tick: menu key, feature ticks, background timers. */
    public static void endTick() {
        Game game = platform.game();

        // drain every queued menu-key press; the menu only opens in a world with no
        // screen up
        while (platform.consumeMenuKey()) {
            if (game.inWorld() && platform.currentScreen() == null) {
                platform.setScreen(platform.wrap(new MenuUi(null)));
            }
        }

        FairPlayManager.tick(game);
        Online.tick(game);
        for (Module m : modules.all()) {
            safely(m, () -> m.tick(game));
        }
        // Runs after every module tick, so it sees changes made during this tick.
        ConfigManager.tick();
    }

    /**
     * Last cleanup on game stop: arms the exit watchdog, then stops the client's own
     * workers and saves the config.
     */
    public static void stopping() {
        // Armed first, so it is in place while every step below runs.
        ExitWatchdog.start(ExitWatchdog.threads(Thread.currentThread(), LOGGER::warn));
        LOGGER.info("Client stopping: exit watchdog armed");
        Online.stop();
        // close the OBS connection, an external music helper and the map cache
        modules.obs.shutdown();
        // A music helper failure is only logged, so the map cache shutdown and the config save
        // still run.
        try {
            modules.music.shutdownExternal();
        } catch (RuntimeException e) {
            LOGGER.warn("Music helper did not stop cleanly", e);
        }
        WorldMapData.shutdown();
        ConfigManager.saveIfDirty();
    }

    /** Isolates a module's tick; one broken feature must never take down the rest. */
    private static void safely(Module m, Runnable action) {
        // Only RuntimeException is caught; an Error still propagates to the caller.
        try {
            action.run();
        } catch (RuntimeException e) {
            LOGGER.error("Module {} failed; disabling it", m.id(), e);
            m.setEnabled(false);
        }
    }

    public static boolean isReady() {
        return modules != null;
    }

    public static Platform platform() {
        return platform;
    }

    /** Shorthand for the game state every feature reads. */
    public static Game game() {
        return platform.game();
    }

    public static ModuleRegistry modules() {
        return modules;
    }

    public static String version() {
        return version;
    }

    /** True when the Allavel Launcher started the game. */
    public static boolean launchedByLauncher() {
        return launchedByLauncher;
    }
}
