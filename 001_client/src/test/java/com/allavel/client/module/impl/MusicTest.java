/*
 * Checks that the music module's skip key moves the music tracker to another track of the current
 * music type. It also checks that the HUD shows the new track and a skip notice. Before start()
 * the host gets a music type and a sound event with one track, and the tracker is started on that
 * type. A second track is added afterwards, the skip key is rebound to N and pressed, and two
 * ticks run before the HUD is read again.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.host.GameHost;
import com.allavel.client.host.HostMusic;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1904;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The skip key plays another track of the situation's music, named in a toast and the HUD box. */
class MusicTest {
    @TempDir
    Path dir;

    @Test
    void skipKeyPlaysAnotherTrackShownOnTheHud() {
        GameHost host = new GameHost(dir);
        host.client.musicType = class_1904.class_1905.field_8176;
        HostMusic music = new HostMusic("music.game", "music/game/calm1");
        // The sound event is registered before start(), so the sound manager holds it when the
        // client starts.
        host.client.soundManager.field_8216.put(music);
        host.start();
        host.client.musicTracker.method_10433(host.client.musicType);
        // Added after the tracker started on calm1, so calm2 is the only other track a skip can
        // pick.
        music.add("music/game/calm2");

        MusicModule module = AllavelClient.modules().music;
        module.setEnabled(true);
        ((KeySetting) module.state().setting("musicSkipKey")).set("key.keyboard.n");
        host.tick(1);
        List<String> hud = host.renderHud();
        // The first track is drawn as "Minecraft" by "C418".
        assertTrue(hud.containsAll(List.of("Minecraft", "C418")), hud.toString());

        Hooks.onKey("key.keyboard.n", true);
        host.tick(2);
        hud = host.renderHud();
        // After the skip, the HUD box shows "Clark" and the skip notice, and the old title is
        // gone.
        assertTrue(hud.containsAll(List.of("Clark", "C418", "Skipped: Clark - C418")), hud.toString());
        assertFalse(hud.contains("Minecraft"));
    }
}
