package com.allavel.client.core.bridge;

import java.util.Locale;

/**
 * Streamer mode (pure core): when active, labels show deterministic pseudonyms instead of real names
 * while the underlying values stay untouched — masking happens at display only.
 */
public final class StreamerMask {

    public static final String HIDDEN = "•••";

    private StreamerMask() {}

    /** Whether masking applies right now (the module toggle, optionally following the launcher state). */
    public static boolean active(boolean moduleOn, boolean followLauncher, boolean launcherOn) {
        // When followLauncher is false, the module toggle alone decides.
        return moduleOn && (!followLauncher || launcherOn);
    }

    /** The deterministic pseudonym for a player id, derived from its hash. */
    public static String name(String userId) {
        // Only the low 8 bits of the hash are kept, so 256 pseudonyms exist and different ids can
        // collide. A hash of 0x12345 gives "••• #45", and null gives "••• #00".
        int code = (userId == null ? 0 : userId.hashCode()) & 0xFF;
        return HIDDEN + " #" + String.format(Locale.ROOT, "%02X", code);
    }
}
