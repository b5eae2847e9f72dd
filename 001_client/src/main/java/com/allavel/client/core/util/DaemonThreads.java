package com.allavel.client.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The single factory for daemon worker threads, so they are all daemon and named
 * with a common prefix.
 *
 * <p>Daemon threads never keep the JVM alive at exit; see also {@link ExitWatchdog}.
 */
public final class DaemonThreads {

    /**
     * Common prefix so thread dumps group every worker of the mod together.
     */
    public static final String PREFIX = "Allavel ";

    private DaemonThreads() {
    }

    /**
     * A daemon thread named {@code "Allavel " + name}, not started.
     */
    public static Thread create(String name, Runnable body) {
        Thread t = new Thread(body, PREFIX + name);
        t.setDaemon(true);
        return t;
    }

    /**
     * A daemon factory for executors, numbering threads {@code "Allavel <name> <n>"}.
     *
     * @param priority thread priority applied to every created thread
     */
    public static ThreadFactory factory(String name, int priority) {
        // One counter per factory, so each executor numbers its threads from 1 on its own.
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = create(name + " " + count.incrementAndGet(), r);
            // Thread.setPriority throws IllegalArgumentException outside
            // MIN_PRIORITY..MAX_PRIORITY.
            t.setPriority(priority);
            return t;
        };
    }
}
