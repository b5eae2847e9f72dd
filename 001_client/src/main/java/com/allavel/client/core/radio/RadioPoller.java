package com.allavel.client.core.radio;

import com.allavel.client.core.util.DaemonThreads;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * The radio polling loop. The delay between fetches comes from
 * {@link RadioSchedule}; the fetch runs on a single "radio" worker thread and
 * the newest successful {@link RadioNowPlaying} is published via
 * {@code volatile}. A failed fetch keeps the last answer.
 */
public final class RadioPoller {
    /** One fetch cycle; {@link RadioClient#fetch} is the production implementation. */
    public interface Fetcher {
        RadioNowPlaying fetch(long nowMs) throws IOException;
    }

    private final Fetcher fetcher;
    private final LongSupplier clock;
    private final Random random = new Random();

    private volatile RadioNowPlaying latest;
    private volatile int errors;
    private ScheduledExecutorService executor;

    public RadioPoller(Fetcher fetcher, LongSupplier clock) {
        this.fetcher = fetcher;
        this.clock = clock;
    }

    /** A poller backed by a {@link RadioClient} and the system clock. */
    public static RadioPoller create(String userAgent) {
        RadioClient client = new RadioClient(userAgent);
        return new RadioPoller(client::fetch, System::currentTimeMillis);
    }

    public RadioNowPlaying latest() {
        return latest;
    }

    /** Consecutive failed fetches; 0 = the last fetch succeeded. */
    public int errors() {
        return errors;
    }

    /**
     * One cycle: fetch, publish on success, count errors on failure (a failure keeps the last answer).
     *
     * @return the delay until the next cycle
     */
    long runOnce() {
        try {
            // The clock is read before the fetch and becomes the answer's receive time. Whatever
            // the fetcher returns is published.
            latest = fetcher.fetch(clock.getAsLong());
            errors = 0;
        } catch (IOException | RuntimeException e) {
            // Capped at 1000 so the counter cannot overflow. The backoff already reaches its
            // ceiling at 6 errors.
            errors = Math.min(errors + 1, 1000);
        }
        // The clock is read again after the fetch, so time spent fetching counts toward the
        // song-end rule. Jitter is 0..1500 ms.
        return RadioSchedule.nextDelayMs(latest, clock.getAsLong(), errors,
                (long) (random.nextDouble() * RadioSchedule.MAX_JITTER_MS));
    }

    /** Starts the worker; no-op, if already running. */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        // A single thread, so runOnce never overlaps itself and the non-atomic errors update has
        // one writer.
        executor = Executors.newSingleThreadScheduledExecutor(
                DaemonThreads.factory("radio", 1));
        // the first fetch right away
        schedule(executor, 0);
    }

    /** Stops the worker; idempotent. */
    public synchronized void stop() {
        if (executor == null) {
            return;
        }
        // shutdownNow also interrupts a fetch in progress.
        executor.shutdownNow();
        executor = null;
    }

    public synchronized boolean running() {
        return executor != null;
    }

    private void schedule(ScheduledExecutorService ex, long delayMs) {
        // Scheduling on a shut-down executor throws, and the catch swallows it so the chain just
        // ends.
        try {
            ex.schedule(() -> {
                long next = runOnce();
                // The lock is taken only after runOnce, so stop() never waits for a fetch.
                synchronized (RadioPoller.this) {
                    // only the current worker reschedules; after stop() the chain ends.
                    if (executor == ex) {
                        schedule(ex, next);
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // The executor was shut down; nothing to reschedule.
        }
    }
}
