package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.Setting;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.Module;
import com.allavel.client.module.ModuleRegistry;
import com.allavel.client.platform.BridgeScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_385;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The menu on the 427x240 GUI: panel at (12,12), category chips at y 42, cards of 91x62 from
 * (22,62) four to a row; a settings page lists its rows from y 74, 20 px apart.
 */
class MenuUiTest {

    @TempDir
    Path dir;

    /** Draws a frame, waits out a 200 ms slide, draws again (input goes to the last frame drawn). */
    static List<String> settle(GameHost host) throws InterruptedException {
        host.renderScreen();
        Thread.sleep(210);
        return host.renderScreen();
    }

    /** Points at (x,y), draws a frame there (rows only take input under the pointer), then clicks. */
    static void tap(GameHost host, int x, int y, int button) {
        Mouse.setCursorPosition(x * 2, (239 - y) * 2);
        host.renderScreen();
        host.click(x, y, button);
    }

    static JsonObject module(GameHost host, String id) throws Exception {
        return JsonParser.parseString(Files.readString(host.configFile())).getAsJsonObject()
                .getAsJsonObject("modules").getAsJsonObject(id);
    }

    @Test
    void menuKeyListsModulesByCategoryAndACardClickTurnsOneOn() throws Exception {
        GameHost host = new GameHost(dir).start();
        host.press(Keyboard.KEY_RSHIFT);
        assertNull(host.screen(), "the menu opens at the end of the next tick");
        host.tick(1);
        assertInstanceOf(BridgeScreen.class, host.screen());
        assertTrue(GameHost.log().contains("INFO Allavel menu opened (in world: true, server: multiplayer)"));
        assertTrue(settle(host).containsAll(List.of("All", "HUD", "Gameplay", "Visual", "FPS", "Keystrokes", "Coordinates")));

        // The third card is Keystrokes, off by default: a click turns it on.
        tap(host, 260, 80, 0);
        assertTrue(AllavelClient.modules().hud().get(2).enabled());

        // The "Visual" chip keeps only that category's cards.
        tap(host, 170, 48, 0);
        List<String> visual = host.renderScreen();
        assertTrue(visual.contains("Fullbright"));
        assertFalse(visual.contains("FPS") || visual.contains("Zoom"));

        // Esc closes it (nothing was open before) and the change is written.
        host.press(Keyboard.KEY_ESCAPE);
        assertNull(host.screen());
        assertTrue(module(host, "keystrokes").get("enabled").getAsBoolean());

        // The badge on the pause menu opens it too, and Esc goes back there.
        class_385 pause = new class_385();
        host.openScreen(pause);
        assertTrue(AllavelBadge.click(pause, 10, 10, 0));
        host.renderScreen();
        host.press(Keyboard.KEY_ESCAPE);
        assertSame(pause, host.screen());
    }

    @Test
    void settingsRowsChangeTheSavedValues() throws Exception {
        GameHost host = new GameHost(dir).start();
        host.press(Keyboard.KEY_RSHIFT);
        host.tick(1);
        for (char c : "zoom".toCharArray()) host.type(c);
        settle(host);
        tap(host, 60, 80, 1);
        assertTrue(settle(host).containsAll(List.of("Zoom", "4.0x", "C")));

        // Key row: a click listens, the next key is taken.
        tap(host, 350, 84, 0);
        host.press(Keyboard.getKeyIndex("V"));
        // Slider row (track x 286-396, factor 1.5-10): a press at 65% sets 7.
        tap(host, 357, 100, 0);

        // General settings (header gear): the palette row's choice box steps to the next option.
        host.press(Keyboard.KEY_ESCAPE);
        tap(host, 399, 27, 0);
        assertTrue(settle(host).contains("Default"));
        tap(host, 350, 124, 0);
        assertTrue(host.renderScreen().contains("Protanopia"));

        host.openScreen(null);
        JsonObject zoom = module(host, "zoom").getAsJsonObject("settings");
        assertEquals("key.keyboard.v", zoom.get("key").getAsString());
        assertEquals(7.0, zoom.get("factor").getAsDouble());
        assertEquals("protanopia", module(host, "general").getAsJsonObject("settings").get("palette").getAsString());
    }

    /** The menu names every module, category, setting and option in English, never by a raw key. */
    @Test
    void everyMenuLabelIsTranslated() {
        new GameHost(dir).start();
        ModuleRegistry modules = AllavelClient.modules();
        List<String> missing = new ArrayList<>();
        List<Setting<?>> settings = new ArrayList<>(modules.general.state.settings());
        for (Module m : modules.all()) {
            for (String key : List.of("enzonicclient.module." + m.id(), "enzonicclient.module." + m.id() + ".desc",
                    "enzonicclient.category." + m.category().name().toLowerCase(Locale.ROOT))) {
                if (T.tr(key).equals(key)) missing.add(key);
            }
            settings.addAll(m.state().settings());
        }
        for (Setting<?> s : settings) {
            if (s.hidden()) continue;
            if (T.setting(s.key()).startsWith("enzonicclient.")) missing.add(s.key());
            if (s instanceof ChoiceSetting ch) {
                for (String o : ch.options()) if (T.option(o).startsWith("enzonicclient.")) missing.add(o);
            }
        }
        assertEquals(List.of(), missing);
    }
}
