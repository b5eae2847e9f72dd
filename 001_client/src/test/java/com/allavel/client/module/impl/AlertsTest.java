/*
 * Each test gets a new host that has already ticked once. It turns one alert module on, then
 * drives it by writing player or inventory state or by calling Hooks. Results are read from the
 * HUD strings, from the badge's drawn strings, from the played sounds or from the clipboard.
 * badge() empties class_370's recorded list before it renders, so the list it returns holds only
 * what the badge drew for the screen that is open. The screenshot test changes a JVM system
 * property and puts it back in a finally block.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.host.GameHost;
import com.allavel.client.host.HostContainers;
import com.allavel.client.module.ModuleRegistry;
import com.allavel.client.platform.CanvasImpl;
import com.allavel.client.platform.VanillaKey;
import com.allavel.client.ui.AllavelBadge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1653;
import net.minecraft.class_1895;
import net.minecraft.class_1989;
import net.minecraft.class_1990;
import net.minecraft.class_364;
import net.minecraft.class_370;
import net.minecraft.class_388;
import net.minecraft.class_472;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Durability warning, death recap card, reconnect card and queue toast, screenshot copy, streamer mode. */
class AlertsTest {
    @TempDir
    Path dir;
    GameHost host;
    ModuleRegistry modules;

    @BeforeEach
    void start() {
        host = new GameHost(dir).start();
        modules = AllavelClient.modules();
        // One tick before each test lets the client settle before modules are toggled.
        host.tick(1);
    }

    /** Draws the extras over the open screen; returns the strings drawn. */
    List<String> badge() {
        // Clearing first keeps strings from earlier renders out of the result.
        class_370.clearDrawn();
        AllavelBadge.render(host.screen(), new CanvasImpl(), 0, 0);
        return class_370.DRAWN;
    }

    @Test
    void wornPickaxeWarnsWithToastAndPing() {
        class_1069 pickaxe = new class_1069();
        pickaxe.translationKey = "item.pickaxeDiamond";
        pickaxe.maxDamage = 250;
        class_1069.field_6973.put(new class_1653("diamond_pickaxe"), pickaxe);
        // A damage of 230 out of 250 leaves 20, and 20/250 gives the 8% that is checked below.
        host.player.field_3999.main[0] = new class_1071(pickaxe, 1, 230);
        modules.durability.setEnabled(true);
        host.tick(10);
        assertTrue(host.renderHud().contains("item.pickaxeDiamond.name low: 8%"));
        // The ping is the first sound played, so no other sound may come before it.
        class_1895 ping = (class_1895) host.client.soundManager.played.get(0);
        assertEquals(List.of("minecraft:note.pling", 0.8f), List.of(ping.id.toString(), ping.pitch));
    }

    @Test
    void deathScreenShowsTheRecapCardAndCopiesCoordinates() {
        modules.deathRecap.setEnabled(true);
        // The death message arrives before health drops to zero, so the recap has its cause line.
        Hooks.chatMessage(new class_1989("Steve was slain by Zombie"));
        host.player.health = 0;
        // The tick lets the client notice the death before the death screen opens.
        host.tick(1);
        host.openScreen(new class_364());
        List<String> card = badge();
        assertEquals(List.of("You died", "Steve was slain by Zombie", "X 8  Y 64  Z 8  Overworld"), card.subList(0, 3));
        assertTrue(card.get(3).startsWith("Died at "), card.get(3));
        // The card's layout: three lines and a button row, bottom-centred; Copy is its first button.
        CanvasImpl c = new CanvasImpl();
        // The card's layout is worked out again here: its width is 240 capped at the screen width
        // minus 12, and it is centred. On a 240 px tall canvas, max(184, 168) gives y = 184. Since
        // 184 + 68 passes 240, y becomes 170.
        int w = Math.min(240, c.width() - 12), h = 68, x = (c.width() - w) / 2;
        int y = Math.max(c.height() / 4 + 124, c.height() - h - 4);
        if (y + h > c.height()) y = c.height() - h - 2;
        // The point 8 px in from the left edge and 16 px above the bottom lands on the first
        // button of the row.
        assertTrue(AllavelBadge.click(host.screen(), x + 8, y + h - 16, 0));
        // The copied text is the player's position as bare numbers.
        assertEquals("8 64 8", class_388.method_1038());
    }

    @Test
    void droppedConnectionCountsDownAndReconnectsQueueToasts() {
        modules.reconnect.setEnabled(true);
        // The queue line is turned into a HUD toast that shows the position number.
        Hooks.chatMessage(new class_1989("You are position 5 in queue"));
        assertTrue(host.renderHud().contains("Queue position 5"));
        host.client.field_3803 = null;
        host.openScreen(new HostContainers.Disconnected(null, "disconnect.lost", new class_1990("disconnect.timeout")));
        host.tick(1);
        // The countdown starts at 5 s, on attempt 1 of 5.
        assertEquals(List.of("Retrying mc.example.net in 5s (1/5)", "Reconnect now", "Cancel"), badge());
        // The reconnect card uses the same width and centring, and y 28 falls on its first button.
        int x = (new CanvasImpl().width() - Math.min(240, new CanvasImpl().width() - 12)) / 2;
        assertTrue(AllavelBadge.click(host.screen(), x + 8, 28, 0), "Reconnect now");
        // After the reconnect, the open screen points at the host's server.
        assertEquals(GameHost.SERVER, ((class_472) host.screen()).server.field_1687);
    }

    @Test
    void screenshotKeyCopiesTheNewPng() throws Exception {
        modules.screenshots.setEnabled(true);
        Path shot = Files.createDirectories(dir.resolve("screenshots")).resolve("2024-01-01_10.00.00.png");
        // Only the four leading PNG signature bytes are written, which is enough for a file that
        // exists.
        Files.write(shot, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The real OS name is kept so that the finally block can restore it even if the key
        // handling throws.
        String os = System.getProperty("os.name");
        // A system without a clipboard program, so no real clipboard is touched.
        System.setProperty("os.name", "Plan 9");
        try {
            Hooks.onKey(AllavelClient.game().keyName(VanillaKey.SCREENSHOT), true);
            host.tick(5);
        } finally {
            System.setProperty("os.name", os);
        }
        // With no copy program for this OS, the toast names the file that failed to copy.
        assertTrue(host.renderHud().contains("Could not copy 2024-01-01_10.00.00.png"));
    }

    @Test
    void streamerModeMasksCoordinatesAndAddressWhenAlwaysOn() {
        // Turns on the server readout, so that the address appears on the HUD.
        HudReadoutsTest.on("server");
        modules.streamer.setEnabled(true);
        List<String> hud = host.renderHud();
        assertTrue(hud.contains(GameHost.SERVER) && hud.contains("8"), "the launcher mode masks nothing here");
        ((ChoiceSetting) modules.streamer.state().setting("streamerWhen")).set("always");
        hud = host.renderHud();
        // Both the address and the coordinate 8 have to disappear once masking is always on.
        assertFalse(hud.contains(GameHost.SERVER) || hud.contains("8"), hud.toString());
        assertTrue(hud.contains("Hidden") && hud.contains("•••"), hud.toString());
    }
}
