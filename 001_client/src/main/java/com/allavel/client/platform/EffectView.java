package com.allavel.client.platform;

/**
 * A status effect, read into plain values: the effect name, amplifier, and duration. The live
 * instance stays port-side behind {@link #handle}.
 */
public final class EffectView {
    /**
     * Only the port that made the view may cast this back; CanvasImpl casts it to its own effect
     * type to draw the icon.
     */
    public final Object handle;      // the port's effect instance
    public final String name;        // the effect's name
    public final int amplifier;      // 0 = level I
    public final int durationTicks;  // remaining ticks
    public final boolean infinite;   // game-defined "infinite" duration marker

    public EffectView(Object handle, String name, int amplifier, int durationTicks, boolean infinite) {
        this.handle = handle;
        this.name = name;
        this.amplifier = amplifier;
        this.durationTicks = durationTicks;
        this.infinite = infinite;
    }
}
