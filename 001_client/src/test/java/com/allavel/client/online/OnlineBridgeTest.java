package com.allavel.client.online;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bridge.BridgeClient;
import com.allavel.client.core.bridge.BridgeConfig;
import com.allavel.client.core.bridge.OnlineDirectory;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.platform.LocalWorld;
import com.allavel.client.platform.Platform;
import com.allavel.client.ui.OnlineUi;
import com.allavel.launcher.LauncherBridge;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** The online jobs through Online and the bridge client, against the launcher stand-in. */
class OnlineBridgeTest {

    @TempDir
    static Path dir;
    /** Port answers by method name: a singleplayer world "world1" to start with. */
    static final Map<String, Object> GAME = new HashMap<>();
    static final World WORLD = new World();
    static LauncherBridge launcher;
    static Game game;

    /** The held world as Online drives it. */
    static final class World implements LocalWorld {
        volatile int mode = -1, port;
        volatile boolean cheats, holding, saved;
        volatile String joined;
        public String folder() { return (String) GAME.get("folder"); }
        public String levelName() { return "My World"; }
        public boolean published() { return port > 0; }
        public boolean canUnpublish() { return false; }
        public int publishedPort() { return port; }
        public boolean lanGameMode() { return true; }
        public int publish(int gameMode, boolean allowCheats) { mode = gameMode; cheats = allowCheats; return port = 25570; }
        public boolean unpublish() { return false; }
        public void saveAndHold() { saved = holding = true; }
        public void releaseSaving() { holding = false; }
        public void leaveAndConnect(String host, String name) { joined = host; }
    }

    @BeforeAll
    static void start() throws Exception {
        String token = System.getenv(BridgeConfig.TOKEN_ENV);
        assertNotNull(token, "the build sets " + BridgeConfig.TOKEN_ENV + " for the tests");
        launcher = new LauncherBridge(token);
        launcher.friend("u1", "Alex", "online");
        launcher.backupFolders(dir.resolve("saves"), dir.resolve("backups"));
        System.setProperty(BridgeConfig.PORT_PROPERTY, String.valueOf(launcher.start(0)));
        LoaderEnv.install(new LoaderEnv() {
            public String name() { return "test"; }
            public Path configDir() { return dir.resolve("config"); }
            public String modVersion(String id) { return "1"; }
            public boolean isModLoaded(String id) { return false; }
        });
        GAME.putAll(Map.of("inWorld", true, "singleplayer", true, "worldKey", "sp/world1", "folder", "world1",
                "dimension", "minecraft:overworld"));
        InvocationHandler h = (proxy, m, a) -> switch (m.getName()) {
            case "game" -> proxy;
            case "localWorld" -> WORLD;
            case "textWidth" -> ((String) a[0]).length() * 6;
            // The key's last part, with the arguments after it, so results carrying a file name can be read.
            case "translate" -> ((String) a[0]).substring(((String) a[0]).lastIndexOf('.') + 1)
                    + (((Object[]) a[1]).length == 0 ? "" : " " + Arrays.toString((Object[]) a[1]));
            default -> GAME.containsKey(m.getName()) ? GAME.get(m.getName())
                    : m.isDefault() ? InvocationHandler.invokeDefault(proxy, m, a) : zero(m.getReturnType());
        };
        Platform platform = (Platform) Proxy.newProxyInstance(OnlineBridgeTest.class.getClassLoader(),
                new Class<?>[]{Platform.class, Game.class}, h);
        AllavelClient.init(platform, (level, message, args) -> { });
        for (Module m : List.<Module>of(AllavelClient.modules().openWorld, AllavelClient.modules().overlay,
                AllavelClient.modules().worldBackup, AllavelClient.modules().waypoints)) m.setEnabled(true);
        game = AllavelClient.game();
        await(() -> Online.friends().size() == 1);
    }

    @AfterAll
    static void stop() throws Exception {
        Online.stop();
        System.clearProperty(BridgeConfig.PORT_PROPERTY);
        launcher.close();
    }

    static Object zero(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        return t == double.class ? (Object) 0.0 : null;
    }

