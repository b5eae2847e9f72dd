package com.allavel.client.core.radio;

import com.allavel.client.core.folder.AudioDecoder;
import com.allavel.client.core.folder.AudioSink;
import com.allavel.client.core.folder.JavaSoundSink;
import com.allavel.client.core.folder.PlaybackMath;
import com.allavel.client.core.util.DaemonThreads;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Downloads the current track and plays it client-side, through the folder
 * player's sink and gain machinery.
 *
 * <p>Playback follows the shared clock: when it joins or switches track it
 * seeks to {@code RadioNowPlaying.positionMs}, so every listener hears the
 * same moment.
 */
public final class RadioStreamPlayer {

    /** Downloads one stream into memory. Injectable so the policy is testable. */
    public interface Downloader {
        byte[] get(String url) throws IOException;
    }

    /** Turns downloaded bytes into a decoder. Injectable for the same reason. */
    public interface Opener {
        AudioDecoder open(byte[] data, long startMs) throws IOException;
    }

    /** Where playback currently stands. */
    public enum State {
        /** No worker running. */
        IDLE,
        /** Waiting for a track to stream, or for its bytes. */
        LOADING,
        /** Our track, decoded, going to the speakers. */
        PLAYING,
        /** Downloading, decoding or the sound output failed. */
        PROBLEM
    }

    /** Most streams kept in memory at once. */
    private static final int MAX_CACHED = 3;

    private static final long WAIT_MS = 300;
    private static final long RETRY_MIN_MS = 2_000;
    private static final long RETRY_MAX_MS = 20_000;

    /** A track is never opened within this long of its end. */
    private static final long TAIL_MS = 1_000;

    private final Supplier<RadioNowPlaying> feed;
    private final Downloader downloader;
    private final Opener opener;
    private final AudioSink.Factory sinks;
    private final DoubleSupplier volume;
    private final BooleanSupplier gamePaused;
    private final LongSupplier clock;

    /** Track streams keyed by URL; the oldest entry is evicted first. */
    private final Map<String, byte[]> cache = new LinkedHashMap<>();

    private volatile State state = State.IDLE;
    private Run run;

    /**
     * @param feed        the latest {@link RadioNowPlaying} snapshot, plus the
     *                    extrapolated position
     * @param downloader  HTTP fetch
     * @param opener      decoder factory
     * @param sinks       output device factory
     * @param volume      read continuously like the folder player
     * @param gamePaused  the game's pause state; while true the sink is held
     *                    paused and nothing is decoded
     * @param clock       the shared {@link System#currentTimeMillis()}
     */
    public RadioStreamPlayer(final Supplier<RadioNowPlaying> feed, final Downloader downloader,
            final Opener opener, final AudioSink.Factory sinks, final DoubleSupplier volume,
            final BooleanSupplier gamePaused, final LongSupplier clock) {
        this.feed = feed;
        this.downloader = downloader;
        this.opener = opener;
        this.sinks = sinks;
        this.volume = volume;
        this.gamePaused = gamePaused;
        this.clock = clock;
    }

    /** The real wiring: HTTP client, AAC decoder, JavaSound output. */
    public static RadioStreamPlayer create(final Supplier<RadioNowPlaying> feed,
            final DoubleSupplier volume, final BooleanSupplier gamePaused, final String userAgent) {
        return new RadioStreamPlayer(feed, new RadioAudioClient(userAgent),
                new Opener() {
                    @Override
                    public AudioDecoder open(final byte[] data, final long startMs) throws IOException {
                        return AacDecoder.open(data, startMs);
                    }
                },
                new AudioSink.Factory() {
                    @Override
                    public AudioSink create() {
                        return new JavaSoundSink();
                    }
                },
                volume, gamePaused, new LongSupplier() {
                    @Override
                    public long getAsLong() {
                        return System.currentTimeMillis();
                    }
                });
    }

    public State state() {
        return state;
    }

