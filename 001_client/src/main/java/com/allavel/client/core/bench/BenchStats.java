package com.allavel.client.core.bench;

import java.util.Locale;

/**
 * Benchmark summary in the units benchmarkers actually compare.
 *
 * <p>"1% low" is the average frame rate across the slowest 1% of frames. Minimum frame rate is the
 * wrong number: one frame can stall for a tenth of a second on anything at all — a GC pause, a
 * window focus change, a disk read — so a minimum mostly measures bad luck. The 1% low is the one
 * a run can be compared by.
 */
public final class BenchStats {
    private final int frames;
    private final int dropped;
    private final double durationSeconds;
    private final double avgFps;
    private final double low1Fps;
    private final double low01Fps;
    private final double worstFrameMs;

    /**
     * Package-private. Instances come from FrameSampler.stats(), which passes zero for every rate
     * when no frame was recorded.
     */
    BenchStats(
            int frames,
            int dropped,
            double durationSeconds,
            double avgFps,
            double low1Fps,
            double low01Fps,
            double worstFrameMs) {
        this.frames = frames;
        this.dropped = dropped;
        this.durationSeconds = durationSeconds;
        this.avgFps = avgFps;
        this.low1Fps = low1Fps;
        this.low01Fps = low01Fps;
        this.worstFrameMs = worstFrameMs;
    }

    /** Frames recorded in the run, not counting any rejected after the cap. */
    public int frames() {
        return frames;
    }

    /** Frames rejected because the run reached the sampler's frame cap. */
    public int dropped() {
        return dropped;
    }

    public double durationSeconds() {
        return durationSeconds;
    }

    public double avgFps() {
        return avgFps;
    }

    /** Average fps across the slowest 1% of frames; falls back to the single slowest frame. */
    public double low1Fps() {
        return low1Fps;
    }

    /** Average fps across the slowest 0.1% of frames; falls back to the single slowest frame. */
    public double low01Fps() {
        return low01Fps;
    }

    public double worstFrameMs() {
        return worstFrameMs;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal point a '.' whatever the player's locale, and %% prints a
        // literal percent sign. Dropped frames and the worst frame are left out of this line.
        return String.format(
                Locale.ROOT,
                "%d frames, avg %.1f fps, 1%% low %.1f, 0.1%% low %.1f",
                frames,
                avgFps,
                low1Fps,
                low01Fps);
    }
}
