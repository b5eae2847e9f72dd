package com.allavel.client.core.util;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Last-resort guard for a game process that does not exit after Minecraft was asked
 * to stop. It logs the live threads once after {@link #DUMP_AT_MS}, and halts the
 * process ({@code Runtime.halt}) when it is still running {@link #AFTER_RENDER_THREAD_MS}
 * after the render thread ended, or when shutdown drags past {@link #STUCK_MS}.
 *
 * <p>The decision logic is side-effect-free: {@link #step()} consumes a {@link Probe}
 * and returns what to do, so the timing policy is testable without killing anything.
 */
public final class ExitWatchdog {

    /**
     * Time since the watchdog started after which the live threads are logged once.
     */
    public static final long DUMP_AT_MS = 60_000L;

    /**
     * Overall ceiling after which a still-stopping game is halted.
     */
    public static final long STUCK_MS = 180_000L;

    /**
     * Grace once the render thread is gone but the process stays up.
     */
    public static final long AFTER_RENDER_THREAD_MS = 10_000L;

    private static final long POLL_MS = 250L;

    /**
     * What the watchdog may look at and do; a test substitutes a pure-data probe.
     */
    public interface Probe {

        long nowMs();

        /** False once the render thread has ended. */
        boolean renderThreadAlive();

        /** True while the server thread is still alive. */
        boolean serverRunning();

        /** Logs whatever is needed to diagnose the stall. */
        void dumpThreads(String header);

        /** Terminates the process: {@code Runtime.halt(0)} in production. */
        void halt(String reason);
    }

    /**
     * One tick's decision.
     */
    public enum Action {
        /** Keep waiting; check again. */
        WAIT,
        /** Over deadline: log the live threads, keep waiting. */
        DUMP,
        /** End the process now. */
        HALT
    }

    private final Probe probe;
    private final long startedMs;
    /**
     * -1 means the render thread has not yet been seen dead.
     */
    private long renderEndedMs = -1;
    /**
     * Keeps DUMP to a single occurrence per watchdog.
     */
    private boolean dumped;

    public ExitWatchdog(Probe probe) {
        this.probe = probe;
        // DUMP_AT_MS and STUCK_MS in the alive branch count from construction, not from the first
        // step.
        this.startedMs = probe.nowMs();
    }

    /**
     * Decides the next action from the probe's current state.
     */
    public Action step() {
        long now = probe.nowMs();
        if (!probe.renderThreadAlive()) {
            // Latched on the first dead observation; later steps never move it.
            if (renderEndedMs < 0) renderEndedMs = now;
            // Measured from the moment the render thread was first seen dead.
            long sinceMs = now - renderEndedMs;
            // Render thread gone at t=0: halt at the first step at or after 10 s if the server
            // thread is gone, otherwise at 180 s. Here STUCK_MS counts from the render thread's
            // end, not from start.
            if (sinceMs >= AFTER_RENDER_THREAD_MS
                    && (sinceMs >= STUCK_MS || !probe.serverRunning()))
                return Action.HALT;
            // No DUMP is ever returned once the render thread is dead.
            return Action.WAIT;
        }
        long elapsed = now - startedMs;
        // While the render thread lives and the server thread is still running, this never halts;
        // it only dumps once and waits.
        if (elapsed >= STUCK_MS && !probe.serverRunning()) return Action.HALT;
        if (elapsed >= DUMP_AT_MS && !dumped) {
            dumped = true;
            return Action.DUMP;
        }
        return Action.WAIT;
    }

    /**
     * Polls {@link #step()} until the watchdog halts the process or is interrupted.
     */
    public void run() {
        for (; ; ) {
            Action a = step();
            if (a == Action.DUMP) {
                probe.dumpThreads("Minecraft has been stopping for 60 s");
            } else if (a == Action.HALT) {
                // The cause is chosen from a fresh liveness read at halt time, not from the branch
                // step took.
                String cause = probe.renderThreadAlive()
                        ? "Minecraft did not finish stopping within 180 s"
                        : "the game process was still running 10 s after Minecraft stopped";
                probe.dumpThreads(cause);
                probe.halt(cause);
                return; // unreachable on the production probe (halt does not return)
            }
            try {
                // Deadlines are checked every 250 ms, so an action can come up to one poll late.
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the guard without halting.
                return;
            }
        }
    }

    /**
     * Production probe: watches {@code renderThread}, looks for a live "Server thread",
     * logs through {@code log} and halts the JVM.
     */
    public static Probe threads(Thread renderThread, Consumer<String> log) {
        return new Probe() {
            public long nowMs() {
                return System.currentTimeMillis();
            }

            public boolean renderThreadAlive() {
                return renderThread.isAlive();
            }

            public boolean serverRunning() {
                // Matched by exact thread name across a snapshot of all threads.
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.isAlive() && "Server thread".equals(t.getName())) return true;
                return false;
            }

            public void dumpThreads(String header) {
                StringBuilder sb = new StringBuilder("Exit watchdog: ").append(header).append("; live threads:");
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    Thread t = e.getKey();
                    sb.append("\n  \"").append(t.getName()).append('"')
                            .append(t.isDaemon() ? " daemon" : " NON-DAEMON")
                            .append(' ').append(t.getState());
                    StackTraceElement[] stack = e.getValue();
                    // Top frames only: enough to name the blocking call, bounded log size
                    for (int i = 0; i < Math.min(8, stack.length); i++)
                        sb.append("\n      at ").append(stack[i]);
                }
                log.accept(sb.toString());
            }

            public void halt(String reason) {
                log.accept("Exit watchdog: halting the game process (" + reason + ")");
                // halt skips shutdown hooks and always exits with status 0.
                Runtime.getRuntime().halt(0);
            }
        };
    }

    /**
     * Arms the guard as a single daemon thread, so the watchdog itself never keeps
     * the JVM alive.
     */
    public static Thread start(Probe probe) {
        ExitWatchdog w = new ExitWatchdog(probe);
        // A daemon thread, so a watchdog waiting for an exit cannot itself hold the JVM open.
        Thread t = DaemonThreads.create("exit watchdog", w::run);
        t.start();
        return t;
    }
}