    /** Whether the player is loading or playing. */
    public boolean producing() {
        final State s = state;
        return s == State.LOADING || s == State.PLAYING;
    }

    public synchronized boolean running() {
        return run != null;
    }

    public synchronized void start() {
        if (run != null) return;
        final Run r = new Run();
        run = r;
        state = State.LOADING;
        r.thread.start();
    }

    public synchronized void stop() {
        final Run r = run;
        if (r == null) return;
        r.cancelled = true;
        r.thread.interrupt();
        run = null;
        state = State.IDLE;
    }

    /** One playback thread. Once cancelled, it notices on its own and exits. */
    private final class Run implements Runnable {
        final Thread thread = DaemonThreads.create("Radio Audio", this);
        volatile boolean cancelled;

        private AudioSink sink;
        private String lastKey;
        private int failures;

        boolean live() {
            return !this.cancelled;
        }

        /** Publishes a state change, unless this thread has since been abandoned. */
        private void publish(final State s) {
            synchronized (RadioStreamPlayer.this) {
                if (run == this) state = s;
            }
        }

        @Override
        public void run() {
            try {
                loop();
            } catch (final RuntimeException e) {
                publish(State.PROBLEM);
            } catch (final LinkageError e) {
                publish(State.PROBLEM);
            } finally {
                closeSink();
            }
        }

        private void loop() {
            while (live()) {
                final RadioNowPlaying np = feed.get();
                final RadioNowPlaying.Track now = np == null ? null : np.now;

                if (now == null || now.streamUrl == null) {
                    // No streamable track yet: wait.
                    publish(State.LOADING);
                    sleep(WAIT_MS);
                    continue;
                }

                final String key = key(now);
                final long length = now.durationMs();
                final long pos = np.positionMs(clock.getAsLong());
                // Skip the track already played, and never open a stream at or
                // nearly past its end.
                if (key.equals(lastKey) || (length > 0 && pos >= length - TAIL_MS)) {
                    sleep(WAIT_MS);
                    continue;
                }

                publish(State.LOADING);
                final byte[] data;
                try {
                    data = fetch(now.streamUrl);
                } catch (final IOException e) {
                    failed();
                    continue;
                } catch (final RuntimeException e) {
                    failed();
                    continue;
                }
                if (!live()) return;

                // Re-read the clock: the download may have taken a while.
                final long startMs = np.positionMs(clock.getAsLong());
                final AudioDecoder dec;
                try {
                    dec = opener.open(data, startMs);
                } catch (final IOException e) {
                    // A corrupt stream retries the same bytes forever otherwise.
                    forget(now.streamUrl);
                    failed();
                    continue;
                } catch (final RuntimeException e) {
                    forget(now.streamUrl);
                    failed();
                    continue;
                }
                try {
                    if (!openSink(dec)) return;
                    lastKey = key;
                    failures = 0;
                    prefetch(np);
                    stream(dec, now);
                } finally {
                    try {
                        dec.close();
                    } catch (final IOException ignored) {
                        // already dead
                    } catch (final RuntimeException ignored) {
                        // already dead
                    }
                }
            }
        }

        private String key(final RadioNowPlaying.Track t) {
            return t.streamUrl + '\u0000' + t.startedAt;
        }

        /** Reports a problem and backs off, doubling the wait per consecutive failure. */
        private void failed() {
            publish(State.PROBLEM);
            failures++;
            long wait = RETRY_MIN_MS;
            for (int i = 1; i < failures && wait < RETRY_MAX_MS; i++) wait = wait * 2;
            sleep(Math.min(RETRY_MAX_MS, wait));
        }

        /** A sink that fails to (re)open cancels this run instead of retrying. */
        private boolean openSink(final AudioDecoder dec) {
            try {
                if (sink == null) sink = sinks.create();
                if (sink.sampleRate() != dec.sampleRate() || sink.channels() != dec.channels()) {
                    sink.open(dec.sampleRate(), dec.channels());
                }
                return true;
            } catch (final Exception e) {
                publish(State.PROBLEM);
                cancelled = true;
                return false;
            } catch (final LinkageError e) {
                publish(State.PROBLEM);
                cancelled = true;
                return false;
            }
        }

