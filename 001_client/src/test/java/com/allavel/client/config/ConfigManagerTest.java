package com.allavel.client.config;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.ModuleState;
import com.allavel.client.host.GameHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** A config/enzonicclient.json the start cannot take as it is (the first start and the saved one: StartTest). */
class ConfigManagerTest {

    @TempDir
    Path dir;

    GameHost start() {
        return new GameHost(dir).start();
    }

    /** The config part of the client's start-up line. */
    static String configState() {
        String line = GameHost.log().stream().filter(l -> l.startsWith("INFO Allavel Client initialized")).findFirst().orElseThrow();
        return line.substring(line.indexOf(", config ") + 9, line.lastIndexOf(", launcher"));
    }

    JsonObject saved(GameHost host) throws IOException {
        return JsonParser.parseString(Files.readString(host.configFile())).getAsJsonObject();
    }

    List<Path> backups() throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("config"))) {
            return files.filter(f -> f.getFileName().toString().matches("enzonicclient\\.json\\.\\d{8}-\\d{6}(-\\d+)?\\.bak")).toList();
        }
    }

    @Test
    void damagedFilesAreBackedUpRepairedOrLeftAlone() throws Exception {
        Path file = dir.resolve("config/enzonicclient.json");
        Files.createDirectories(file.getParent());

        // Broken JSON: kept as a backup beside fresh defaults.
        Files.writeString(file, "{not json");
        GameHost host = start();
        assertTrue(configState().startsWith("RESET_CORRUPT (backup enzonicclient.json."), configState());
        assertEquals(1, backups().size());
        assertEquals("{not json", Files.readString(backups().get(0)));
        assertEquals(1, saved(host).get("schemaVersion").getAsInt());
        assertTrue(GameHost.log().stream().anyMatch(l -> l.startsWith("WARN Config enzonicclient.json could not be used (invalid JSON")));

        // A newer schema, or one that is not a whole number, is not guessed at either.
        for (String v : List.of("2", "1.5")) {
            Files.writeString(file, "{\"schemaVersion\":" + v + ",\"modules\":{}}");
            start();
            assertTrue(configState().startsWith(v.equals("2") ? "RESET_UNSUPPORTED" : "RESET_CORRUPT"), configState());
        }
        assertEquals(3, backups().size());

        // Bad values are reset one by one, numbers snapped to their step, colour text read leniently; the rest is kept.
        Files.writeString(file, "{\"schemaVersion\":1,\"modules\":{\"zoom\":{\"enabled\":\"yes\",\"settings\":"
                + "{\"factor\":7.3,\"key\":\"key.keyboard.v\"}},\"fps\":{\"enabled\":false,\"settings\":"
                + "{\"backgroundColor\":\" 0x00ff00 \",\"textColor\":\"#GG000000\"}},\"gone\":{}}}");
        host = start();
        assertEquals("REPAIRED: fps.hud, fps.settings.textColor, zoom.enabled", configState());
        JsonObject zoom = saved(host).getAsJsonObject("modules").getAsJsonObject("zoom");
        assertTrue(zoom.get("enabled").getAsBoolean());
        assertEquals(7.5, zoom.getAsJsonObject("settings").get("factor").getAsDouble());
        assertEquals("key.keyboard.v", zoom.getAsJsonObject("settings").get("key").getAsString());
        ModuleState fps = AllavelClient.modules().hud().get(0).state();
        assertFalse(fps.enabled());
        // Six digits are an opaque colour; unreadable text falls back to the default.
        assertEquals(0xFF00FF00, ((ColorSetting) fps.setting("backgroundColor")).argb());
        assertEquals(0xFFFFFFFF, ((ColorSetting) fps.setting("textColor")).argb());

        // A file that cannot be read at all: defaults for the session, and it is never written over.
        Files.delete(file);
        Files.createDirectory(file);
        host = start();
        assertEquals("unavailable (using defaults)", configState());
        AllavelClient.modules().zoom.setEnabled(false);
        host.stop();
        assertTrue(Files.isDirectory(file));
    }
}
