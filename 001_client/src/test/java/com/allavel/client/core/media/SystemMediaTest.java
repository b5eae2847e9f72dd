/*
 * Stands up MediaHub with LinuxProvider and a launcher that records each command line and returns
 * in-memory processes, then checks the playerctl probe, the follow helper's parsed line, a sent
 * command and shutdown.
 */
package com.allavel.client.core.media;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** System media on Linux: the hub finds playerctl, follows its helper's lines, and drives the player. */
class SystemMediaTest {

    /** A child that prints {@code stdout}, then (when {@code lives}) keeps running until destroyed. */
    static Process child(String stdout, boolean lives) {
        // With a count of 0 the trailing read, waitFor and exitValue return at once; with 1 they
        // block or throw until destroy.
        CountDownLatch dead = new CountDownLatch(lives ? 1 : 0);
        // After the scripted bytes, the second stream blocks in read until destroy and then
        // reports end of stream, restoring any interrupt.
        InputStream out = new SequenceInputStream(new ByteArrayInputStream(stdout.getBytes(StandardCharsets.UTF_8)),
                new InputStream() {
                    public int read() {
                        try {
                            dead.await();
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                        return -1;
                    }
                });
        return new Process() {
            // Anything written to the child's stdin is discarded.
            public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
            public InputStream getInputStream() { return out; }
            public InputStream getErrorStream() { return new ByteArrayInputStream(new byte[0]); }
            public int waitFor() throws InterruptedException { dead.await(); return 0; }
            public int exitValue() {
                // Like a real Process, exitValue throws while the child is still running.
                if (dead.getCount() > 0) throw new IllegalThreadStateException();
                return 0;
            }
            public void destroy() { dead.countDown(); }
        };
    }

    /**
     * Polls every 5 ms for up to 5 s, then asserts once more so a failure reports the final state.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) Thread.sleep(5);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void playerctlHelperFeedsTheHubAndCommandsReachThePlayer() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        // Status, player, title, artist, length and position in microseconds; 240000000 should
        // read as 240000 ms.
        String line = String.join(LinuxProvider.SEP, "Playing", "spotify", "Song", "Band", "240000000", "1500000");
        ProcessLauncher launcher = argv -> {
            ran.add(String.join(" ", argv));
            // Only the follow command gets a child that stays alive; the version probe and player
            // commands such as next print and exit.
            return "metadata".equals(argv[1]) ? child(line + "\n", true) : child("v2.4.1\n", false);
        };
        // No registrar and a null last argument here; the hub runs with both absent.
        MediaHub hub = new MediaHub(new LinuxProvider(), launcher, null, () -> 1000L, null);
        hub.start();
        await(() -> hub.latest().snapshot() != null);
        MediaSnapshot s = hub.latest().snapshot();
        assertEquals(List.of("Song", "Band", MediaSnapshot.Status.PLAYING, 240000L), List.of(s.title, s.artist, s.status, s.durationMs));
        assertEquals("playerctl --version", ran.get(0));
        assertTrue(ran.get(1).startsWith("playerctl metadata --follow --format "), ran.get(1));

        // The command is sent asynchronously, hence the wait for it to show up among the recorded
        // command lines.
        hub.send(MediaCommand.NEXT);
        await(() -> ran.contains("playerctl next"));
        hub.stop();
        // Stopping clears the latest snapshot as well as the running flag.
        assertNull(hub.latest().snapshot());
        assertFalse(hub.running());
    }
}
