/*
 * Runs a real BridgeClient against a one-connection loopback server and checks that a challenge
 * proved with the wrong token ends in REJECTED, with the game sending no further line. It also
 * checks which token and port strings BridgeConfig.parse accepts.
 */
package com.allavel.client.core.bridge;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The bridge handshake's refusals: a launcher that cannot prove the token, a token of the wrong form. */
class BridgeHandshakeTest {

    @Test
    void launcherWithoutTheTokenIsRejectedBeforeTheGameProvesAnything() throws Exception {
        BlockingQueue<BridgeClient.State> states = new LinkedBlockingQueue<>();
        // Port 0 takes any free port, and a backlog of 1 is enough because only this test's client
        // connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one connection, answers the hello with a challenge proved with another token and
            // completes with the game's next line (null if it sent none).
            CompletableFuture<String> peer = CompletableFuture.supplyAsync(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String gameNonce = BridgeClient.str(BridgeClient.parse(in.readLine()), "nonce");
                    JsonObject challenge = new JsonObject();
                    challenge.addProperty("type", "challenge");
                    String nonce = BridgeAuth.nonce();
                    challenge.addProperty("nonce", nonce);
                    // The proof uses a freshly made nonce as the token instead of the one handed
                    // to the client, so it cannot match.
                    challenge.addProperty("proof", BridgeAuth.launcherProof(BridgeAuth.nonce(), gameNonce, nonce));
                    s.getOutputStream().write((challenge + "\n").getBytes(StandardCharsets.UTF_8));
                    // This yields null once the client closes its side without writing another
                    // line, which the assertion below expects.
                    return in.readLine();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            BridgeClient c = new BridgeClient(server.getLocalPort(), BridgeAuth.nonce(), new BridgeClient.Listener() {
                public void state(BridgeClient.State next, String detail) { states.add(next); }
                public void ready(JsonObject session) {}
                public void event(String name, JsonObject message) {}
            }, Runnable::run);
            c.start();
            BridgeClient.State s;
            // CONNECTING may be reported first and is skipped. A poll that times out yields null,
            // which ends the loop and fails the check.
            do s = states.poll(10, TimeUnit.SECONDS); while (s == BridgeClient.State.CONNECTING);
            assertEquals(BridgeClient.State.REJECTED, s);
            assertNull(peer.get(10, TimeUnit.SECONDS));
            c.stop();
        }
    }

    @Test
    void tokenMustHaveTheNonceFormAndThePortBeUnprivileged() {
        String token = BridgeAuth.nonce();
        assertNotNull(BridgeConfig.parse("40000", token));
        assertNull(BridgeConfig.parse("40000", token.toUpperCase()));
        // An uppercased copy and a copy one character short are both refused, so case and length
        // are part of the form. Port 80 is refused as privileged.
        assertNull(BridgeConfig.parse("40000", token.substring(1)));
        assertNull(BridgeConfig.parse("80", token));
    }
}
