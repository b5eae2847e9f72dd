package com.allavel.client.ui;

import com.allavel.client.core.radio.RadioText;
import com.allavel.client.core.util.DaemonThreads;

import java.util.Locale;

/**
 * Opens links in the player's normal browser via the operating system.
 */
public final class ExternalLinks {
    private ExternalLinks() {}

    /** Launches the player's default browser on a daemon thread. Returns false if the URL is rejected. */
    public static boolean open(String url) {
        // Null means the URL was rejected and nothing is launched.
        final String safe = RadioText.url(url);
        if (safe == null) return false;
        DaemonThreads.create("open link", () -> {
            try {
                // The URL is its own argument, not parsed by a shell. Launch failures are
                // swallowed, and open has already returned true.
                new ProcessBuilder(command(System.getProperty("os.name", ""), safe))
                        .redirectErrorStream(true).start();
            } catch (Exception ignored) {}
        }).start();
        return true;
    }

    /** OS-specific launcher command. */
    public static String[] command(String os, String url) {
        final String n = os.toLowerCase(Locale.ROOT);
        // Checked first, so any name containing "win" takes this branch.
        if (n.contains("win")) return new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
        if (n.contains("mac")) return new String[]{"open", url};
        // Every other OS falls back to xdg-open.
        return new String[]{"xdg-open", url};
    }
}
