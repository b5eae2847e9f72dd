package com.allavel.client.core.bridge;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The bridge handshake between BridgeClient and a launcher stand-in on loopback. */
class BridgeHandshakeTest {

    private final BlockingQueue<BridgeClient.State> states = new LinkedBlockingQueue<>();

    private BridgeClient client(int port, String token) {
        return new BridgeClient(port, token, new BridgeClient.Listener() {
            public void state(BridgeClient.State next, String detail) { states.add(next); }
            public void ready(JsonObject session) {}
            public void event(String name, JsonObject message) {}
        }, Runnable::run);
    }

    /**
     * Accepts one connection and answers the hello with a challenge proved with
     * {@code launcherToken}; completes with the game's next line (null if it sent none).
     */
    private static CompletableFuture<String> launcher(ServerSocket server, String launcherToken, String launcherNonce) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                JsonObject hello = BridgeClient.parse(in.readLine());
                String gameNonce = BridgeClient.str(hello, "nonce");
                assertEquals("hello", BridgeClient.str(hello, "type"));
                assertTrue(BridgeAuth.validNonce(gameNonce));
                JsonObject challenge = new JsonObject();
                challenge.addProperty("type", "challenge");
                challenge.addProperty("nonce", launcherNonce);
                challenge.addProperty("proof", BridgeAuth.launcherProof(launcherToken, gameNonce, launcherNonce));
                out.write((challenge + "\n").getBytes(StandardCharsets.UTF_8));
                String auth = in.readLine();
                if (auth != null) {
                    // The game's proof signs the launcher's nonce first, under its own role.
                    assertEquals(BridgeAuth.gameProof(launcherToken, launcherNonce, gameNonce),
                            BridgeClient.str(BridgeClient.parse(auth), "proof"));
                    out.write("{\"type\":\"ready\",\"instance\":\"test\"}\n".getBytes(StandardCharsets.UTF_8));
                    // Held open until the game hangs up.
                    in.readLine();
                }
                return auth;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private BridgeClient.State awaitState(BridgeClient.State wanted) throws InterruptedException {
        BridgeClient.State s;
        do {
            s = states.poll(10, TimeUnit.SECONDS);
        } while (s != null && s != wanted && s != BridgeClient.State.REJECTED && s != BridgeClient.State.READY);
        return s;
    }

    @Test
    void sharedTokenAuthenticatesBothWays() throws Exception {
        String token = BridgeAuth.nonce();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> peer = launcher(server, token, BridgeAuth.nonce());
            BridgeClient c = client(server.getLocalPort(), token);
            c.start();
            assertEquals(BridgeClient.State.READY, awaitState(BridgeClient.State.READY));
            c.stop();
            assertTrue(peer.get(10, TimeUnit.SECONDS).contains("\"auth\""));
        }
    }

    @Test
    void launcherWithoutTheTokenIsRejectedBeforeTheGameProvesAnything() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> peer = launcher(server, BridgeAuth.nonce(), BridgeAuth.nonce());
            BridgeClient c = client(server.getLocalPort(), BridgeAuth.nonce());
            c.start();
            assertEquals(BridgeClient.State.REJECTED, awaitState(BridgeClient.State.REJECTED));
            assertNull(peer.get(10, TimeUnit.SECONDS));
            c.stop();
        }
    }

    @Test
    void tokenMustHaveTheNonceForm() {
        String token = BridgeAuth.nonce();
        assertNotNull(BridgeConfig.parse("40000", token));
        assertNull(BridgeConfig.parse("40000", token.toUpperCase()));
        assertNull(BridgeConfig.parse("40000", token.substring(1)));
        assertNull(BridgeConfig.parse("80", token));
        // Equal proofs match; a different or missing one does not.
        String proof = BridgeAuth.gameProof(token, "a", "b");
        assertTrue(BridgeAuth.matches(proof, BridgeAuth.gameProof(token, "a", "b")));
        assertFalse(BridgeAuth.matches(proof, BridgeAuth.launcherProof(token, "a", "b")));
        assertFalse(BridgeAuth.matches(proof, null));
    }
}
