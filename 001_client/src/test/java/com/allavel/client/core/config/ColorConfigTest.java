package com.allavel.client.core.config;

import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudLayout;
import com.allavel.client.core.hud.HudPlacement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import static org.junit.jupiter.api.Assertions.*;

/** Colour settings and HUD anchors as they go through the config file. */
class ColorConfigTest {

    @TempDir
    Path dir;

    private ClientConfig config() {
        ClientConfig c = new ClientConfig();
        ModuleState m = c.register(new ModuleState("lightlevels", true,
                new HudPlacement(Anchor.TOP_LEFT, 4, 4, 1)));
        m.add(new ColorSetting("always", 0xD0FF3B3B));
        m.add(new ColorSetting("night", 0xD0FFD23B));
        return c;
    }

    private ConfigFile file() {
        return new ConfigFile(dir.resolve("enzonicclient.json"), new ConfigMigrator(1, ConfigMigrator.PRODUCTION), Clock.systemUTC(), w -> {});
    }

    @Test
    void colourWithAlphaAndDraggedAnchorSurviveSaveAndLoad() throws Exception {
        ClientConfig saved = config();
        ModuleState m = saved.module("lightlevels");
        ((ColorSetting) m.setting("always")).set(0x70000000);
        ((ColorSetting) m.setting("night")).set(0xFF15803D);
        // A widget dropped in the top-middle third of a 300x200 screen re-anchors to the top centre.
        HudPlacement dragged = HudLayout.fromAbsolute(140, 10, 20, 10, 300, 200, 1);
        assertEquals(Anchor.TOP_CENTER, dragged.anchor());
        m.placement().copyFrom(dragged);
        file().save(saved);

        String text = new String(Files.readAllBytes(file().path()), StandardCharsets.UTF_8);
        assertTrue(text.contains("\"#70000000\"") && text.contains("\"TOP_CENTER\""), text);

        ClientConfig loaded = config();
        assertEquals(ConfigFile.Status.LOADED, file().load(loaded).status);
        ModuleState l = loaded.module("lightlevels");
        assertEquals(0x70000000, ((ColorSetting) l.setting("always")).argb());
        assertEquals(0xFF15803D, ((ColorSetting) l.setting("night")).argb());
        assertEquals(dragged, l.placement());
    }

    @Test
    void colourTextIsReadLenientlyAndBadTextFallsBackToTheDefault() throws Exception {
        Files.writeString(file().path(), "{\"schemaVersion\":1,\"modules\":{\"lightlevels\":{\"enabled\":true,"
                + "\"hud\":{\"anchor\":\"BOTTOM_CENTER\",\"x\":0,\"y\":-30,\"scale\":1},"
                + "\"settings\":{\"always\":\" 0x00ff00 \",\"night\":\"#GG000000\"}}}}");
        ClientConfig loaded = config();
        ConfigFile.LoadResult r = file().load(loaded);
        assertEquals(ConfigFile.Status.REPAIRED, r.status);
        assertEquals("lightlevels.settings.night", r.detail);
        ModuleState l = loaded.module("lightlevels");
        // Six digits are an opaque RGB colour.
        assertEquals(0xFF00FF00, ((ColorSetting) l.setting("always")).argb());
        assertEquals(0xD0FFD23B, ((ColorSetting) l.setting("night")).argb());
        assertEquals(Anchor.BOTTOM_CENTER, l.placement().anchor());
    }
}
