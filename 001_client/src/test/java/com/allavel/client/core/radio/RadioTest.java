/*
 * Checks the radio poller and the stream player together, with fakes for the network, the decoder
 * and the audio sink. The fake transport answers the now-playing path with a 302 and every other
 * path with the canned JSON. One `runOnce` call follows that redirect and parses the answer. The
 * test then checks the URLs asked, the parsed tracks and the returned delay. The player then reads
 * `poller::latest` and runs on its own thread, so the test polls the byte count until three
 * buffers arrive or five seconds pass.
 */
package com.allavel.client.core.radio;

import com.allavel.client.core.folder.AudioDecoder;
import com.allavel.client.core.folder.AudioSink;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The radio without the network (the station's host is a reserved name): the poller reads the station
 * through the client's transport seam, and the stream player plays the current track from the
 * shared position.
 */
class RadioTest {
    static final long NOW = 1_700_000_000_000L;
    /**
     * The answer mixes formats: startedAt in epoch seconds, endsAt as an ISO instant, artist as an
     * object for now and a plain string in next; duration is endsAt minus startedAt,
     * (NOW+120000)-(NOW-60000) = 180000.
     */
    static final String ANSWER = "{\"now\":{\"title\":\"Night Drive\",\"artist\":{\"name\":\"Kay\"},"
            + "\"streamUrl\":\"https://radio.station.example/s/1.m4a\",\"startedAt\":" + (NOW - 60_000) / 1000
            + ",\"endsAt\":\"" + java.time.Instant.ofEpochMilli(NOW + 120_000) + "\",\"positionMs\":60000},"
            + "\"next\":[{\"title\":\"Dawn\",\"artist\":\"Lu\",\"streamUrl\":\"https://radio.station.example/s/2.m4a\"}]}";

    @Test
    void pollerPublishesTheStationAnswerAndThePlayerJoinsAtTheSharedPosition() throws Exception {
        // Concurrent lists, because the player's download callback runs off the test thread.
        List<String> asked = new CopyOnWriteArrayList<>();
        RadioClient client = new RadioClient(uri -> {
            asked.add(uri.toString());
            return uri.getPath().equals("/api/now-playing") ? new RadioClient.Response(302, "/api/v2/now", null)
                    : new RadioClient.Response(200, null, ANSWER);
        });
        RadioPoller poller = new RadioPoller(client::fetch, () -> NOW);
        long next = poller.runOnce();
        // The relative Location "/api/v2/now" is resolved against the station host, so it becomes
        // the second URL asked.
        assertEquals(List.of(RadioClient.ENDPOINT, "https://radio.station.example/api/v2/now"), asked);
        RadioNowPlaying np = poller.latest();
        assertEquals(List.of("Night Drive", "Kay", 180_000L, "Dawn"),
                List.of(np.now.title, np.now.artistName, np.now.durationMs(), np.next.get(0).title));
        assertEquals(30_000, next, "the regular refresh, as the song ends later");

        // One-element arrays let the lambdas record values the test reads afterwards.
        long[] startedAt = {-1};
        int[] written = {0};
        AudioDecoder pcm = new AudioDecoder() {
            int left = 3;
            public int sampleRate() { return 48_000; }
            public int channels() { return 2; }
            public long durationMs() { return 180_000; }
            // Yields three full buffers, then end of stream; written totals 3*8192, so the player
            // reads 8192-byte buffers.
            public int read(byte[] buf) { return left-- > 0 ? buf.length : -1; }
            public void close() {}
        };
        AudioSink sink = new AudioSink() {
            public void open(int sampleRate, int channels) {}
            public int sampleRate() { return 0; }
            public int channels() { return 0; }
            public void write(byte[] data, int length) { written[0] += length; }
            public void pause() {}
            public void resume() {}
            public void flush() {}
            public void drain() {}
            public void close() {}
        };
        List<String> downloaded = new CopyOnWriteArrayList<>();
        RadioStreamPlayer player = new RadioStreamPlayer(poller::latest, url -> {
            downloaded.add(url);
            return new byte[] {1};
        }, (data, startMs) -> {
            startedAt[0] = startMs;
            return pcm;
        }, () -> sink, () -> 1.0, () -> false, () -> NOW);
        player.start();
        // Waits at most five seconds for all three buffers, then stops the player whether or not
        // they came.
        long until = System.currentTimeMillis() + 5000;
        while (written[0] < 3 * 8192 && System.currentTimeMillis() < until) Thread.sleep(5);
        player.stop();
        assertEquals(60_000, startedAt[0]);
        assertEquals(3 * 8192, written[0]);
        assertEquals("https://radio.station.example/s/1.m4a", downloaded.get(0));
    }
}
