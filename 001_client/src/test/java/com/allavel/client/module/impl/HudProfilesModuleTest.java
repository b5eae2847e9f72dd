/*
 * Checks that a saved HUD layout bound to a wildcard domain pattern is restored when a later game
 * session joins a server under that domain. The first session moves the first HUD module into a
 * corner and disables the second. It then saves that layout as profile "pvp", binds it to
 * "*.Example.net" and writes the store. The second session starts on the same directory with an
 * address under that domain and checks the placement, the enabled flag, the HUD notice, the log
 * line and the saved JSON.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudPlacement;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.HudModule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_485;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** HUD profiles: a saved layout bound to a server family comes back on joining one of its servers. */
class HudProfilesModuleTest {

    /**
     * Both GameHost instances use this directory, so the config written by the first session is
     * what the second one reads.
     */
    @TempDir
    Path dir;

    @Test
    void joiningABoundServerLoadsItsProfile() throws Exception {
        GameHost host = new GameHost(dir).start();
        HudProfilesModule profiles = AllavelClient.modules().hudProfiles;
        profiles.setEnabled(true);
        host.tick(1);
        HudModule fps = AllavelClient.modules().hud().get(0), cps = AllavelClient.modules().hud().get(1);
        // Anchor BOTTOM_RIGHT, offsets -4 and -4, scale 1.5; the check after the restart compares
        // the restored placement to this value with equals.
        HudPlacement corner = new HudPlacement(Anchor.BOTTOM_RIGHT, -4, -4, 1.5);
        fps.placement().copyFrom(corner);
        cps.setEnabled(false);
        assertTrue(profiles.saveCurrent("pvp"));
        // The pattern is given as "*.Example.net" but the file holds "*.example.net", so assign
        // stores it in lower case, and it still matches "Play.example.net:25565" after the
        // restart.
        assertTrue(profiles.store().assign("*.Example.net", "pvp"));
        // Writes profiles and bindings to config/enzonicclient/hud-profiles.json before this host
        // stops; the second session reads this file.
        profiles.save();

        // Back to the defaults; the next game joins another server of that domain.
        fps.state().resetPlacement();
        // Restoring the defaults means a corner placement or a disabled second module after the
        // restart can only come from the profile.
        cps.setEnabled(true);
        host.stop();
        host = new GameHost(dir);
        // Set before start(), so the client is already on this server in the first tick of the new
        // session.
        host.client.serverInfo = new class_485("Other", "Play.example.net:25565", false);
        host.start().tick(1);
        // Looked up again from the module list after the restart instead of reusing the reference
        // from the first session.
        fps = AllavelClient.modules().hud().get(0);
        assertEquals(corner, fps.placement());
        assertFalse(AllavelClient.modules().hud().get(1).enabled());
        assertTrue(host.renderHud().contains("Switched to pvp"));
        assertTrue(GameHost.log().contains("INFO HUD profile pvp for Play.example.net:25565"));

        JsonObject file = JsonParser.parseString(Files.readString(
                dir.resolve("config/enzonicclient/hud-profiles.json"))).getAsJsonObject();
        assertEquals("pvp", file.getAsJsonObject("servers").get("*.example.net").getAsString());
        assertEquals("BOTTOM_RIGHT", file.getAsJsonObject("profiles").getAsJsonObject("pvp")
                .getAsJsonObject("fps").getAsJsonObject("placement").get("anchor").getAsString());
    }
}
