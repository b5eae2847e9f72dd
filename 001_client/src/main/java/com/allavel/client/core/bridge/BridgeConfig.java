package com.allavel.client.core.bridge;

/**
 * Parses and validates the launcher bridge connection details.
 *
 * <p>Inputs are untrusted: the JVM arguments could have been edited before launch, and even the
 * environment is not something the game controls. Every field is checked rather than used
 * directly.
 */
public final class BridgeConfig {
    public static final String PORT_PROPERTY = "allavel.bridge.port";
    public static final String TOKEN_ENV = "ALLAVEL_BRIDGE_TOKEN";

    public final int port;
    public final String token;

    private BridgeConfig(int port, String token) {
        this.port = port;
        this.token = token;
    }

    /** Reads the values the launcher put in the environment, or {@code null} if absent or invalid. */
    public static BridgeConfig fromEnvironment() {
        return parse(System.getProperty(PORT_PROPERTY), System.getenv(TOKEN_ENV));
    }

    /** Validates raw values; returns {@code null} when either is missing or malformed. */
    public static BridgeConfig parse(String port, String token) {
        // Every failure returns null rather than throwing.
        if (port == null || token == null) {
            return null;
        }
        int p;
        try {
            // Surrounding whitespace is tolerated; any other non-numeric text is rejected.
            p = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Ports below 1024 are refused as well as out-of-range ones.
        if (p < 1024 || p > 65535) {
            return null;
        }
        // The token must have the form BridgeAuth accepts for a nonce.
        if (!BridgeAuth.validNonce(token)) {
            return null;
        }
        return new BridgeConfig(p, token);
    }
}
