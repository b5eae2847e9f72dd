package com.allavel.client.host;

import com.allavel.client.AllavelClient;
import com.allavel.client.platform.BridgeScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;

import static org.junit.jupiter.api.Assertions.*;

/** J1: the loader starts the client, the game ticks and draws it, shutdown saves, a new start reads it back. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startTickStopAndStartAgain() throws Exception {
        GameHost host = new GameHost(dir);
        host.moveTo(-120.5, 70, 300.25);
        host.start();
        assertTrue(AllavelClient.isReady());
        assertTrue(GameHost.log().contains("INFO Allavel Client initialized: version 1.0.0 on Minecraft 1.8.9 "
                + "(Fabric), 46 modules, config CREATED, launcher not detected"), GameHost.log().toString());

        host.tick(5);
        List<String> hud = host.renderHud();
        assertTrue(hud.contains("60 FPS"), hud.toString());
        assertEquals(List.of("X", "-121", "Y", "70", "Z", "300", "Facing", "North (-Z)", "Biome", "Plains"),
                hud.subList(hud.indexOf("X"), hud.indexOf("Plains") + 1));

        host.press(Keyboard.KEY_RSHIFT);
        assertNull(host.screen(), "the menu opens at the end of the next tick");
        host.tick(1);
        assertInstanceOf(BridgeScreen.class, host.screen());
        assertTrue(host.renderScreen().containsAll(List.of("FPS", "Coordinates", "Keystrokes")));

        AllavelClient.modules().fullbright.setEnabled(true);
        host.stop();
        assertTrue(GameHost.log().contains("INFO Saved enzonicclient.json"));
        JsonObject modules = JsonParser.parseString(Files.readString(host.configFile()))
                .getAsJsonObject().getAsJsonObject("modules");
        assertTrue(modules.getAsJsonObject("fullbright").get("enabled").getAsBoolean());

        new GameHost(dir).start();
        assertTrue(GameHost.log().get(0).contains("46 modules, config LOADED"), GameHost.log().get(0));
        assertTrue(AllavelClient.modules().fullbright.enabled());
    }
}
