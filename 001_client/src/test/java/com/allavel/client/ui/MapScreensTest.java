package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.waypoint.WaypointStore;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.feature.WorldMapData;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.platform.MapTextures;
import com.allavel.client.platform.Platform;
import com.allavel.client.platform.UiRoot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The waypoint manager and the world map, opened the way their modules open them. */
class MapScreensTest {

    @TempDir
    static Path config;

    /** Port answers by method name; the player stands in a singleplayer overworld. */
    static final Map<String, Object> GAME = new HashMap<>();
    static Object screen;
    static Platform platform;

    @BeforeAll
    static void start() {
        LoaderEnv.install(new LoaderEnv() {
            public String name() { return "test"; }
            public Path configDir() { return config; }
            public String modVersion(String id) { return "1"; }
            public boolean isModLoaded(String id) { return false; }
        });
        GAME.putAll(Map.of("inWorld", true, "hasPlayer", true, "dimension", "minecraft:overworld",
                "playerX", 300.5, "playerY", 64.0, "playerZ", -40.5));
        MapTextures textures = new MapTextures() {
            public Object create(int size) { return new int[size * size]; }
            public void upload(Object handle, int[] argb) { System.arraycopy(argb, 0, (int[]) handle, 0, argb.length); }
            public void release(Object handle) { }
        };
        InvocationHandler h = (proxy, m, a) -> {
            switch (m.getName()) {
                case "game": return proxy;
                case "wrap": return a[0];
                case "setScreen": screen = a[0]; return null;
                case "currentScreen": return screen;
                case "translate": return a[0];
                case "textWidth": return ((String) a[0]).length() * 6;
                case "mapTextures": return textures;
                case "sampleChunk":
                    // Every loaded chunk is grass at height 64.
                    Arrays.fill((int[]) a[2], 0xFF5B8731);
                    Arrays.fill((int[]) a[3], 64);
                    return true;
                default:
                    if (GAME.containsKey(m.getName())) return GAME.get(m.getName());
                    if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, a);
                    return zero(m.getReturnType());
            }
        };
        platform = (Platform) Proxy.newProxyInstance(MapScreensTest.class.getClassLoader(),
                new Class<?>[]{Platform.class, Game.class}, h);
        AllavelClient.init(platform, (level, message, args) -> { });
    }

    /** Lets the map's disk thread finish before the folder is removed. */
    @AfterAll
    static void stop() {
        WorldMapData.shutdown();
    }

    static Object zero(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        if (t == double.class) return 0.0;
        return null;
    }

    /** A canvas that keeps the map tiles and the texts drawn on it. */
    static Canvas canvas(List<int[]> tiles, List<String> texts) {
        return (Canvas) Proxy.newProxyInstance(MapScreensTest.class.getClassLoader(), new Class<?>[]{Canvas.class},
                (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "width": return 480;
                        case "height": return 320;
                        case "mapTexture": tiles.add(new int[]{(int) a[1], (int) a[2], (int) a[3], (int) a[4]}); return null;
                        case "text": texts.add((String) a[0]); return null;
                        case "batch": ((Runnable) a[0]).run(); return null;
                        default: return zero(m.getReturnType());
                    }
                });
    }

    /** A press where the widget was drawn: the frame is rendered with the pointer there first. */
    static void click(UiRoot ui, int x, int y) {
        ui.render(canvas(new ArrayList<>(), new ArrayList<>()), x, y, 0);
        ui.mouseClicked(x, y, 0);
    }

    /** Waypoint names as the world's waypoint file holds them. */
    static List<String> saved() throws Exception {
        WaypointStore file = new WaypointStore(WaypointManager.dir(), "sp/waypoints");
        file.load();
        return file.all().stream().map(w -> w.name).toList();
    }

    @Test
    void renameAndDeleteInTheManagerLandInTheWaypointFile() throws Exception {
        GAME.put("worldKey", "sp/waypoints");
        Game game = AllavelClient.game();
        AllavelClient.modules().waypoints.tick(game);
        assertTrue(WaypointManager.add(WaypointManager.atPlayer(game, "Mine")));
        assertTrue(WaypointManager.add(WaypointManager.atPlayer(game, "Cave")));

        AllavelClient.modules().waypoints.action(null);
        WaypointsUi ui = assertInstanceOf(WaypointsUi.class, screen);
        ui.init(480, 320);
        // Panel 440x280 at (20, 20); rows of 24 px from y 62; rename gear at x 422, delete at x 438.
        click(ui, 427, 74);
        ui.keyPressed(new KeyInput("key.keyboard.a", false, true));
        "Home".codePoints().forEach(ui::charTyped);
        ui.keyPressed(new KeyInput("key.keyboard.enter", false, false));
        assertEquals(List.of("Home", "Cave"), saved());
        // The first click on delete only asks; the second, in place, deletes.
        click(ui, 443, 98);
        assertEquals(List.of("Home", "Cave"), saved());
        click(ui, 443, 98);
        assertEquals(List.of("Home"), saved());
        ui.keyPressed(new KeyInput(KeyInput.ESCAPE, false, false));
        assertNull(screen);
    }

    @Test
    void mapCentredOnAPointShowsTheTileHoldingIt() {
        GAME.put("worldKey", "sp/map");
        AllavelClient.modules().worldMap.setEnabled(true);
        // One tick records the chunks around the player into tile (1, -1).
        AllavelClient.modules().worldMap.tick(AllavelClient.game());
        AllavelClient.modules().worldMap.action(null);
        assertInstanceOf(WorldMapUi.class, screen);

        WorldMapUi map = WorldMapUi.centredOn(null, 300.5, -40.5, "minecraft:overworld");
        map.init(480, 320);
        List<int[]> tiles = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        map.render(canvas(tiles, texts), 240, 160, 0);
        // At 1 px per block the tile's blocks 256..512 x -256..0 put the point at the screen centre.
        assertTrue(tiles.stream().anyMatch(t -> Arrays.equals(t, new int[]{196, -55, 452, 201})),
                () -> tiles.stream().map(Arrays::toString).toList().toString());
        assertTrue(texts.contains("X 300  Z -41  Y 64"), texts::toString);
    }
}
