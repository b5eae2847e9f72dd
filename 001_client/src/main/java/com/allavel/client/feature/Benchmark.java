/*
 * Runs a one-shot frame-rate benchmark that is armed only when the output-path and seconds system
 * properties are valid. onFrame drives a state machine from waiting for a world, through a
 * warm-up, to a timed measurement and finally done. Every field is static and DONE is never left,
 * so there is at most one run per process. While warming up or measuring, the cameraYaw and
 * cameraPitch hooks replace the player's view with a full-circle pan at a fixed pitch. Measured
 * frame gaps feed a FrameSampler and a per-second log, and at the end a JSON report with those
 * figures, options.txt settings and the mod jar names is written to the output path.
 */
package com.allavel.client.feature;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bench.BenchStats;
import com.allavel.client.core.bench.FrameSampler;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LoaderEnv;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class Benchmark {

    public static final String PROP_OUT = "allavel.benchmark.out";
    public static final String PROP_SECONDS = "allavel.benchmark.seconds";
    public static final String PROP_WARMUP = "allavel.benchmark.warmup";

    /**
     * Format number written as the report's schema field.
     */
    public static final int SCHEMA = 1;

    /**
     * Frame calls closer than this (0.5 ms) to the last accepted one are dropped entirely; last is
     * not moved, so the short gap is folded into the next accepted frame's delta.
     */
    static final long MIN_GAP_NANOS = 500_000L;

    private enum State { WAIT_WORLD, WARMUP, MEASURE, DONE }

    /**
     * Null when the property is absent, blank or not a valid path, which keeps the benchmark
     * disarmed.
     */
    private static final Path OUT = path(System.getProperty(PROP_OUT));
    /**
     * Zero when absent or not an integer; any value that is not positive keeps the benchmark
     * disarmed.
     */
    private static final int SECONDS = intProperty(PROP_SECONDS, 0);
    /**
     * Warm-up defaults to 15 s and negative values are clamped to 0; with 0, measurement begins on
     * the next accepted frame after warm-up starts.
     */
    private static final int WARMUP_SECONDS = Math.max(0, intProperty(PROP_WARMUP, 15));

    /**
     * Computed once at class initialisation, so properties set later have no effect.
     */
    private static final boolean ARMED = OUT != null && SECONDS > 0;

    /**
     * Only moves forward; nothing resets DONE, so a finished or failed run never restarts.
     */
    private static State state = State.WAIT_WORLD;
    /**
     * System.nanoTime of the last accepted frame; 0 means none yet, which gives the first frame a
     * delta of 0.
     */
    private static long last;
    /**
     * Start of the current warm-up or measurement phase, and also the zero point of the camera
     * pan.
     */
    private static long phaseStart;
    /**
     * Set when a screen opens or the world is left during measurement; the run continues and the
     * flag goes into the report.
     */
    private static boolean interrupted;
    private static boolean announced;

    private static final FrameSampler SAMPLER = new FrameSampler();
    /**
     * secondStart and secondFrames form the one-second counting window used during measurement.
     */
    private static long secondStart;
    private static int secondFrames;
    /**
     * One {counted, game.fps()} pair per completed one-second window.
     */
    private static final List<int[]> SECONDS_LOG = new ArrayList<>();

    private Benchmark() {}

    /**
     * True from arming until the run ends, including while still waiting for a world.
     */
    public static boolean active() {
        return ARMED && state != State.DONE;
    }

    /**
     * Any RuntimeException from a step ends the run for good with no report written, instead of
     * throwing again on every frame.
     */
    public static void onFrame() {
        if (!ARMED || state == State.DONE || !AllavelClient.isReady()) return;
        try {
            step(System.nanoTime());
        } catch (RuntimeException e) {
            state = State.DONE;
            AllavelClient.LOGGER.error("Benchmark failed; stopping it", e);
        }
    }


    /**
     * turns is phase time divided by the measurement length, so one full turn takes SECONDS in
     * both warm-up and measurement, and its fractional part maps to -180..180. Example with
     * SECONDS 60 and 15 s elapsed: turns 0.25, yaw 0.25 * 360 - 180 = -90. The pan restarts at
     * -180 when measurement begins because phaseStart is reset.
     */
    public static float cameraYaw(float original) {
        if (!ARMED || (state != State.WARMUP && state != State.MEASURE)) return original;
        double turns = (System.nanoTime() - phaseStart) / (SECONDS * 1_000_000_000.0);
        return (float) ((turns - Math.floor(turns)) * 360.0 - 180.0);
    }

    /**
     * Fixed pitch used for the whole pan, in place of the player's own.
     */
    static final float PAN_PITCH = 10.0f;

    public static float cameraPitch(float original) {
        return ARMED && (state == State.WARMUP || state == State.MEASURE) ? PAN_PITCH : original;
    }

    /**
     * The gap check and the update of last run in every state, so the first measured delta is a
     * real frame gap carried over from warm-up. The waiting and warm-up cases return early; only
     * MEASURE falls through to the recording below.
     */
    private static void step(long now) {
        if (last != 0 && now - last < MIN_GAP_NANOS) return;
        long delta = last == 0 ? 0 : now - last;
        last = now;

        Game game = AllavelClient.game();
        switch (state) {
            case WAIT_WORLD:
                if (!announced) {
                    announced = true;
                    AllavelClient.LOGGER.info("Benchmark armed: {} s of 360-degree pan after a {} s warm-up, result to {}",
                            SECONDS, WARMUP_SECONDS, OUT);
                }
                // Warm-up starts only when a world and player are present and no screen is open.
                if (game.inWorld() && game.hasPlayer() && AllavelClient.platform().currentScreen() == null) {
                    state = State.WARMUP;
                    phaseStart = now;
                    AllavelClient.LOGGER.info("Benchmark: warm-up started");
                }
                return;

            case WARMUP:
                // The long literal keeps the multiplication in long arithmetic. The frame that
                // switches to MEASURE is not itself recorded.
                if (now - phaseStart >= WARMUP_SECONDS * 1_000_000_000L) {
                    state = State.MEASURE;
                    phaseStart = now;
                    secondStart = now;
                    secondFrames = 0;
                    // Clearing sampler, log and flag here keeps warm-up frames and earlier state
                    // out of the result.
                    SAMPLER.reset();
                    SECONDS_LOG.clear();
                    interrupted = false;
                    AllavelClient.LOGGER.info("Benchmark: measuring for {} s", SECONDS);
                }
                return;

            default: break;
        }

        SAMPLER.record(delta);
        secondFrames++;
        // An open screen or missing world only marks the run; frames keep being recorded.
        if (AllavelClient.platform().currentScreen() != null || !game.inWorld()) {
            interrupted = true;
        }
        // Frames in the window are scaled to a rate by the real window length. Example: 145 frames
        // over 1.012 s gives 143.28, rounded to 143.
        if (now - secondStart >= 1_000_000_000L) {
            double elapsed = (now - secondStart) / 1_000_000_000.0;
            int counted = (int) Math.round(secondFrames / elapsed);
            // The game's own FPS figure is logged next to the counted one for comparison.
            int vanilla = game.fps();
            SECONDS_LOG.add(new int[]{counted, vanilla});
            AllavelClient.LOGGER.info("Benchmark: {} frames/s counted, game.fps() {}",
                    counted, vanilla);
            // The window restarts at this frame after it was counted, so each frame falls in
            // exactly one window.
            secondStart = now;
            secondFrames = 0;
        }
        // A final window shorter than one second is not added to the log.
        if (now - phaseStart >= SECONDS * 1_000_000_000L) {
            finish(game);
        }
    }

    /**
     * DONE is set before writing, so a failed write is logged once and not retried.
     */
    private static void finish(Game game) {
        state = State.DONE;
        BenchStats stats = SAMPLER.stats();
        try {
            write(OUT, result(game, stats));
            AllavelClient.LOGGER.info("Benchmark finished: {} (interrupted: {}), result written to {}",
                    stats, interrupted, OUT);
        } catch (IOException | RuntimeException e) {
            AllavelClient.LOGGER.error("Benchmark: could not write the result to {}", OUT, e);
        }
    }

    /**
     * startedAt is now minus the measurement length, so it marks the start of measurement, not of
     * warm-up.
     */
    private static JsonObject result(Game game, BenchStats stats) {
        JsonObject o = new JsonObject();
        o.addProperty("schema", SCHEMA);
        o.addProperty("modVersion", AllavelClient.version());
        o.addProperty("mc", LoaderEnv.get().modVersion("minecraft"));
        o.addProperty("loader", LoaderEnv.get().name());
        o.addProperty("startedAt", System.currentTimeMillis() - (long) (SECONDS * 1000.0));
        o.addProperty("seconds", SECONDS);
        o.addProperty("warmupSeconds", WARMUP_SECONDS);
        o.addProperty("interrupted", interrupted);

        // The game directory is taken as the config directory's parent; when there is none,
        // options keep their defaults and the mod list is empty.
        Path gameDir = LoaderEnv.get().configDir().getParent();
        Options opt = Options.read(gameDir == null ? null : gameDir.resolve("options.txt"));
        o.addProperty("optionsFound", opt.found);
        o.addProperty("renderDistance", opt.renderDistance);
        o.addProperty("vsync", opt.vsync);
        o.addProperty("maxFps", opt.maxFps);

        List<String> mods = modFiles(gameDir == null ? null : gameDir.resolve("mods"));
        o.addProperty("modCount", mods.size());
        JsonArray names = new JsonArray();
        for (String m : mods) names.add(new JsonPrimitive(m));
        o.add("modFiles", names);

        JsonObject s = new JsonObject();
        s.addProperty("frames", stats.frames());
        s.addProperty("dropped", stats.dropped());
        s.addProperty("durationSeconds", stats.durationSeconds());
        s.addProperty("avgFps", stats.avgFps());
        s.addProperty("low1Fps", stats.low1Fps());
        s.addProperty("low01Fps", stats.low01Fps());
        s.addProperty("worstFrameMs", stats.worstFrameMs());
        o.add("stats", s);

        JsonArray per = new JsonArray();
        double counted = 0;
        double vanilla = 0;
        for (int[] pair : SECONDS_LOG) {
            JsonObject p = new JsonObject();
            p.addProperty("counted", pair[0]);
            p.addProperty("gameFps", pair[1]);
            per.add(p);
            counted += pair[0];
            vanilla += pair[1];
        }
        o.add("perSecond", per);
        // Means are only written when at least one second was logged, which avoids dividing by
        // zero; otherwise those keys are omitted.
        if (!SECONDS_LOG.isEmpty()) {
            o.addProperty("countedFpsMean", counted / SECONDS_LOG.size());
            o.addProperty("gameFpsMean", vanilla / SECONDS_LOG.size());
        }

        return o;
    }

    /**
     * Creates missing parent directories, writes pretty-printed JSON to a .tmp sibling, then moves
     * it over the target so the report file is replaced in one step. An atomic move is tried
     * first, with a plain replacing move as the fallback when it throws.
     */
    private static void write(Path out, JsonObject json) throws IOException {
        Path parent = out.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        Files.write(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(json)
                .getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns the sorted names of entries ending in .jar, matched case-insensitively; an absent
     * directory gives an empty list and a listing error is logged.
     */
    private static List<String> modFiles(Path dir) {
        List<String> out = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            s.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .forEach(out::add);
        } catch (IOException e) {
            AllavelClient.LOGGER.warn("Benchmark: could not list the mods folder", e);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Holds the few settings read from options.txt; the defaults 12, true and 120 stay in place
     * when the file is missing or a value does not parse. found becomes true once the file has
     * been read, even if none of the keys appear.
     */
    static final class Options {
        boolean found;
        int renderDistance = 12;
        boolean vsync = true;
        int maxFps = 120;

        static Options read(Path file) {
            Options o = new Options();
            if (file == null || !Files.isRegularFile(file)) return o;
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // Lines are split at the first colon, so maxFps:260 gives key maxFps and value
                    // 260; lines without a colon or starting with one are skipped. Only the value
                    // is trimmed.
                    int colon = line.indexOf(':');
                    if (colon <= 0) continue;
                    String key = line.substring(0, colon);
                    String value = line.substring(colon + 1).trim();
                    try {
                        switch (key) {
                            case "renderDistance": o.renderDistance = Integer.parseInt(value); break;
                            // Boolean.parseBoolean gives false for anything but true in any letter
                            // case, so this case never throws.
                            case "enableVsync": o.vsync = Boolean.parseBoolean(value); break;
                            case "maxFps": o.maxFps = Integer.parseInt(value); break;
                            default: break;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                o.found = true;
            } catch (IOException e) {
                AllavelClient.LOGGER.warn("Benchmark: could not read options.txt", e);
            }
            return o;
        }
    }

    /**
     * Blank values and strings that Paths.get rejects both give null.
     */
    private static Path path(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return Paths.get(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A missing property is read as an empty string, which fails to parse and yields the fallback.
     */
    private static int intProperty(String name, int fallback) {
        try {
            return Integer.parseInt(System.getProperty(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

}
