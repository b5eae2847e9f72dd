/*
 * Keeps one shared FairPlay policy in step with the current world and feeds it opt-out signals.
 * tick notices a change of world key, including leaving a world, tells the policy through
 * contextChanged, then scans the server MOTD once for that world. onPayload and onChat pass
 * plugin-channel data and chat text to the policy's parsers and log whether each applied.
 */
package com.allavel.client.feature;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.fairplay.FairPlay;
import com.allavel.client.platform.Game;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class FairPlayManager {
    private static final FairPlay POLICY = new FairPlay();

    private static String currentKey;
    private static boolean motdScanned;

    private FairPlayManager() {}

    public static FairPlay policy() { return POLICY; }

    public static void tick(Game game) {
        String key = game.inWorld() ? game.worldKey() : null;
        // Objects.equals treats two nulls as equal, so repeated ticks outside a world do nothing.
        if (!Objects.equals(key, currentKey)) {
            String previous = currentKey;
            currentKey = key;
            motdScanned = false;
            POLICY.contextChanged(previous, key, game.inWorld() ? game.serverAddress() : null);
            if (key != null) AllavelClient.LOGGER.info("Fair play for {}: {}", key, POLICY);
        }
        if (key != null && !motdScanned) {
            // Marked before reading, so a null MOTD is not asked for again in the same world.
            motdScanned = true;
            String motd = game.serverMotd();
            if (motd != null && POLICY.applyText(motd)) {
                AllavelClient.LOGGER.info("Server MOTD opt-out codes applied: {}", POLICY);
            }
        }
    }

    public static void onPayload(String channel, byte[] data) {
        // The first named channel is parsed from raw bytes; every other channel is decoded as
        // UTF-8, with null data read as empty, and sent either to the second named channel's
        // parser or to the generic one.
        if ("lunar:apollo".equals(channel)) {
            if (POLICY.applyApollo(data)) {
                AllavelClient.LOGGER.info("Fair play settings from Lunar Apollo applied: {}", POLICY);
            }
            return;
        }
        String text = data == null ? "" : new String(data, StandardCharsets.UTF_8);
        boolean ok = "badlion:mods".equals(channel)
                ? POLICY.applyBadlion(text)
                : POLICY.applyPayload(text);
        if (ok) {
            AllavelClient.LOGGER.info("Fair play payload on {} applied: {}", channel, POLICY);
        } else {
            AllavelClient.LOGGER.warn("Ignored unrecognised fair play payload on {} ({} bytes)",
                    channel, data == null ? 0 : data.length);
        }
    }

    public static void onChat(String raw) {
        if (POLICY.applyText(raw)) {
            AllavelClient.LOGGER.info("Chat opt-out codes applied: {}", POLICY);
        }
    }
}
