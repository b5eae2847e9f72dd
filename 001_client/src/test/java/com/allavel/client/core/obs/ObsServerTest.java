/*
 * Runs the OBS module inside a GameHost and reads its live stats over HTTP on the loopback, then
 * calls ObsServer.handle directly with raw request text to check status codes, headers and the
 * Host and method rules.
 */
package com.allavel.client.core.obs;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.impl.ObsModule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The widget server the module runs on the loopback; what it answers to whom. */
class ObsServerTest {
    @TempDir
    Path dir;

    @Test
    void enabledModuleServesLiveStatsUntilSwitchedOff() throws Exception {
        // The host is started in the temporary directory, so no state carries over between runs.
        GameHost host = new GameHost(dir).start();
        ObsModule obs = AllavelClient.modules().obs;
        obs.setEnabled(true);
        // A port of the setting's range it can listen on (a taken one is reported and skipped),
        // starting apart from other test processes on the machine.
        int port = 25500 + (int) (ProcessHandle.current().pid() % 150);
        // Each pass sets the port and ticks once; the INFO line ends the loop, otherwise a WARN
        // line for this port is required and the next port is tried, while the port tried is below
        // 25700.
        while (true) {
            ((NumberSetting) obs.state().setting("obsPort")).set((double) port);
            host.tick(1);
            if (GameHost.log().contains("INFO OBS widgets at http://127.0.0.1:" + port + "/")) break;
            String taken = "WARN OBS widgets could not listen on 127.0.0.1:" + port + ":";
            assertTrue(GameHost.log().stream().anyMatch(l -> l.startsWith(taken)) && port++ < 25700, GameHost.log().toString());
        }
        // More ticks before reading, so the stats have values: 60 fps and a session time of 0:00.
        host.tick(10);
        URL stats = new URL("http://127.0.0.1:" + port + "/stats.json");
        HttpURLConnection c = (HttpURLConnection) stats.openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(60, json.get("fps").getAsInt());
            assertEquals("0:00", json.getAsJsonObject("session").get("time").getAsString());
            assertEquals("FPS", json.getAsJsonObject("labels").get("fps").getAsString());
        }
        obs.setEnabled(false);
        // Once disabled, the port no longer accepts connections, so even reading the status code
        // throws.
        assertThrows(IOException.class, () -> ((HttpURLConnection) stats.openConnection()).getResponseCode());
    }

    /**
     * A server with a fixed stats body, a fixed page and a log callback that discards messages.
     */
    final ObsServer server = new ObsServer(() -> "{\"fps\":7}", "<p>w</p>", message -> { });

    String answer(String request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The request is read from one stream and the whole answer written to another; 25599 is
        // the port that Host headers must name.
        server.handle(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)), out, 25599);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    String get(String method, String path, String host) throws IOException {
        // A null host omits the Host header entirely.
        return answer(method + " " + path + " HTTP/1.1\r\n" + (host == null ? "" : "Host: " + host + "\r\n") + "\r\n");
    }

    @Test
    void answersOnlyLoopbackHostsOfItsPortAndOnlyReads() throws IOException {
        String page = get("GET", "/", "127.0.0.1:25599");
        assertTrue(page.startsWith("HTTP/1.1 200 OK\r\n") && page.endsWith("\r\n\r\n<p>w</p>"), page);
        for (String h : new String[] {"Cache-Control: no-store", "X-Content-Type-Options: nosniff",
                "Referrer-Policy: no-referrer", "Connection: close", "Content-Type: text/html"}) {
            // Content-Type is matched without its line end, while each other header must be a
            // whole line.
            assertTrue(page.contains(h + (h.startsWith("Content-Type") ? "" : "\r\n")), h);
        }
        // The query string is ignored and the host name matches regardless of case.
        assertTrue(get("GET", "/stats.json?x=1", "LOCALHOST:25599").endsWith("\r\n\r\n{\"fps\":7}"));
        String head = get("HEAD", "/widget", "[::1]:25599");
        // HEAD gives the length of "<p>w</p>", 8 bytes, but no body after the blank line.
        assertTrue(head.contains("Content-Length: 8\r\n") && head.endsWith("\r\n\r\n"), head);

        // A rebound name, another port or no Host at all: refused, whatever is asked.
        for (String host : new String[] {"evil.example:25599", "127.0.0.1:25600", "localhost", null}) {
            // Host is checked before the method, so even a POST gets 403 rather than 405.
            assertTrue(get("POST", "/", host).startsWith("HTTP/1.1 403 Forbidden"), String.valueOf(host));
        }
        String post = get("POST", "/", "127.0.0.1:25599");
        // With an accepted Host, a POST gets 405 and the list of allowed methods.
        assertTrue(post.startsWith("HTTP/1.1 405") && post.contains("Allow: GET, HEAD\r\n"), post);
        assertTrue(get("GET", "/x", "127.0.0.1:25599").startsWith("HTTP/1.1 404"));
        // A request line with no HTTP version gets 400.
        assertTrue(answer("GET /\r\n\r\n").startsWith("HTTP/1.1 400"));
        // A single header longer than MAX_REQUEST pushes the request past the limit and gets 431.
        assertTrue(answer("GET / HTTP/1.1\r\nX: " + "a".repeat(ObsServer.MAX_REQUEST) + "\r\n\r\n")
                .startsWith("HTTP/1.1 431"));
    }
}
