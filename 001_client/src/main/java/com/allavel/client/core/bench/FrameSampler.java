package com.allavel.client.core.bench;

import java.util.Arrays;

/**
 * Records frame times and reduces them to benchmark statistics.
 */
public final class FrameSampler {
    /**
     * Default cap on frames per run.
     *
     * <p>This is memory protection, not a measurement limit. A caller may set a lower cap.
     */
    public static final int DEFAULT_MAX_FRAMES = 4_000_000;

    private final int maxFrames;
    private long[] times = new long[1024];
    private int count;
    private int dropped;
    private long total;

    public FrameSampler() {
        this(DEFAULT_MAX_FRAMES);
    }

    public FrameSampler(int maxFrames) {
        this.maxFrames = Math.max(1, maxFrames);
    }

    /** Records one frame time in nanoseconds. */
    public void record(long frameNanos) {
        // Non-positive times are ignored, which keeps total above zero whenever count is, so
        // stats() never divides by zero.
        if (frameNanos <= 0) {
            return;
        }
        if (count >= maxFrames) {
            // The cap exists so a forgotten benchmark run cannot grow a buffer without bound.
            // Count rejections rather than dropping them silently, so the statistics can show
            // that they cover only the start of the run.
            dropped++;
            return;
        }
        if (count == times.length) {
            // Doubles up to the cap. The long product avoids int overflow once the array passes
            // about a billion entries.
            times = Arrays.copyOf(times, (int) Math.min(maxFrames, (long) times.length * 2));
        }
        times[count++] = frameNanos;
        total += frameNanos;
    }

    public int frames() {
        return count;
    }

    public void reset() {
        // The array keeps its capacity, so a rerun does not regrow it.
        count = 0;
        dropped = 0;
        total = 0;
    }

    /** Summarises what has been recorded so far. */
    public BenchStats stats() {
        if (count == 0) {
            return new BenchStats(0, dropped, 0, 0, 0, 0, 0);
        }
        // Sort a copy so record() can keep appending afterwards.
        long[] sorted = Arrays.copyOf(times, count);
        Arrays.sort(sorted);

        double seconds = total / 1e9;
        // For example, 120 frames totalling 2e9 ns gives 60 fps.
        double avg = count / seconds;
        return new BenchStats(
                count,
                dropped,
                seconds,
                avg,
                lowFps(sorted, 0.01),
                lowFps(sorted, 0.001),
                sorted[count - 1] / 1e6);
    }

    /**
     * Average fps over the slowest {@code fraction} of frames.
     *
     * <p>The slow frame times are averaged first and only then converted to a rate, rather than
     * averaging the per-frame rates.
     */
    private static double lowFps(long[] sortedAscending, double fraction) {
        int n = sortedAscending.length;
        // At least one frame, so a short run falls back to its slowest frame. 1,000 frames give 10
        // for 1% and 1 for 0.1%. The tiny subtraction stops binary rounding just above a whole
        // number from adding an extra frame.
        int k = Math.max(1, (int) Math.ceil(n * fraction - 1e-9));
        long sum = 0;
        for (int i = n - k; i < n; i++) {
            sum += sortedAscending[i];
        }
        // Frames of 10 ms and 30 ms average 20 ms, which is 50 fps. Averaging their rates of 100
        // and 33.3 would give 66.7 instead.
        return 1e9 / ((double) sum / k);
    }
}
