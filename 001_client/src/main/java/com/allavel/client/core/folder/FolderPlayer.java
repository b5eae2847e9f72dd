package com.allavel.client.core.folder;

import com.allavel.client.core.radio.RadioText;
import com.allavel.client.core.util.DaemonThreads;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * The MP3-folder player: it turns a folder of local {@code .mp3} files into
 * audio by scanning the folder (via {@link FolderScanner} and {@link Id3Tags})
 * and decoding and playing each file with {@link Mp3Decoder} →
 * {@link JavaSoundSink}.
 *
 * <p>It is a small state machine driven by a single background thread and
 * exposes an immutable {@link #status()} snapshot. Decoding and output go
 * through {@link AudioDecoder.Opener} and {@link AudioSink.Factory}, so both can
 * be replaced.
 *
 * <p>{@code start(folder)} first stops whatever is playing — even when the new
 * folder is invalid — so a rejected folder can never leave the previous one
 * audible. Within a folder the order is shuffled ({@link ShuffleQueue}), and
 * Next/Previous step that play-order. As each track starts the
 * {@link Listener} is told its title and artist.
 */
public final class FolderPlayer {

    /**
     * PROBLEM carries a Problem other than NONE; IDLE and SCANNING never have a track.
     */
    public enum State { IDLE, SCANNING, PLAYING, PAUSED, PROBLEM }

    public enum Problem {
        NONE, INVALID, NOT_FOUND, NOT_A_FOLDER, UNREADABLE, NO_MUSIC, UNPLAYABLE, UNAVAILABLE
    }

    /** Failed/unplayable tracks in a row before the whole folder is abandoned. */
    private static final int MAX_FAILURES_IN_A_ROW = 5;

    /** An immutable point-in-time snapshot of the player. */
    public static final class Status {
        public final State state;
        public final Problem problem;
        public final String title;       // null when there is no track
        public final String artist;      // null when unknown
        public final long positionMs;
        public final long durationMs;
        public final int tracks;         // how many playable files were found
        public final boolean truncated;  // the entry cap cut the scan short

        Status(State state, Problem problem, String title, String artist,
               long positionMs, long durationMs, int tracks, boolean truncated) {
            this.state = state;
            this.problem = problem;
            this.title = title;
            this.artist = artist;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.tracks = tracks;
            this.truncated = truncated;
        }

        /** How far through the current track playback is. */
        public double progress() {
            return PlaybackMath.progress(positionMs, durationMs);
        }

        /** Whether a track is playing or paused. */
        public boolean active() {
            return state == State.PLAYING || state == State.PAUSED;
        }
    }

    /**
     * Shared snapshot published whenever the player goes idle.
     */
    private static final Status IDLE = new Status(State.IDLE, Problem.NONE, null, null, 0, 0, 0, false);

    private final AudioDecoder.Opener opener;
    private final AudioSink.Factory sinks;
    private final DoubleSupplier volume;
    private final BooleanSupplier gamePaused;
    private final Listener listener;
    private final Random random;

    /** Replaced atomically on every transition so readers never see a torn state. */
    private volatile Status status = IDLE;

    /**
     * Null when idle; a Run only publishes while it is still the one stored here.
     */
    private Run run; // guarded by this

    /** Constructor with the decoder, sink and inputs injected. */
    public FolderPlayer(AudioDecoder.Opener opener, AudioSink.Factory sinks,
                        DoubleSupplier volume,
                        BooleanSupplier gamePaused,
                        Listener listener, Random random) {
        this.opener = opener;
        this.sinks = sinks;
        this.volume = volume;
        this.gamePaused = gamePaused;
        this.listener = listener;
        this.random = random;
    }

    /** The production wiring: real MP3 decoding and real audio output. */
    public static FolderPlayer create(DoubleSupplier volume,
                                      BooleanSupplier gamePaused,
                                      Listener listener) {
        return new FolderPlayer(Mp3Decoder::open, JavaSoundSink::new, volume, gamePaused,
                listener, new Random());
    }

    /** Called as each track starts with its title and artist. */
    @FunctionalInterface
    public interface Listener {
        void onTrack(String title, String artist);
    }

    public Status status() {
        return status;
    }

    // ---- Controls ------------------------------------------------------

    /**
     * Start playing the MP3 files found in {@code folder}. Stops anything
     * already playing first, so a rejected folder falls to {@code PROBLEM} and
     * silence — never the previous folder.
     */
    public synchronized void start(String folder) {
        // Captured before stop() clears it, so the new worker can join the old one before touching
        // the audio line.
        Run old = run;
        stop();
        Run r = new Run(old, folder);
        run = r;
        // Published before the worker starts, so a caller never sees the previous run's status
        // after start() returns.
        status = new Status(State.SCANNING, Problem.NONE, null, null, 0, 0, 0, false);
        // Started only after run is assigned; publish() from this worker would otherwise be
        // dropped.
        r.thread.start();
    }

    /** Cancel and interrupt the worker and go idle. */
    public synchronized void stop() {
        Run r = run;
        if (r != null) {
            // Set before the interrupt so the worker sees the cancellation as soon as a join or
            // sleep wakes up.
            r.cancelled = true;
            r.thread.interrupt();
        }
        run = null;
        status = IDLE;
    }

    public synchronized void pause() {
        Run r = run;
        if (r != null) r.paused = true;
    }

    public synchronized void resume() {
        Run r = run;
        if (r != null) r.paused = false;
    }

    /** Skip to the next track in play order, flushing the current one. */
    public synchronized void next() {
        Run r = run;
        // Picked up by the streaming loop; track() clears it, so a skip requested while no track
        // is streaming is dropped.
        if (r != null) r.skip = +1;
    }

    /** Step back to the previous track in play order, flushing the current one. */
    public synchronized void previous() {
        Run r = run;
        if (r != null) r.skip = -1;
    }

    /** Whether a run exists and has not been cancelled. */
    public synchronized boolean running() {
        return run != null && !run.cancelled;
    }

    // ---- The worker ----------------------------------------------------

    /** Outcome of streaming one track to the end or to a skip. */
    private enum Outcome { ENDED, NEXT, PREVIOUS, FAILED, CANCELLED }

    private final class Run implements Runnable {

        final Thread thread;
        final String folder;
        /** The run this one replaces; its worker is joined before this one starts. */
        final Run previous;
        volatile boolean cancelled;
        volatile boolean paused;
        /** Pending skip: 0 = none, +1 = next, -1 = previous. */
        volatile int skip;

        private AudioSink sink;
        private int tracks;
        private boolean truncated;
        private boolean sinkBroken;

        Run(Run previous, String folder) {
            this.previous = previous;
            this.folder = folder;
            this.thread = DaemonThreads.create("Music Folder", this);
        }

        private boolean live() {
            return !cancelled;
        }

        /**
         * Checks and writes under the player lock, so a replaced worker can never overwrite the
         * status of the run that succeeded it.
         */
        private void publish(Status s) {
            synchronized (FolderPlayer.this) {
                if (FolderPlayer.this.run == this) FolderPlayer.this.status = s;
            }
        }

        private void problem(Problem p) {
            publish(new Status(State.PROBLEM, p, null, null, 0, 0, tracks, truncated));
        }

        @Override
        public void run() {
            try {
                // Wait for the run being replaced to finish and release the
                // audio line before this one opens it.
                if (previous != null) {
                    try {
                        // Waits at most 2 s; after that this run goes on whether or not the old
                        // worker has finished.
                        previous.thread.join(2000);
                    } catch (InterruptedException e) {
                        // Only stop() interrupts, and it has already detached this run, so nothing
                        // is published.
                        return; // we were replaced before we could start
                    }
                }
                if (live()) play();
            } catch (RuntimeException | LinkageError e) {
                // Reaches the user only if this run is still current.
                problem(Problem.UNAVAILABLE);
            } finally {
                // Runs on every exit path, so the audio line is released even after a failure or
                // cancellation.
                closeSink();
            }
        }

        private void closeSink() {
            if (sink != null) {
                try {
                    sink.close();
                } catch (RuntimeException | LinkageError ignored) {
                }
                sink = null;
            }
        }

        private void play() {
            FolderScanner.Result scan = FolderScanner.scan(folder);
            // On a failed scan the list is empty, so the problem status reports zero tracks.
            tracks = scan.files.size();
            truncated = scan.truncated;
            if (!scan.ok()) {
                problem(map(scan.error));
                return;
            }
            // stop() may have come in while the folder was being walked.
            if (!live()) return;

            List<Path> files = scan.files;
            // Play order depends on the injected Random.
            ShuffleQueue queue = new ShuffleQueue(files.size(), random, true);
            int index = queue.current();
            int failures = 0;
            boolean anyPlayed = false;

            while (live()) {
                Outcome o = track(scan.root, files.get(index));
                if (o == Outcome.CANCELLED) return;
                if (o == Outcome.FAILED) {
                    failures++;
                    // Before anything has played, give up after as many failures in a row as there
                    // are files, capped at 5: 3 files give up after 3, 40 files after 5.
                    if (failures >= Math.min(MAX_FAILURES_IN_A_ROW, files.size()) && !anyPlayed) {
                        problem(unavailableOrUnplayable());
                        return;
                    }
                    // Once something has played, only 20 failures in a row end the run.
                    if (failures >= MAX_FAILURES_IN_A_ROW * 4) {
                        problem(Problem.UNPLAYABLE);
                        return;
                    }
                } else {
                    // Any outcome other than FAILED resets the count, including a skip.
                    failures = 0;
                    anyPlayed = true;
                }
                // Only PREVIOUS steps back; ENDED, NEXT and FAILED all advance.
                index = (o == Outcome.PREVIOUS) ? queue.previous() : queue.next();
            }
        }

        /**
         * A broken output line, not bad files, is then the reason nothing could play.
         */
        private Problem unavailableOrUnplayable() {
            return sinkBroken ? Problem.UNAVAILABLE : Problem.UNPLAYABLE;
        }

        private Problem map(FolderScanner.Error e) {
            switch (e) {
                case INVALID:      return Problem.INVALID;
                case NOT_FOUND:    return Problem.NOT_FOUND;
                case NOT_A_FOLDER: return Problem.NOT_A_FOLDER;
                case NO_MUSIC:     return Problem.NO_MUSIC;
                // Any unlisted error also maps to UNREADABLE.
                case UNREADABLE:
                default:           return Problem.UNREADABLE;
            }
        }

        /** Stream one file to its end (or until a skip/cancel). */
        private Outcome track(Path root, Path file) {
            // Each track starts with no pending skip.
            skip = 0;
            // Re-prove containment (rejects a path swapped for a symlink).
            if (!FolderScanner.isInside(root, file)) {
                return Outcome.FAILED;
            }

            Id3Tags.Tags tags = Id3Tags.read(file);
            String title = tags.title != null
                    ? tags.title : RadioText.clean(FolderScanner.baseName(file), 120);
            // Guarantees the listener and the status always get a non-empty title.
            if (title == null || title.isEmpty()) title = "?";

            AudioDecoder dec;
            try {
                dec = opener.open(file);
            } catch (IOException | RuntimeException e) {
                // Counts toward the failure limit in play().
                return Outcome.FAILED;   // corrupt/malformed — not a crash
            } catch (LinkageError e) {
                // Missing classes affect every file, so the whole run is abandoned rather than
                // trying the next one.
                sinkBroken = true;       // audio classes missing on this runtime
                problem(Problem.UNAVAILABLE);
                cancelled = true;
                return Outcome.CANCELLED;
            }
            try {
                // prepareSink has already published UNAVAILABLE and cancelled the run; the decoder
                // is still closed below.
                if (!prepareSink(dec)) return Outcome.CANCELLED;

                try {
                    // A throwing listener must not stop playback.
                    listener.onTrack(title, tags.artist);
                } catch (RuntimeException ignored) {
                }
                return stream(dec, title, tags.artist);
            } finally {
                try {
                    dec.close();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }

        /** (Re)open the line when this track's format differs. False on failure. */
        private boolean prepareSink(AudioDecoder dec) {
            try {
                if (sink == null) sink = sinks.create();
                // Skipped when the format is unchanged, so tracks of the same format keep the line
                // open.
                if (sink.sampleRate() != dec.sampleRate() || sink.channels() != dec.channels()) {
                    sink.open(dec.sampleRate(), dec.channels());
                }
                return true;
            } catch (Exception | LinkageError e) {
                sinkBroken = true;
                problem(Problem.UNAVAILABLE);
                cancelled = true;
                return false;
            }
        }

        private Outcome stream(AudioDecoder dec, String title, String artist) {
            byte[] buf = new byte[AudioDecoder.MIN_BUFFER];
            long frames = 0;
            // Two bytes per 16-bit sample per channel: stereo gives 4-byte frames.
            int frameBytes = dec.channels() * 2;
            boolean held = false;

            // Shows the new track at position 0 before the first read.
            publishPlaying(title, artist, 0, dec);

            while (true) {
                // Hold at the current position while the user or the game has
                // paused, unless a skip is pending.
                if (live() && skip == 0 && (paused || gamePausedSafe())) {
                    if (!held) {
                        sink.pause();
                        held = true;
                    }
                    publishPlaying(title, artist, PlaybackMath.positionMs(frames, dec.sampleRate()), dec);
                    sleep(40);
                    continue;
                }
                if (!live()) return Outcome.CANCELLED;
                if (skip != 0) {
                    Outcome o = skip > 0 ? Outcome.NEXT : Outcome.PREVIOUS;
                    // Discards the skipped track's buffered audio; a held sink is resumed so the
                    // next track does not start paused.
                    sink.flush();
                    if (held) sink.resume();
                    return o;
                }
                if (held) {
                    sink.resume();
                    held = false;
                }

                int n;
                try {
                    n = dec.read(buf);
                } catch (IOException | RuntimeException e) {
                    // A read error before any frame counts as a failure; later it is treated as
                    // the end of a truncated file.
                    return frames == 0 ? Outcome.FAILED : Outcome.ENDED;   // mid-stream truncation
                }
                if (n < 0) {
                    // Only wait out the track when it played to its end
                    // uninterrupted.
                    if (live() && skip == 0) sink.drain();
                    return Outcome.ENDED;
                }

                // Gain is applied in place, re-read for every buffer, so volume changes take
                // effect mid-track.
                PlaybackMath.applyGain(buf, n, volumeNow());
                sink.write(buf, n);
                // E.g. 8192 bytes of stereo is 2048 frames, about 46 ms at 44100 Hz; integer
                // division drops a trailing partial frame.
                frames += n / frameBytes;
                publishPlaying(title, artist, PlaybackMath.positionMs(frames, dec.sampleRate()), dec);
            }
        }

        private void publishPlaying(String title, String artist, long pos, AudioDecoder dec) {
            // Only the user pause shows as PAUSED; a game pause holds audio but still reports
            // PLAYING.
            publish(new Status(paused ? State.PAUSED : State.PLAYING, Problem.NONE,
                    title, artist, pos, dec.durationMs(), tracks, truncated));
        }

        /** Read the volume supplier defensively — it is an input, not a given. */
        private double volumeNow() {
            try {
                return PlaybackMath.gain(volume.getAsDouble(), 1.0);
            } catch (RuntimeException e) {
                // A throwing volume supplier yields silence instead of ending the run.
                return 0.0;
            }
        }

        private boolean gamePausedSafe() {
            try {
                return gamePaused.getAsBoolean();
            } catch (RuntimeException e) {
                // A throwing supplier counts as not paused.
                return false;
            }
        }

        private void sleep(long ms) {
            try {
                // The interrupt flag is cleared here, so the caller must rely on live(), not on
                // the interrupt.
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
                // live() is re-checked by the caller
            }
        }
    }
}
