package com.allavel.client;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Logger of the shared mod, slf4j-shaped ({@code {}} placeholders, trailing throwable). */
public final class Log {

    public enum Level { INFO, WARN, ERROR }

    /** A line destination. */
    public interface Sink { void log(Level level, String message, Object[] args); }

    /**
     * Default sink until install; volatile so that a sink installed on one thread is used by the
     * others.
     */
    private volatile Sink sink = (level, message, args) ->
            System.out.println("[Allavel Client/" + level + "] " + format(message, args));

    /**
     * Installed during {@link AllavelClient#init}. Until then, messages go straight to
     * stdout.
     */
    public void install(Sink sink) {
        this.sink = sink;
    }

    public void info(String message, Object... args) {
        this.sink.log(Level.INFO, message, args);
    }

    public void warn(String message) {
        this.sink.log(Level.WARN, message, new Object[0]);
    }

    public void warn(String message, Object... args) {
        this.sink.log(Level.WARN, message, args);
    }

    public void error(String message, Object... args) {
        this.sink.log(Level.ERROR, message, args);
    }

    /**
     * Message assembly for the stdout fallback sink; a trailing throwable not used by a
     * placeholder is appended as a stack trace.
     */
    public static String format(String message, Object[] args) {
        StringBuilder out = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        // Stops at whichever runs out first: format("a {} b {}", ["x"]) gives "a x b {}", and args
        // past the last placeholder are dropped.
        while ((at = message.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            out.append(message, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        out.append(message.substring(from));
        // Only an unconsumed throwable gets a stack trace; format("failed {}", [e]) prints e as
        // text, with no trace.
        if (argIndex < args.length && args[args.length - 1] instanceof Throwable) {
            StringWriter trace = new StringWriter();
            ((Throwable) args[args.length - 1]).printStackTrace(new PrintWriter(trace));
            out.append(System.lineSeparator()).append(trace);
        }
        return out.toString();
    }
}
