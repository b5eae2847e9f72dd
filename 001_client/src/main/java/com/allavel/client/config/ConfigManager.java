package com.allavel.client.config;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.ClientConfig;
import com.allavel.client.core.config.ConfigFile;
import com.allavel.client.core.config.ConfigMigrator;
import com.allavel.client.platform.LoaderEnv;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

/**
 * Owns the lifecycle of {@code config/enzonicclient.json}.
 *
 * <p>Changes mark the config dirty and the game tick flushes it after a quiet period, which
 * coalesces a burst of changes into one write.
 *
 * <p>When the config file cannot be read, the module still runs on defaults but does not save, so
 * a broken file is left untouched for the player to recover rather than being overwritten.
 */
public final class ConfigManager {
    /** Quiet period before a pending change is written. */
    private static final long SAVE_DELAY_MS = 1500;

    private static ConfigFile file;
    private static ClientConfig config;
    /**
     * Millisecond timestamp of the first unsaved change, or -1 when nothing is waiting to be
     * written.
     */
    private static volatile long dirtySince = -1;

    private ConfigManager() {}

    /**
     * Loads the config file, or — when it cannot be loaded — keeps the defaults.
     *
     * <p>A file that exists but cannot be read disables saving: saving over it would destroy the
     * player's settings. Otherwise the session runs on defaults and still tries to save later.
     *
     * @return the load result, or {@code null} when the config could not be loaded
     */
    public static ConfigFile.LoadResult load(ClientConfig target) {
        Path path = LoaderEnv.get().configDir().resolve("enzonicclient.json");
        file = new ConfigFile(
                path,
                new ConfigMigrator(1, ConfigMigrator.PRODUCTION),
                Clock.systemDefaultZone(),
                AllavelClient.LOGGER::warn);
        config = target;

        try {
            return file.load(target);
        } catch (IOException e) {
            // Reset so the session runs on defaults even if the failed load had already applied
            // some values to target.
            target.resetAll();
            if (Files.exists(path)) {
                AllavelClient.LOGGER.error(
                        "Could not read {}; running with defaults and not saving this session, so the file is kept",
                        path,
                        e);
                // A null file makes save() do nothing for the rest of the session.
                file = null;
            } else {
                AllavelClient.LOGGER.error(
                        "Could not write {}; running with defaults until the next successful save", path, e);
            }
            return null;
        }
    }

    /** Marks the config as changed. Actual disk writes are debounced off the game tick. */
    public static void markDirty() {
        // Only the first change sets the timestamp. Later ones do not push it back, so a steady
        // stream of changes is still written about every 1.5 s.
        if (dirtySince < 0) {
            dirtySince = System.currentTimeMillis();
        }
    }

    /** Flushes a pending change after {@link #SAVE_DELAY_MS} of quiet. */
    public static void tick() {
        if (dirtySince >= 0 && System.currentTimeMillis() - dirtySince >= SAVE_DELAY_MS) {
            save();
        }
    }

    /** Writes the config immediately, clearing any pending debounce. */
    public static void save() {
        // dirtySince stays set here, so tick() keeps calling back in, but nothing is written this
        // session.
        if (file == null) {
            return;
        }
        // Cleared before writing, so a failed write is not retried until something marks the
        // config dirty again.
        dirtySince = -1;
        try {
            file.save(config);
            AllavelClient.LOGGER.info("Saved {}", file.path().getFileName());
        } catch (IOException e) {
            AllavelClient.LOGGER.error("Failed to save {}", file.path(), e);
        }
    }

    /** Flushes a pending change now. */
    public static void saveIfDirty() {
        if (dirtySince >= 0) {
            save();
        }
    }
}
