package com.allavel.client.core.media;

import com.allavel.client.core.util.DaemonThreads;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Desktop media session over a {@link MediaProvider}. A LONG_LIVED provider's
 * helper runs as a child process whose stdout lines are read and parsed; a
 * provider that reports an unavailable reason publishes it and nothing runs.
 * Work (loop, stderr drain, command writer, shutdown hook) runs on
 * {@link DaemonThreads}; state is immutable and published volatile; command
 * writes to a helper go through one writer thread so the reader never blocks
 * on them.
 *
 * <p>POLL-style providers ({@link MediaProvider.Style#POLL}) skip the helper
 * process: a loop runs {@link MediaProvider#poll} every {@link #POLL_MS},
 * feeding each reading through the same {@code apply} as the helper path.
 */
public final class MediaHub {

    /** POLL providers sample this often. */
    public static final long POLL_MS = 2_000L;

    /**
     * Relaunch delay doubles from the start value, e.g. 32 s becomes 64 s and is clipped to 60 s.
     */
    public static final long BACKOFF_START_MS = 1_000L;
    public static final long BACKOFF_MAX_MS = 60_000L;
    /** Consecutive failures before the session gives up and reports it. */
    public static final int MAX_FAILURES = 5;
    /** Queued commands; extras are dropped. */
    public static final int MAX_PENDING = 4;

    /**
     * A snapshot, its unavailable reason, its nothing-playing state, and the
     * clock time it was set. Immutable: the loop publishes a new instance,
     * {@link #latest} hands out the current one.
     */
    public static final class State {
        private final MediaSnapshot snapshot;
        /** No usable provider: the reason the feature is off. */
        private final String unavailable;
        /** A completed empty read: no player exposes a track. */
        private final boolean nothingPlaying;
        /** {@code clock} ms when the state was set; 0 for the initial state. */
        private final long updatedMs;

        State(MediaSnapshot snapshot, String unavailable,
                boolean nothingPlaying, long updatedMs) {
            this.snapshot = snapshot;
            this.unavailable = unavailable;
            this.nothingPlaying = nothingPlaying;
            this.updatedMs = updatedMs;
        }

        public MediaSnapshot snapshot() { return snapshot; }
        public String unavailableReason() { return unavailable; }
        public boolean nothingPlaying() { return nothingPlaying; }
        public long updatedMs() { return updatedMs; }
    }

    /** Test seam: replaces the loop's waits. */
    public interface Sleeper {

        /** Wait {@code ms}. */
        void sleep(long ms) throws InterruptedException;
    }

    /**
     * No snapshot, no reason, not "nothing playing", time 0. While running, statusText reads this
     * as "Looking for a media player...".
     */
    private static final State INITIAL = new State(null, null, false, 0L);

    private final MediaProvider provider;
    private final ProcessLauncher launcher;
    private final HookRegistrar hooks;
    private final LongSupplier clock;
    private final Sleeper sleeper;

    /** Outbound commands; drained by the helper's writer thread or the poll loop. */
    private final BlockingQueue<MediaProvider.Command> queue =
            new ArrayBlockingQueue<>(MAX_PENDING);
    /**
     * Wakeups (command enqueued, or stop requested) cut the loop's wait short,
     * and the wait re-checks a flag so a wakeup landing between loop
     * iterations is never slept through.
     */
    private final Object wake = new Object();
    /**
     * Guarded by wake's monitor. wakeUp sets it and sleep consumes it.
     */
    private boolean woken;

    private volatile State state = INITIAL;
    /** Non-null between start() and stop(). */
    private volatile Run run;
    /** The live helper, so the shutdown hook and stop() can kill it. */
    private volatile Process helper;
    private Thread hook; // stop()/start() only

    public MediaHub(MediaProvider provider) {
        this(provider, ProcessLauncher.SYSTEM, HookRegistrar.RUNTIME,
                System::currentTimeMillis, null);
    }

    /**
     * A null sleeper selects the real wait on the wake monitor. Null hooks registers no shutdown
     * hook.
     */
    public MediaHub(MediaProvider provider, ProcessLauncher launcher,
            HookRegistrar hooks, LongSupplier clock, Sleeper sleeper) {
        this.provider = provider;
        this.launcher = launcher;
        this.hooks = hooks;
        this.clock = clock;
        this.sleeper = sleeper;
    }

    public MediaProvider provider() { return provider; }

    /** Capability note from the active provider. */
    public String capabilityNote() { return provider.capabilityNote(); }

    public State latest() { return state; }

    /** True between start() and stop(). */
    public boolean running() { return run != null; }

    /** Start the session loop (idempotent). */
    public synchronized void start() {
        if (run != null) {
            return;
        }
        Run r = new Run();
        run = r;
        // Reset so a previous session's snapshot or unavailable reason is not shown; commands from
        // it are cleared below.
        state = INITIAL;
        queue.clear();
        if (hooks != null) { // kill the helper when the JVM exits
            hook = DaemonThreads.create("media shutdown",
                    () -> destroy(helper));
            hooks.add(hook);
        }
        // Assigned before start so stop() always finds a thread to interrupt.
        r.thread = DaemonThreads.create("media", r);
        r.thread.start();
    }

    /** Destroy the helper and end the loop; idempotent. */
    public void stop() {
        Thread h;
        Run r;
        synchronized (this) {
            r = run;
            if (r == null) {
                return;
            }
            // Cleared together with the stop flag under the monitor; publish checks that flag, so
            // a slow loop cannot overwrite INITIAL.
            run = null;
            r.stopped = true; // checked under synchronized in publish
            state = INITIAL;
            h = hook;
            hook = null;
        }
        if (h != null && hooks != null) {
            hooks.remove(h);
        }
        if (r.thread != null) {
            r.thread.interrupt();
        }
        // Also sets woken, so a sleep() that begins after the interrupt returns at once.
        wakeUp();
        // The loop may be blocked reading the helper's stdout, which an interrupt does not end;
        // killing the child closes that stream so the read returns.
        destroy(helper);
        helper = null;
        queue.clear();
    }

    /**
     * Queue a command for the current provider. Ignored while stopped; a
     * provider that throws or has no such command, or a full queue, drops it.
     */
    public void send(MediaCommand command) {
        if (command == null || run == null) {
            return;
        }
        MediaProvider.Command c;
        try {
            c = provider.command(command);
        } catch (RuntimeException ignored) {
            c = null; // a provider bug must not leak out of a click
        }
        if (c == null) {
            return;
        }
        // offer never blocks: with four commands already waiting, the fifth is dropped and wakes
        // nothing.
        if (queue.offer(c)) {
            wakeUp();
        }
    }

    /**
     * One display line: the unavailable/off message, "Title – Artist" (with the
     * source player when the snapshot names one), "Nothing is playing" after an
     * empty read, or "Looking for a media player..." otherwise.
     */
    public String statusText() {
        State s = state;
        // An unavailable reason takes precedence over every other line. stop() resets it by
        // publishing INITIAL.
        if (s.unavailable != null) {
            return s.unavailable;
        }
        if (run == null) {
            return "System media is off";
        }
        if (s.snapshot != null) {
            String t = TrackAnnouncer.text(s.snapshot.title, s.snapshot.artist);
            return s.snapshot.player.isEmpty() ? t : t + " (" + s.snapshot.player + ")";
        }
        if (s.nothingPlaying) {
            return "Nothing is playing";
        }
        return "Looking for a media player...";
    }

    /** Test seam: the session loop on the calling thread. */
    void runLoopForTest() {
        // r.thread stays null, so stop() can only set the flag and wake this loop.
        Run r = new Run();
        run = r;
        r.run();
    }

    private void wakeUp() {
        synchronized (wake) {
            woken = true;
            wake.notifyAll();
        }
    }

    /**
     * Wait that a stop or a queued command cuts short, and never sleeps
     * through a wakeup that arrived before it; an injected sleeper gets
     * exactly what was asked.
     */
    private void sleep(long ms) throws InterruptedException {
        if (sleeper != null) {
            sleeper.sleep(ms);
            return;
        }
        // Deadline on nanoTime so wall-clock changes neither stretch nor shorten the wait, and
        // spurious wakeups only loop.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        synchronized (wake) {
            while (!woken) {
                // toMillis truncates, so with under 1 ms left this breaks out instead of calling
                // wait(0), which would wait with no timeout.
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) {
                    break;
                }
                wake.wait(left);
            }
            // Cleared on both exits, so a wakeup this wait consumed does not cut the next one
            // short. A wakeup that lands while commands run is kept for the next wait.
            woken = false;
        }
    }

    /** Close stdin, destroy, and force-kill after a one-second grace. */
    static void destroy(Process p) {
        if (p == null) {
            return;
        }
        try {
            // Closing stdin first lets a helper reading commands see EOF and exit on its own.
            p.getOutputStream().close();
        } catch (IOException | RuntimeException ignored) {
            // already going
        }
        p.destroy();
        try {
            // Runs on the caller, so stop() and the helper loop's cleanup each block up to one
            // second per child.
            if (!p.waitFor(1, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            // Restored so the loop still sees the stop after this returns.
            Thread.currentThread().interrupt();
        }
    }

    /** One start/stop cycle's runnable; the stop flag is checked under monitor. */
    private final class Run implements Runnable {
        volatile boolean stopped;
        Thread thread;

        @Override
        public void run() {
            try {
                loop();
            } catch (InterruptedException ignored) {
                // stop()
            } catch (RuntimeException e) {
                // a launcher or provider bug ends the session
                if (!stopped) {
                    // publish would drop it anyway after a stop; the check skips the work.
                    unavailable("System media stopped working");
                }
            }
        }

        /** Publish unless this run has been stopped (checked under monitor). */
        private void publish(State s) {
            synchronized (MediaHub.this) {
                // stop() sets stopped under this same monitor, so no state from this run lands
                // after stop() has reset it to INITIAL.
                if (!stopped) {
                    state = s;
                }
            }
        }

        private void unavailable(String reason) {
            publish(new State(null, MediaText.clean(reason), false, clock.getAsLong()));
        }

        private void loop() throws InterruptedException {
            MediaProvider.Runner runner = new ProcessRunner(launcher);
            provider.prepare(runner);
            // Read only after prepare, whose probes may decide it.
            String reason = provider.unavailableReason();
            if (reason != null) {
                unavailable(reason);
                return;
            }
            if (provider.style() == MediaProvider.Style.POLL) {
                pollLoop(runner);
            } else {
                helperLoop(runner);
            }
        }

        /** Fold one parsed reading into published state; true = terminal. */
        private boolean apply(MediaReading r) {
            switch (r.kind) {
                case SNAPSHOT:
                    publish(new State(r.snapshot, null, false, clock.getAsLong()));
                    return false;
                case NONE:
                    publish(new State(null, null, true, clock.getAsLong()));
                    return false;
                case UNAVAILABLE:
                    unavailable(r.message);
                    return true;
                default:
                    // ERROR is ignored here; pollLoop counts errors itself, and the helper path
                    // only counts runs without a valid line.
                    return false; // a bad line never takes down the session
            }
        }

        /**
         * Poll-model session: each {@link #POLL_MS} run queued commands, take
         * one reading, and give up after {@link #MAX_FAILURES} erroring or
         * throwing readings in a row, reporting the last error.
         */
        private void pollLoop(MediaProvider.Runner runner) throws InterruptedException {
            int errors = 0;
            while (!stopped) {
                MediaProvider.Command c;
                while ((c = queue.poll()) != null) {
                    execute(c, null, runner); // no child: only argv commands run
                }
                MediaReading r;
                try {
                    r = provider.poll(runner, clock.getAsLong());
                } catch (RuntimeException e) {
                    // a provider bug reads as an error, not as death of the loop
                    r = MediaReading.error("poll failed");
                }
                // Counts errors in a row: four errors, then any other reading, then four errors
                // never reach MAX_FAILURES.
                if (r.kind == MediaReading.Kind.ERROR) {
                    if (++errors >= MAX_FAILURES) {
                        unavailable(r.message);
                        return;
                    }
                } else {
                    errors = 0;
                    if (apply(r)) {
                        return;
                    }
                }
                // Waits even after commands ran; a send's wakeUp cuts this short, so queued
                // commands run within one pass.
                sleep(POLL_MS);
            }
        }

        /**
         * Run the helper, send it commands, read lines until it dies. A terminal
         * UNAVAILABLE ends the session; a stop is silent; otherwise each death
         * clears the published state, waits a backoff starting at
         * {@link #BACKOFF_START_MS} and doubling up to {@link #BACKOFF_MAX_MS},
         * and relaunches. A run with a valid line resets the count;
         * {@link #MAX_FAILURES} runs in a row without one end the session.
         */
        private void helperLoop(MediaProvider.Runner runner) throws InterruptedException {
            String[] argv = provider.helperArgv();
            if (argv == null) {
                unavailable("helper exited");
                return;
            }
            int failures = 0;
            long backoff = BACKOFF_START_MS;
            while (!stopped) {
                boolean valid = false;
                boolean terminal = false;
                Process p = null;
                Thread writer = null;
                try {
                    p = launcher.start(argv);
                    synchronized (MediaHub.this) {
                        if (stopped) {
                            return; // stop() may have missed a just-spawned child
                        }
                        // Published so stop() and the shutdown hook can kill this child.
                        helper = p;
                    }
                    queue.clear(); // commands queued while dead are dropped
                    writer = startIo(p, runner);
                    LineReader in = new LineReader(p.getInputStream());
                    String line;
                    while (!stopped && (line = in.next()) != null) {
                        // Lines the reader flags as oversize are skipped and count neither as
                        // valid nor as errors.
                        if (in.oversize()) {
                            continue;
                        }
                        MediaReading r;
                        try {
                            r = provider.parseLine(line, clock.getAsLong());
                        } catch (RuntimeException e) {
                            continue; // a parser bug is not a dead helper
                        }
                        // Only marks the run; later ERROR lines do not undo it.
                        if (r.valid()) {
                            valid = true;
                        }
                        if (apply(r)) {
                            terminal = true;
                            break;
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // spawn or read failed: one death, relaunched below
                } finally {
                    if (writer != null) {
                        writer.interrupt();
                    }
                    destroy(p);
                    // Clears only if still this child; stop() may have cleared it already.
                    if (helper == p) {
                        helper = null;
                    }
                }
                if (stopped || terminal) {
                    return;
                }
                // Clears the dead helper's track, so statusText goes back to "Looking for a media
                // player..." until the next run reports.
                publish(new State(null, null, false, clock.getAsLong()));
                if (valid) {
                    failures = 0;
                    backoff = BACKOFF_START_MS;
                } else {
                    // Backoff is not reset on failure and keeps doubling.
                    failures++;
                }
                if (failures >= MAX_FAILURES) {
                    unavailable("helper exited");
                    return;
                }
                // With no valid line the waits run 1 s, 2 s, 4 s, 8 s, and the fifth failure ends
                // the session. A helper that prints one valid line and then dies is relaunched
                // every second with no limit.
                sleep(backoff);
                backoff = Math.min(backoff * 2, BACKOFF_MAX_MS);
            }
        }

        /** Starts the stderr drain and the command writer; returns the writer. */
        private Thread startIo(Process p, MediaProvider.Runner runner) {
            InputStream err = p.getErrorStream();
            // Draining stderr keeps a chatty helper from blocking on a full pipe. The drain thread
            // is never interrupted; it ends at EOF when the child dies.
            Thread drain = DaemonThreads.create("media errors", () -> {
                try {
                    LineReader.drain(err, 0); // to EOF, discarded
                } catch (IOException ignored) {
                    // child gone
                }
            });
            drain.start();
            OutputStream stdin = p.getOutputStream();
            // Interrupted by the loop's cleanup, which ends take(). A command taken just before
            // that is written to a dead stdin and dropped.
            Thread writer = DaemonThreads.create("media commands", () -> {
                try {
                    while (true) {
                        // Commands run in queue order, including argv commands, off the reader
                        // thread.
                        execute(queue.take(), stdin, runner);
                    }
                } catch (InterruptedException ignored) {
                    // helper ended or session stopped
                }
            });
            writer.start();
            return writer;
        }

        /** A stdin line for the child, or a one-shot argv through the runner. */
        private void execute(MediaProvider.Command c, OutputStream stdin,
                MediaProvider.Runner runner) {
            try {
                if (c.stdin != null) {
                    if (stdin == null) {
                        return; // poll-style: no child reads stdin
                    }
                    // One UTF-8 line per command, flushed so the helper sees it at once.
                    stdin.write((c.stdin + "\n").getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                } else if (c.argv != null) {
                    runner.run(c.argv);
                }
            } catch (IOException | RuntimeException ignored) {
                // a failed command is dropped
            }
        }
    }
}
