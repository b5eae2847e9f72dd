package com.allavel.client.core.media;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Picks the media backend by OS name. Whether the platform can serve at all is
 * reported via {@link MediaProvider#unavailableReason}.
 */
public final class MediaProviders {

    private MediaProviders() {
    }

    /** The backend for the given platform. */
    public static MediaProvider forOs(String osName) {
        // SystemRoot comes from the environment; on other platforms it is unused.
        return forOs(osName, WindowsProvider::loadScript, System.getenv("SystemRoot"));
    }

    /** Seam for tests: platform selection with an injected helper source. */
    public static MediaProvider forOs(String osName, Supplier<String> windowsScript,
            String systemRoot) {
        // A null OS becomes empty, matches no branch, and yields Unsupported.
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        if (os.contains("mac") || os.contains("darwin")) {
            return new MacProvider();
        }
        if (os.startsWith("win")) {
            // The script supplier is only called here, so other platforms never load it.
            return new WindowsProvider(windowsScript.get(), systemRoot);
        }
        if (os.contains("linux") || os.contains("nux")) {
            return new LinuxProvider();
        }
        return new Unsupported(osName);
    }

    /** Any other platform: always unavailable, with the OS name in the reason. */
    static final class Unsupported implements MediaProvider {

        private final String reason;

        Unsupported(String osName) {
            // A name that cleans to empty falls back to the generic sentence.
            String n = MediaText.clean(osName);
            reason = n.isEmpty() ? "System media is not supported on this system"
                    : "System media is not supported on " + n;
        }

        @Override
        public String id() {
            return "unsupported";
        }

        @Override
        public Style style() {
            // Any style works here: the loop returns as soon as it reads the reason.
            return Style.POLL; // inert: unavailable, never sampled
        }

        @Override
        public String capabilityNote() {
            return "";
        }

        @Override
        public String unavailableReason() {
            return reason;
        }

        @Override
        public Command command(MediaCommand c) {
            return null;
        }
    }
}
