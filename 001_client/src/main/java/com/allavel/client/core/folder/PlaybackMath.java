package com.allavel.client.core.folder;

/**
 * Playback math for the folder mode: gain, position, progress and
 * buffer sizing.
 */
public final class PlaybackMath {
    private PlaybackMath() {
    }

    /**
     * Effective gain = music volume × master volume, each clamped to
     * [0,1] before multiplying. NaN counts as zero.
     */
    public static double gain(double music, double master) {
        return clamp01(music) * clamp01(master);
    }

    private static double clamp01(double v) {
        // This form also catches NaN, which fails every comparison.
        if (!(v > 0)) return 0.0;   // NaN and negatives go quiet
        return v > 1.0 ? 1.0 : v;
    }

    /**
     * Scales S16LE samples in place by {@code gain} ∈[0,1] (rounding
     * to nearest). gain 0 (or below) yields silence.
     */
    public static void applyGain(byte[] pcm, int len, double gain) {
        // A NaN gain fails this test and the next one, so it yields silence.
        if (gain >= 1.0) return;   // fast path: full volume
        // An odd trailing byte is left unchanged.
        int n = len - (len & 1);
        if (!(gain > 0.0)) {
            for (int i = 0; i < n; i++) pcm[i] = 0;
            return;
        }
        for (int i = 0; i < n; i += 2) {
            // Rebuilds the signed sample. Example: bytes 00 80 give -32768.
            int s = (short) (pcm[i] & 0xFF | pcm[i + 1] << 8);
            // With gain below 1, the result stays in range. Example: -32768 × 0.5 = -16384.
            int v = (int) Math.round(s * gain);
            pcm[i] = (byte) v;
            pcm[i + 1] = (byte) (v >> 8);
        }
    }

    /** Position in ms from the frames sent to the device; 0 when unknown. */
    public static long positionMs(long frames, int sampleRate) {
        // Example: 44100 frames at 44100 Hz give 1000 ms.
        return sampleRate > 0 && frames > 0 ? frames * 1000L / sampleRate : 0;
    }

    /** 0..1, or -1 when the duration is unknown. */
    public static double progress(long positionMs, long durationMs) {
        if (durationMs <= 0) return -1.0;
        return Math.max(0.0, Math.min(1.0, (double) positionMs / durationMs));
    }

    /**
     * PCM bytes for {@code ms} of audio: sample rate × channels × 2
     * bytes, aligned to whole frames, at least one frame.
     */
    public static int bytesFor(int ms, int sampleRate, int channels) {
        int frame = Math.max(1, channels) * 2;
        // Example: 250 ms at 44100 Hz stereo gives 11025 × 4 = 44100 bytes.
        return Math.max(frame, (int) ((long) sampleRate * ms / 1000) * frame);
    }
}
