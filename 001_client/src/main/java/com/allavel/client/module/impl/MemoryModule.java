/*
 * Reports JVM heap use on every HUD text refresh, reading used and maximum memory from the Runtime
 * and formatting them as a percentage, as megabytes, or as both, according to the format setting.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

/**
 * Memory: heap usage. Percent, used/max megabytes, or both.
 */
public final class MemoryModule extends TextHudModule {

    private final ChoiceSetting format = setting(new ChoiceSetting("format", "both", "both", "percent", "usage"));

    public MemoryModule() {
        super("memory", "memory", false, Anchor.TOP_RIGHT, -4, 40);
    }

    @Override
    protected String text(Game game) {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long used = rt.totalMemory() - rt.freeMemory();
        // Integer division truncates to whole MiB, so 1.9 MiB is shown as 1.
        long usedMb = used / (1024 * 1024);
        long maxMb = max / (1024 * 1024);
        // Used heap against the maximum, not the currently committed total; 512 MiB of 2048 gives
        // 25.
        long percent = Math.round(used * 100.0 / max);
        // Any value other than percent or usage falls through to the combined format.
        return switch (format.get()) {
            case "percent" -> T.tr("enzonicclient.hud.memory_percent", percent);
            case "usage" -> T.tr("enzonicclient.hud.memory_usage", usedMb, maxMb);
            default -> T.tr("enzonicclient.hud.memory_both", percent, usedMb, maxMb);
        };
    }
}
