/*
 * Shows a speedometer built from per-tick position changes. `tick` measures horizontal
 * displacement, plus vertical when enabled, scales it to per-second speed and stores it in a
 * five-slot ring buffer. `text` averages the buffer and formats it as blocks per second or km/h.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

import java.util.Arrays;
import java.util.Locale;

/**
 * Speedometer: blocks-per-second averaged over the last few ticks, optionally converted to
 * km/h, optional vertical component. Off by default.
 */
public final class SpeedModule extends TextHudModule {
    private static final int SAMPLES = 5;

    private final ChoiceSetting unit = setting(new ChoiceSetting("unit", "bps", "bps", "kmh"));
    private final BoolSetting includeVertical = setting(new BoolSetting("includeVertical", false));

    /**
     * Ring buffer of per-second speeds; `sampleIndex` wraps modulo `SAMPLES`.
     */
    private final double[] samples = new double[SAMPLES];
    private int sampleIndex;
    /**
     * Nulled while disabled or without a player, so the next valid tick counts as a new entity and
     * resets.
     */
    private Object tracked;
    private double lastX, lastY, lastZ;

    public SpeedModule() {
        super("speed", "speed", false, Anchor.TOP_RIGHT, -4, 76);
    }

    @Override
    public void tick(Game game) {
        if (!enabled() || !game.hasPlayer()) {
            this.tracked = null;
            return;
        }
        Object e = game.movementEntity();
        double[] pos = game.position(e);
        // A new movement entity zeroes the buffer and records its position without a sample, so
        // the switch is never counted as movement.
        if (e != this.tracked) {
            this.tracked = e;
            Arrays.fill(this.samples, 0.0);
            this.lastX = pos[0];
            this.lastY = pos[1];
            this.lastZ = pos[2];
            return;
        }
        double dx = pos[0] - this.lastX;
        double dy = this.includeVertical.on() ? (pos[1] - this.lastY) : 0.0;
        double dz = pos[2] - this.lastZ;
        this.lastX = pos[0];
        this.lastY = pos[1];
        this.lastZ = pos[2];
        // Moving 0.2 blocks in one tick gives 0.2 × 20 = 4.0 blocks per second.
        this.samples[this.sampleIndex] = java.lang.Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0; // vel/tick -> vel/sec
        this.sampleIndex = (this.sampleIndex + 1) % SAMPLES;
    }

    @Override
    protected String text(Game game) {
        if (!game.hasPlayer()) return null;
        double sum = 0.0;
        for (double s : this.samples) sum += s;
        // The sum is always divided by five, so after a reset one 4.0 sample reads 0.8 until the
        // buffer fills.
        double bps = sum / SAMPLES;
        // km/h is bps × 3.6, so 4.0 bps shows as 14.4.
        return this.unit.is("kmh")
                ? T.tr("enzonicclient.hud.speed_kmh", String.format(Locale.ROOT, "%.1f", bps * 3.6))
                : T.tr("enzonicclient.hud.speed_bps", String.format(Locale.ROOT, "%.2f", bps));
    }
}
