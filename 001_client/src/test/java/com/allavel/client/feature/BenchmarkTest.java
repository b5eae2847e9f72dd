/*
 * Runs the benchmark end to end through the host and the view capture. System properties set the
 * output file, one measured second and no warm-up. After start, options.txt is written and both GL
 * matrices are set to identity. The loop then captures a frame about every millisecond until the
 * result file appears or five seconds pass. The JSON must report those settings, more than 50
 * frames and one per-second sample.
 */
package com.allavel.client.feature;

import com.allavel.client.host.GameHost;
import com.allavel.client.platform.LegacyView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Started with the benchmark properties, the world frames the view capture sees run it to its result file. */
class BenchmarkTest {

    @TempDir
    Path dir;

    @Test
    void capturedFramesRunTheBenchmarkAndWriteItsResult() throws Exception {
        Path out = dir.resolve("bench/result.json");
        System.setProperty(Benchmark.PROP_OUT, out.toString());
        System.setProperty(Benchmark.PROP_SECONDS, "1");
        System.setProperty(Benchmark.PROP_WARMUP, "0");
        new GameHost(dir).start();
        // Written after start(), yet the result reports 8 and 260, so the options are read later
        // in the run.
        Files.writeString(dir.resolve("options.txt"), "renderDistance:8\nmaxFps:260\n");
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        GL11.setFloats(GL11.GL_PROJECTION_MATRIX, identity);
        GL11.setFloats(GL11.GL_MODELVIEW_MATRIX, identity);
        // Five seconds leaves room over the one-second run; on timeout, readString below fails on
        // the missing file.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!Files.exists(out) && System.nanoTime() < deadline) {
            LegacyView.capture(0.5f);
            Thread.sleep(1);
        }
        JsonObject result = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        assertEquals(1, result.get("seconds").getAsInt());
        assertFalse(result.get("interrupted").getAsBoolean());
        assertEquals(8, result.get("renderDistance").getAsInt());
        assertEquals(260, result.get("maxFps").getAsInt());
        // About one frame per 1 ms sleep over the measured second, one per-second sample.
        assertTrue(result.getAsJsonObject("stats").get("frames").getAsInt() > 50);
        // One measured second with no warm-up gives exactly one per-second entry.
        assertEquals(1, result.getAsJsonArray("perSecond").size());
    }
}
