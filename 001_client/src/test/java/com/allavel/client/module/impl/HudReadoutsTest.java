/*
 * Checks that the text HUD modules show values read from the game host. These are FPS, CPS, ping,
 * clock, server, speed, memory, coordinates with facing and biome, the pack list and session
 * counters. Each test starts a host on a temp directory, enables modules through on(), changes
 * host state or settings, and inspects the strings from renderHud(). A setting changed by casting
 * it to its concrete type shows in the next render without a tick.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ModuleState;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.Module;
import net.minecraft.class_1354;
import net.minecraft.class_1657;
import net.minecraft.class_1845;
import net.minecraft.class_2346;
import net.minecraft.class_485;
import net.minecraft.class_601;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The text HUD modules, read from the game stand-in and drawn through the HUD callback. */
class HudReadoutsTest {

    @TempDir
    Path dir;

    /**
     * Finds a module by id among all modules, enables it and returns its state for reaching
     * settings; an unknown id makes orElseThrow fail the test. Calling it on a module that is
     * already on, as the later speed and server lines do, just returns the state again.
     */
    static ModuleState on(String id) {
        Module m = AllavelClient.modules().all().stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow();
        m.setEnabled(true);
        return m.state();
    }

    @Test
    void textReadoutsShowTheGameValues() {
        GameHost host = new GameHost(dir).start();
        for (String id : List.of("ping", "clock", "server", "speed", "memory")) on(id);
        // A new network handler holds the player list the ping readout reads; the player's entry
        // with latency 42 gives "42 ms".
        host.client.networkHandler = new class_1845();
        class_2346 entry = new class_2346(host.player.gameProfile);
        entry.latency = 42;
        host.client.networkHandler.playerList.put(host.player.uuid, entry);
        // Two left presses and one right press give "2 | 1 CPS", left count first; the FPS and CPS
        // readouts are expected here without being enabled.
        Hooks.onMouseButton(0, true);
        Hooks.onMouseButton(0, true);
        Hooks.onMouseButton(1, true);
        // Sprinting speed: 0.28 blocks a tick along x, averaged over the last five ticks.
        for (int i = 0; i <= 5; i++) {
            // Six positions 0.28 blocks apart along x, one tick each, so the last five ticks
            // average 0.28 blocks a tick, that is 0.28 × 20 = 5.60 b/s; in km/h it is 5.60 × 3.6 =
            // 20.16, shown as "20.2 km/h".
            host.moveTo(8.5 + 0.28 * i, 64, 8.5);
            host.tick(1);
        }
        List<String> hud = host.renderHud();
        assertTrue(hud.containsAll(List.of("60 FPS", "2 | 1 CPS", "42 ms", "mc.example.net", "5.60 b/s")), hud.toString());
        assertTrue(hud.stream().anyMatch(s -> s.matches("\\d\\d:\\d\\d")));
        assertTrue(hud.stream().anyMatch(s -> s.matches("Mem: \\d+% \\d+/\\d+ MB")));

        ((ChoiceSetting) on("speed").setting("unit")).set("kmh");
        ((BoolSetting) on("server").setting("hideInSingleplayer")).set(false);
        // With no server entry and an integrated server, the server readout shows "Singleplayer",
        // which is only drawn because hideInSingleplayer was just turned off.
        host.client.serverInfo = null;
        host.client.server = new class_601("world", "New World");
        assertTrue(host.renderHud().containsAll(List.of("20.2 km/h", "Singleplayer")));
    }

    @Test
    void coordinatesFacingAndBiome() {
        GameHost host = new GameHost(dir).start();
        // With one decimal, -120.25 shows as "-120.3", 33.75 as "33.8" and 70 as "70.0".
        host.moveTo(-120.25, 70, 33.75);
        host.player.facing = class_1354.EAST;
        ((NumberSetting) on("coords").setting("decimals")).set(1.0);
        List<String> hud = host.renderHud();
        // Labels and values are separate strings, so the ten entries from "X" on are the label and
        // value pairs for X, Y, Z, facing and biome.
        int x = hud.indexOf("X");
        assertEquals(List.of("X", "-120.3", "Y", "70.0", "Z", "33.8", "Facing", "East (+X)", "Biome", "Plains"),
                hud.subList(x, x + 10));
    }

    @Test
    void packListShowsTheTopPacksWithoutTheirZipSuffix() {
        GameHost host = new GameHost(dir).start();
        ModuleState pack = on("pack");
        // No packs are selected yet, so nothing from the pack list is drawn.
        assertFalse(host.renderHud().contains("Faithful"));
        // Three selected packs; by default only "Sounds", the last one, is drawn, and ".zip" is
        // stripped from the names.
        host.client.resourcePackLoader.selected.addAll(List.of(new class_1657.class_1659("Base.zip"),
                new class_1657.class_1659("Faithful.zip"), new class_1657.class_1659("Sounds")));
        List<String> hud = host.renderHud();
        assertTrue(hud.contains("Sounds") && !hud.contains("Faithful"));
        ((NumberSetting) pack.setting("maxPacks")).set(2.0);
        hud = host.renderHud();
        // With maxPacks at 2, "Faithful" comes straight after "Sounds" and "Base" is still left
        // out, so packs are taken from the end of the selection.
        assertEquals(hud.indexOf("Sounds") + 1, hud.indexOf("Faithful"));
        assertFalse(hud.contains("Base"));
    }

    @Test
    void sessionCountsBlocksDeathsAndDistanceUntilAnotherWorld() {
        GameHost host = new GameHost(dir).start();
        on("session");
        // Three blockMined calls give "Blocks 3".
        for (int i = 0; i < 3; i++) Hooks.blockMined();
        for (int i = 0; i < 5; i++) {
            // Five positions 3 blocks apart give four steps of 3, which is the expected "12 m";
            // the jump to x = 500 after them adds nothing.
            host.moveTo(8.5 + 3 * i, 64, 8.5);
            host.tick(1);
        }
        host.moveTo(500, 64, 8.5); // a teleport is not walked
        host.tick(1);
        // Health 0 followed by two ticks is counted as one death.
        host.player.health = 0;
        host.tick(2);
        List<String> hud = host.renderHud();
        int blocks = hud.indexOf("Blocks");
        // The list from two entries before "Blocks" starts at "Deaths", so the counters appear as
        // Deaths, Blocks, Distance.
        assertEquals(List.of("Deaths", "1", "Blocks", "3", "Distance", "12 m"), hud.subList(blocks - 2, blocks + 4));

        // Health is set back first, so the tick after the server change does not count another
        // death.
        host.player.health = 20;
        // Moving to another server address resets all three counters to 0 after one tick.
        host.client.serverInfo = new class_485("Other", "play.example.org", false);
        host.tick(1);
        hud = host.renderHud();
        assertEquals(List.of("Deaths", "0", "Blocks", "0", "Distance", "0 m"), hud.subList(hud.indexOf("Deaths"), hud.indexOf("Deaths") + 6));
    }
}
