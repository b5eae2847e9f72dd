package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.waypoint.WaypointStore;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.host.GameHost;
import com.allavel.client.platform.BridgeScreen;
import com.allavel.client.platform.Canvas;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The waypoint manager and the world map, opened by their keys in a 480x320 window (GUI scale 1). */
class MapScreensTest {

    @TempDir
    Path dir;
    GameHost host;

    @BeforeEach
    void start() {
        host = new GameHost(dir);
        host.client.field_3801 = 480;
        host.client.field_3802 = 320;
        host.startThenJoin();
    }

    /** A key press as the key binding hook reports it, then a tick. */
    void tap(String name) {
        Hooks.onKey(name, true);
        Hooks.onKey(name, false);
        host.tick(1);
    }

    /** A click where the widget was drawn: a frame is rendered with the pointer there first. */
    void click(int x, int y) {
        Mouse.setCursorPosition(x, 319 - y);
        host.renderScreen();
        host.click(x, y, 0);
    }

    /** Waypoint names as the server's waypoint file holds them. */
    static List<String> saved() throws Exception {
        WaypointStore file = new WaypointStore(WaypointManager.dir(), "mp/" + GameHost.SERVER);
        file.load();
        return file.all().stream().map(w -> w.name).toList();
    }

    @Test
    void renameAndDeleteInTheManagerLandInTheWaypointFile() throws Exception {
        AllavelClient.modules().waypoints.setEnabled(true);
        ((KeySetting) AllavelClient.modules().waypoints.state().setting("quickWaypointKey")).set("key.keyboard.n");
        host.tick(1);
        tap("key.keyboard.n");
        tap("key.keyboard.n");
        assertEquals(List.of("Waypoint 1", "Waypoint 2"), saved());

        tap("key.keyboard.b");
        assertInstanceOf(BridgeScreen.class, host.screen());
        // Panel 440x280 at (20, 20); rows of 24 px from y 62; rename gear at x 422, delete at x 438.
        click(427, 74);
        Keyboard.setKeyDown(Keyboard.getKeyIndex("LCONTROL"), true);
        host.press(Keyboard.getKeyIndex("A"));
        Keyboard.setKeyDown(Keyboard.getKeyIndex("LCONTROL"), false);
        "Home".chars().forEach(ch -> host.type((char) ch));
        host.press(Keyboard.getKeyIndex("RETURN"));
        assertEquals(List.of("Home", "Waypoint 2"), saved());
        // The first click on delete only asks; the second, in place, deletes.
        click(443, 98);
        assertEquals(List.of("Home", "Waypoint 2"), saved());
        click(443, 98);
        assertEquals(List.of("Home"), saved());
        host.press(Keyboard.KEY_ESCAPE);
        assertNull(host.screen());
    }

    @Test
    void mapCentredOnAPointShowsTheTileHoldingItAndTheTileIsSaved() throws Exception {
        AllavelClient.modules().worldMap.setEnabled(true);
        host.moveTo(-100.5, 64, 8.5);
        // The tick after M records the loaded chunks near the player (tile -1, 0 among them) and
        // opens the map.
        tap("key.keyboard.m");
        assertInstanceOf(BridgeScreen.class, host.screen());
        assertTrue(host.renderScreen().contains("Overworld"));

        WorldMapUi map = WorldMapUi.centredOn(null, -10.5, 8.5, "minecraft:overworld");
        map.init(480, 320);
        List<int[]> tiles = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        map.render((Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[]{Canvas.class},
                (p, m, a) -> switch (m.getName()) {
                    case "width" -> 480;
                    case "height" -> 320;
                    case "mapTexture" -> tiles.add(new int[]{(int) a[1], (int) a[2], (int) a[3], (int) a[4]});
                    case "text" -> texts.add((String) a[0]);
                    default -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : null;
                }), 240, 160, 0);
        // At 1 px per block the tile's blocks -256..0 x 0..256 put the point at the screen centre.
        assertTrue(tiles.stream().anyMatch(t -> Arrays.equals(t, new int[]{-5, 152, 251, 408})),
                () -> tiles.stream().map(Arrays::toString).toList().toString());
        assertTrue(texts.contains("X -11  Z 8  Y 63"), texts::toString);

        host.stop();
        try (Stream<Path> files = Files.walk(dir.resolve("config/enzonicclient/worldmap"))) {
            assertTrue(files.anyMatch(f -> f.endsWith("r.-1.0.ezmap")));
        }
    }
}