        private void stream(final AudioDecoder dec, final RadioNowPlaying.Track playing) {
            final byte[] buf = new byte[8192];
            boolean held = false;
            publish(State.PLAYING);
            while (true) {
                if (!live()) return;

                // Game pause holds the sink paused instead of dropping its
                // buffered audio; nothing is decoded meanwhile.
                if (gamePausedSafe()) {
                    if (!held) { sink.pause(); held = true; }
                    sleep(40);
                    continue;
                }
                if (!live()) return;
                if (held) { sink.resume(); held = false; }

                // A track change ends this stream without draining it.
                if (moved(playing)) {
                    sink.flush();
                    return;
                }

                final int n;
                try {
                    n = dec.read(buf);
                } catch (final IOException e) {
                    publish(State.PROBLEM);
                    return;
                } catch (final RuntimeException e) {
                    publish(State.PROBLEM);
                    return;
                }
                if (n < 0) {
                    // Natural end: let the tail be heard out.
                    if (live()) sink.drain();
                    return;
                }
                if (!live()) return;

                // Same gain as the folder player.
                PlaybackMath.applyGain(buf, n, volumeNow());
                sink.write(buf, n);
            }
        }

        private boolean moved(final RadioNowPlaying.Track playing) {
            final RadioNowPlaying np = feed.get();
            final RadioNowPlaying.Track now = np == null ? null : np.now;
            return now != null && now.streamUrl != null && !key(now).equals(key(playing));
        }

        /** A broken supplier must not turn the volume into unity gain. */
        private double volumeNow() {
            try {
                return PlaybackMath.gain(volume.getAsDouble(), 1.0);
            } catch (final RuntimeException e) {
                return 0.0;
            }
        }

        /** A broken supplier must not pause the music forever. */
        private boolean gamePausedSafe() {
            try {
                return gamePaused.getAsBoolean();
            } catch (final RuntimeException e) {
                return false;
            }
        }

        private void closeSink() {
            if (sink != null) {
                try {
                    sink.close();
                } catch (final RuntimeException ignored) {
                    // already dead
                } catch (final LinkageError ignored) {
                    // already dead
                }
                sink = null;
            }
        }

        private void sleep(final long ms) {
            try {
                Thread.sleep(ms);
            } catch (final InterruptedException e) {
                // cancelled; the loop checks live().
            }
        }

        /**
         * Downloads the likely-next track on a throwaway thread, so a track
         * change reads from memory instead of waiting on the download. Best
         * effort: {@link #fetch} caches whatever lands.
         */
        private void prefetch(final RadioNowPlaying np) {
            if (np.next.isEmpty() || np.next.get(0).streamUrl == null) return;
            final String url = np.next.get(0).streamUrl;
            synchronized (cache) {
                if (cache.containsKey(url)) return;
            }

            final Thread t = DaemonThreads.create("Radio Prefetch", new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch(url);
                    } catch (final IOException e) {
                        // best effort; the change will download on demand
                    } catch (final RuntimeException e) {
                        // best effort
                    }
                }
            });
            t.start();
        }
    }

    /** Cache-aware fetch, with a small cache that evicts its oldest entry. */
    private byte[] fetch(final String url) throws IOException {
        synchronized (cache) {
            final byte[] hit = cache.get(url);
            if (hit != null) return hit;
        }
        final byte[] data = downloader.get(url);
        synchronized (cache) {
            cache.put(url, data);
            while (cache.size() > MAX_CACHED) {
                final String eldest = cache.keySet().iterator().next();
                cache.remove(eldest);
            }
        }
        return data;
    }

    /**
     * Drops a stream that just failed to open, so the retry downloads fresh
     * bytes instead of reopening the corrupt set until it is evicted.
     */
    private void forget(final String url) {
        synchronized (cache) {
            cache.remove(url);
        }
    }
}
