package com.allavel.client.core.media;

import java.io.IOException;

/**
 * One platform's media backend: what commands mean, how samples or helper
 * lines are read, and whether the platform can serve at all.
 *
 * <p>POLL providers sample through the hub's {@link Runner} on the loop
 * thread; LONG_LIVED providers stream lines from a helper process.
 * {@link #unavailableReason()} is read after {@link #prepare}.
 */
public interface MediaProvider {

    /** The read model one backend speaks. */
    enum Style {
        /** A helper child process streams lines. */
        LONG_LIVED,
        /** Discrete samples via {@link MediaProvider#poll}. */
        POLL
    }

    /** What one action is on this platform; a stdin line wins over argv. */
    final class Command {
        /** Line for the helper's stdin. */
        public final String stdin;
        /** One-shot argv. */
        public final String[] argv;

        /**
         * Private so only the two factories build commands; each sets one form and leaves the
         * other null.
         */
        private Command(String stdin, String[] argv) {
            this.stdin = stdin;
            this.argv = argv;
        }

        public static Command stdin(String line) {
            return new Command(line, null);
        }

        public static Command argv(String... argv) {
            return new Command(null, argv);
        }
    }

    /** The implementation's fixed identifier. */
    String id();

    /** Whether the hub polls samples or runs a helper. */
    Style style();

    /** Provider-fixed capability statement. */
    String capabilityNote();

    /** Non-null when the platform cannot serve. */
    String unavailableReason();

    /** Called once before the session starts, with a runner for one-shot probes. */
    default void prepare(Runner runner) {
    }

    /** Helper argv for LONG_LIVED providers; otherwise null. */
    default String[] helperArgv() {
        // A LONG_LIVED provider that keeps this null ends its session at once with "helper
        // exited".
        return null;
    }

    /** One helper line into a reading. */
    default MediaReading parseLine(String line, long nowMs) {
        return MediaReading.error("not a helper provider");
    }

    /** One sample for POLL providers. */
    default MediaReading poll(Runner runner, long nowMs) {
        // In the poll loop five of these in a row end the session.
        return MediaReading.error("not a polling provider");
    }

    /** The wire command for one action, or null when the action does not exist. */
    Command command(MediaCommand command);

    /** Runs short one-shot commands; stdout on success. */
    interface Runner {

        /** Run to completion; non-zero exit -> IOException carrying its stderr. */
        String run(String[] argv) throws IOException;
    }
}
