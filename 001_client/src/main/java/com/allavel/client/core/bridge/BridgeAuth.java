package com.allavel.client.core.bridge;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Nonces and proofs of the launcher bridge handshake.
 *
 * <p>Each side proves it knows the session token by signing the other side's fresh nonce
 * followed by its own:
 * <pre>
 *   proof = hex(HMAC-SHA256(key = UTF-8(token), message = UTF-8(role + "\n" + peerNonce + "\n" + ownNonce)))
 *   role  = "allavel-bridge/launcher" for the launcher's proof, "allavel-bridge/game" for the game's
 * </pre>
 * The role label keeps a launcher proof from ever being replayed as a game proof, even with equal
 * nonces. Nonces and the token share one form: 64 lowercase hex digits (32 random bytes). Proofs
 * are 64 lowercase hex digits as well and are compared in constant time.
 */
final class BridgeAuth {
    private static final String LAUNCHER_ROLE = "allavel-bridge/launcher";
    private static final String GAME_ROLE = "allavel-bridge/game";

    private static final int NONCE_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private BridgeAuth() {}

    /** A fresh random nonce: 32 bytes as 64 lowercase hex digits. */
    static String nonce() {
        byte[] b = new byte[NONCE_BYTES];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** Whether {@code s} has the nonce form (also the token's); false for null. */
    static boolean validNonce(String s) {
        if (s == null || s.length() != NONCE_BYTES * 2) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /** What the launcher must send with its challenge: it signs the game's nonce, then its own. */
    static String launcherProof(String token, String gameNonce, String launcherNonce) {
        return mac(token, LAUNCHER_ROLE + "\n" + gameNonce + "\n" + launcherNonce);
    }

    /** What the game answers with: it signs the launcher's nonce, then its own. */
    static String gameProof(String token, String launcherNonce, String gameNonce) {
        return mac(token, GAME_ROLE + "\n" + launcherNonce + "\n" + gameNonce);
    }

    /**
     * Constant-time comparison, so timing does not tell how much of a guessed proof was right.
     * False when either is null.
     */
    static boolean matches(String expected, String actual) {
        if (expected == null || actual == null) return false;
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    private static String mac(String token, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java runtime ships HmacSHA256. Unchecked, so the bridge loop treats it as a
            // dropped connection and retries rather than as a refusal.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return b.toString();
    }
}
