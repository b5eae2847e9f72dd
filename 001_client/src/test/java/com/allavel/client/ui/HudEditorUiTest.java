package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudPlacement;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.BridgeScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The HUD editor opened from the menu: dragging, snapping and resizing HUD elements on the 427x240 GUI. */
class HudEditorUiTest {

    @TempDir
    Path dir;

    /** Opens the menu with its key, then "Edit HUD" in its header. */
    static GameHost editor(Path dir) throws Exception {
        GameHost host = new GameHost(dir).start();
        host.press(Keyboard.KEY_RSHIFT);
        host.tick(1);
        host.renderScreen();
        Thread.sleep(200); // the menu's opening slide
        host.renderScreen();
        host.click(320, 25, 0);
        host.renderScreen();
        return host;
    }

    /** One mouse event at GUI coordinates: a button press/release, or a move (button -1) while one is held. */
    static void mouse(GameHost host, int x, int y, int button, boolean down) {
        Mouse.setEvent(button, down, x * 2, (239 - y) * 2, 0);
        host.screen().method_1035();
    }

    static void drag(GameHost host, int fromX, int fromY, int toX, int toY) {
        mouse(host, fromX, fromY, 0, true);
        mouse(host, toX, toY, -1, false);
        mouse(host, toX, toY, 0, false);
    }

    static HudModule fps() {
        return AllavelClient.modules().hud().get(0);
    }

    @Test
    void dragAnElementToTheCornerAndTheConfigKeepsIt() throws Exception {
        GameHost host = editor(dir);
        assertTrue(HudEditorUi.isOpen());
        assertTrue(GameHost.log().contains("INFO Allavel HUD editor opened over the live game"));
        // The live HUD pass stands back; the editor draws the elements itself.
        assertEquals(List.of(), host.renderHud());
        assertTrue(host.renderScreen().containsAll(List.of("60 FPS", "Done")));

        drag(host, 10, 10, 420, 235);
        assertEquals(new HudPlacement(Anchor.BOTTOM_RIGHT, 0, 0, 1), fps().placement());
        host.press(Keyboard.KEY_ESCAPE);
        assertFalse(HudEditorUi.isOpen());
        assertInstanceOf(BridgeScreen.class, host.screen());
        assertTrue(host.renderScreen().contains("Edit HUD"));

        JsonObject hud = JsonParser.parseString(Files.readString(host.configFile())).getAsJsonObject()
                .getAsJsonObject("modules").getAsJsonObject("fps").getAsJsonObject("hud");
        assertEquals("BOTTOM_RIGHT", hud.get("anchor").getAsString());
        assertEquals(0, hud.get("x").getAsDouble());
    }

    @Test
    void dragsSnapToCentreLinesUnlessShiftAndCornerResizeRoundsToFivePercent() throws Exception {
        GameHost host = editor(dir);
        int w = fps().width();
        // The element's centre dropped 2-2.5 px right of the screen centre (213.5) snaps onto it.
        int x = (int) (216 - w / 2.0) + 6;
        drag(host, 10, 10, x, 156);
        HudPlacement p = fps().placement();
        assertEquals(Anchor.MIDDLE_CENTER, p.anchor());
        assertEquals(0, p.offsetX());
        assertEquals(38, p.offsetY());

        // Shift frees the drag from snapping.
        host.renderScreen();
        Keyboard.setKeyDown(42, true);
        drag(host, x - 3, 156, x, 156);
        Keyboard.setKeyDown(42, false);
        assertTrue(fps().placement().offsetX() >= 2);

        // Dragging the bottom-right corner to 1.37x (no guide within 4 px) rounds to 1.35.
        host.renderScreen();
        int left = x - 6, top = 150;
        drag(host, left + w, top + 16, left + (int) Math.round(w * 1.37), top + (int) Math.round(16 * 1.37));
        assertEquals(1.35, fps().placement().scale());
        host.press(Keyboard.KEY_ESCAPE);
    }
}
