/*
 * Runs one full lifecycle against a temporary game directory. The first start must log the CREATED
 * config line. Ticks and a HUD render show the FPS readout. Stopping must save a file holding the
 * schema version, the module state, the HUD placement, colours as hex and keys by name. A second
 * start on the same directory must load that file and bring back the fullbright state.
 */
package com.allavel.client.host;

import com.allavel.client.AllavelClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The loader starts the client, the game ticks and draws it, shutdown saves, a new start reads it back. */
class StartTest {
    /**
     * Both starts share this directory, so the second one reads what the first one saved.
     */
    @TempDir
    Path dir;

    @Test
    void startTickStopAndStartAgain() throws Exception {
        GameHost host = new GameHost(dir).start();
        assertTrue(AllavelClient.isReady());
        // CREATED shows that the directory held no config before this start.
        assertTrue(GameHost.log().contains("INFO Allavel Client initialized: version 1.0.0 on Minecraft 1.8.9 "
                + "(Fabric), 46 modules, config CREATED, launcher not detected"), GameHost.log().toString());

        host.tick(5);
        assertTrue(host.renderHud().contains("60 FPS"));

        AllavelClient.modules().fullbright.setEnabled(true);
        // Fullbright is switched on before the stop, so the saved file has to record the change.
        host.stop();
        assertTrue(GameHost.log().contains("INFO Saved enzonicclient.json"));
        JsonObject root = JsonParser.parseString(Files.readString(host.configFile())).getAsJsonObject();
        assertEquals(1, root.get("schemaVersion").getAsInt());
        JsonObject modules = root.getAsJsonObject("modules"), fps = modules.getAsJsonObject("fps");
        assertTrue(modules.getAsJsonObject("fullbright").get("enabled").getAsBoolean());
        // The placement is written as anchor, then x, y and scale, all as floats.
        assertEquals("{\"anchor\":\"TOP_LEFT\",\"x\":4.0,\"y\":4.0,\"scale\":1.0}", fps.get("hud").toString());
        // Colours as hex text with their alpha, keys by name.
        assertEquals("#70000000", fps.getAsJsonObject("settings").get("backgroundColor").getAsString());
        assertEquals("key.keyboard.c", modules.getAsJsonObject("zoom").getAsJsonObject("settings").get("key").getAsString());

        new GameHost(dir).start();
        // Only the log's first entry is read, so this line expects the log to begin again with the
        // new host.
        assertTrue(GameHost.log().get(0).contains("46 modules, config LOADED"), GameHost.log().get(0));
        assertTrue(AllavelClient.modules().fullbright.enabled());
    }
}