    /** Ticks Online, as the game does, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Online.tick(game);
            if (condition.getAsBoolean()) return;
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void theLaunchersHandshakeMakesTheGameReadyWithItsGrants() {
        assertEquals(BridgeClient.State.READY, Online.state());
        assertNull(Online.launcherProblem("open"));
        assertTrue(Online.safetyEnabled());
        OnlineDirectory.Friend alex = Online.friends().get(0);
        assertEquals("Alex", alex.name);
        assertTrue(alex.online());
    }

    @Test
    void aGameWithAnotherTokenIsRefused() throws Exception {
        BlockingQueue<BridgeClient.State> states = new LinkedBlockingQueue<>();
        try (LauncherBridge other = new LauncherBridge(LauncherBridge.newToken())) {
            BridgeClient c = new BridgeClient(other.start(0), System.getenv(BridgeConfig.TOKEN_ENV),
                    new BridgeClient.Listener() {
                        public void state(BridgeClient.State next, String detail) { states.add(next); }
                        public void ready(JsonObject session) { }
                        public void event(String name, JsonObject message) { }
                    }, Runnable::run);
            c.start();
            BridgeClient.State s;
            do s = states.poll(10, TimeUnit.SECONDS); while (s == BridgeClient.State.CONNECTING);
            assertEquals(BridgeClient.State.REJECTED, s);
            c.stop();
        }
    }

    @Test
    void openToFriendsPublishesLanAndInvitesGoToTheHostedAddress() throws Exception {
        Online.openToFriends(1, true);
        await(() -> Online.hostingAddress() != null);
        assertEquals(1, WORLD.mode);
        assertTrue(WORLD.cheats);
        assertEquals("127.0.0.1:25570", Online.hostingAddress());
        assertEquals(Online.hostingAddress(), launcher.hostingAddress());

        Online.invite("u1");
        await(() -> Online.invited(Online.friends().get(0)));

        Online.closeToFriends();
        assertFalse(Online.hosting());
        await(() -> launcher.hostingAddress() == null);
    }

    @Test
    void anInviteFromAFriendIsJoinedOrDismissed() throws Exception {
        // One at a time, so no list fetched before the dismiss arrives after it.
        launcher.invite("i1", "Alex", "Their world", "127.0.0.1:25580");
        await(() -> Online.invites().size() == 1);
        launcher.invite("i2", "Alex", "Other world", "127.0.0.1:25581");
        await(() -> Online.invites().size() == 2);
        Online.dismiss("i2");
        Online.join("i1");
        await(() -> WORLD.joined != null);
        assertEquals("127.0.0.1:25580", WORLD.joined);
        assertEquals(List.of("i1"), Online.invites().stream().map(i -> i.id).toList());
        await(() -> launcher.requests.contains("dismiss_invite"));
    }

    @Test
    void aChatMessageReachesTheLauncherAndTheAnswerShows() throws Exception {
        Online.openChat("u1");
        Online.sendMessage("u1", "hi there");
        await(() -> !Online.sending());
        assertEquals("hi there", launcher.messages("u1").get(0).get("text").getAsString());
        launcher.say("u1", "hello back");
        await(() -> Online.messages("u1").size() == 2);
        OnlineDirectory.Message answer = Online.messages("u1").get(1);
        assertFalse(answer.mine);
        assertEquals("hello back", answer.text);
        assertTrue(Online.messages("u1").get(0).mine);
        Online.closeChat();
    }

    /** Renders a frame with the pointer at x, y; returns each text drawn with where it was drawn. */
    static Map<String, int[]> render(OnlineUi panel, int x, int y) {
        Map<String, int[]> texts = new HashMap<>();
        panel.render((Canvas) Proxy.newProxyInstance(OnlineBridgeTest.class.getClassLoader(), new Class<?>[]{Canvas.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("text")) texts.put((String) a[0], new int[]{(int) a[1], (int) a[2]});
                    return zero(m.getReturnType());
                }), x, y, 0);
        return texts;
    }

    @Test
    void thePanelListsTheLaunchersFriendsAndSendsWhatIsTypedInTheirChat() throws Exception {
        OnlineUi panel = new OnlineUi(null);
        panel.init(480, 320);
        Map<String, int[]> texts = render(panel, 0, 0);
        assertTrue(texts.containsKey("Alex"));
        int[] chat = texts.entrySet().stream().filter(e -> e.getKey().startsWith("chat"))
                .findFirst().orElseThrow().getValue();
        render(panel, chat[0] + 1, chat[1] + 1);
        panel.mouseClicked(chat[0] + 1, chat[1] + 1, 0);
        assertEquals("u1", Online.chatFriend());
        "typed here".codePoints().forEach(panel::charTyped);
        panel.keyPressed(new KeyInput("key.keyboard.enter", false, false));
        await(() -> launcher.messages("u1").stream().anyMatch(m -> m.get("text").getAsString().equals("typed here")));
        panel.keyPressed(new KeyInput("key.keyboard.escape", false, false));
        assertNull(Online.chatFriend());
    }

    @Test
    void aWaypointSharedForTheServerLandsInTheWaypointManager() throws Exception {
        GAME.putAll(Map.of("singleplayer", false, "worldKey", "mp/mc.example.net", "serverAddress", "mc.example.net"));
        GAME.remove("folder");
        try {
            WaypointManager.tick(game);
            launcher.waypoint("Alex", "mc.example.net", "Base", 100, 64, -20, "minecraft:overworld");
            launcher.waypoint("Alex", "other.example.net", "Elsewhere", 1, 2, 3, "minecraft:overworld");
            await(() -> launcher.pendingWaypoints() == 1);
            assertEquals(List.of("Base"), WaypointManager.all().stream().map(w -> w.name).toList());
            assertEquals("Alex", WaypointManager.all().get(0).sharedBy);
        } finally {
            GAME.putAll(Map.of("singleplayer", true, "worldKey", "sp/world1", "folder", "world1"));
            WaypointManager.tick(game);
            await(() -> Online.friends().size() == 1);
        }
    }

    @Test
    void backupHoldsSavingWhileTheLauncherCopiesTheWorld() throws Exception {
        Files.createDirectories(dir.resolve("saves/world1/region"));
        Files.writeString(dir.resolve("saves/world1/level.dat"), "level");
        Files.writeString(dir.resolve("saves/world1/region/r.0.0.mca"), "chunks");
        Online.backupNow();
        await(() -> !Online.backupRunning());
        assertTrue(Online.backupOk(), Online.backupResult());
        assertTrue(WORLD.saved);
        assertFalse(WORLD.holding);
        assertEquals(1f, Online.backupProgress());
        List<Path> zips = new ArrayList<>();
        try (var s = Files.list(dir.resolve("backups"))) { s.forEach(zips::add); }
        assertEquals(1, zips.size());
        assertTrue(Online.backupResult().contains(zips.get(0).getFileName().toString()));
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            assertNotNull(zip.getEntry("region/r.0.0.mca"));
            assertEquals(2, zip.size());
        }
    }
}
