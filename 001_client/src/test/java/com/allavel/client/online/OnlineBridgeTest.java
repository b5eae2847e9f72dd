/*
 * Runs the client against a LauncherBridge on the loopback, with one host, launcher and integrated
 * server shared by all tests through static fields. Setup reads the token from the environment and
 * gives the launcher one friend and the backup folders. It starts the launcher on a free port and
 * passes that port as a system property before the host starts. Tests cover the handshake, hosting
 * for friends, invites, chat, the panel, shared waypoints and backup, and each one waits with
 * await(), which ticks the game until a condition holds. Tests that leave the singleplayer world
 * enter it again in finally blocks.
 */
package com.allavel.client.online;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bridge.BridgeClient;
import com.allavel.client.core.bridge.BridgeConfig;
import com.allavel.client.core.bridge.OnlineDirectory;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.ui.OnlineUi;
import com.allavel.launcher.LauncherBridge;
import net.minecraft.class_1150;
import net.minecraft.class_1156;
import net.minecraft.class_472;
import net.minecraft.class_485;
import net.minecraft.class_601;
import net.minecraft.class_795;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The client started with the launcher's port and token, in the singleplayer world "world1",
 * against the launcher stand-in on the loopback.
 */
class OnlineBridgeTest {

    /**
     * A static temp directory is shared by the whole class; saves and backups live under it.
     */
    @TempDir
    static Path dir;
    static LauncherBridge launcher;
    static GameHost host;
    static class_601 server;

    @BeforeAll
    static void start() throws Exception {
        String token = System.getenv(BridgeConfig.TOKEN_ENV);
        // Without the environment token the class fails here with a message naming the variable.
        assertNotNull(token, "the build sets " + BridgeConfig.TOKEN_ENV + " for the tests");
        launcher = new LauncherBridge(token);
        launcher.friend("u1", "Alex", "online");
        launcher.backupFolders(dir.resolve("saves"), dir.resolve("backups"));
        // Port 0 lets the launcher take any free port; the property is set before the host is
        // created and started, so the client connects to that port.
        System.setProperty(BridgeConfig.PORT_PROPERTY, String.valueOf(launcher.start(0)));
        host = new GameHost(dir);
        // The world is entered before start(), so the client begins inside world1.
        singleplayer();
        host.start();
        for (Module m : List.<Module>of(AllavelClient.modules().openWorld, AllavelClient.modules().overlay,
                AllavelClient.modules().worldBackup, AllavelClient.modules().waypoints)) m.setEnabled(true);
        // The launcher's one friend arriving shows the connection is up before any test runs.
        await(() -> Online.friends().size() == 1);
    }

    /** Enters the singleplayer world "world1" (its overworld and nether on the integrated server). */
    static void singleplayer() {
        server = new class_601("world1", "My World");
        server.field_3850 = new class_795[]{new class_795(), new class_795()};
        host.client.method_2929(host.world);
        // The camera entity and field_10310 are both set to the host's player.
        host.client.cameraEntity = host.client.field_10310 = host.player;
        host.client.server = server;
        // Without a server entry, the client is seen as being in singleplayer on the integrated
        // server.
        host.client.serverInfo = null;
    }

    @AfterAll
    static void stop() throws Exception {
        // The host stops before the launcher closes, and the port property is cleared so it does
        // not carry over to other test classes in this JVM.
        host.stop();
        System.clearProperty(BridgeConfig.PORT_PROPERTY);
        launcher.close();
    }

    /** Runs game ticks until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; a tick runs before each check, and the timeout is only asserted
        // after a failed check, so a condition met on the last tick still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            host.tick(1);
            if (condition.getAsBoolean()) return;
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // The 10 ms pause gives the launcher's side time to answer between ticks.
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
    void openToFriendsPublishesLanAndInvitesGoToTheHostedAddress() throws Exception {
        // Mode 1 with cheats on: the integrated server gets the game mode for 1 and lanCheats set
        // to true.
        Online.openToFriends(1, true);
        await(() -> Online.hostingAddress() != null);
        assertEquals(class_1156.class_1157.method_3764(1), server.lanGameMode);
        assertTrue(server.lanCheats);
        // The hosted address is on the loopback and matches what the launcher recorded.
        assertTrue(Online.hostingAddress().startsWith("127.0.0.1:"), Online.hostingAddress());
        assertEquals(Online.hostingAddress(), launcher.hostingAddress());

        Online.invite("u1");
        await(() -> Online.invited(Online.friends().get(0)));

        // The client stops hosting at once, while the launcher clears its address only after the
        // request reaches it.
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
        // Dismiss removes the invite locally at once; the launcher sees "dismiss_invite" later.
        Online.dismiss("i2");
        assertEquals(List.of("i1"), Online.invites().stream().map(i -> i.id).toList());
        await(() -> launcher.requests.contains("dismiss_invite"));
        // The current world is kept so the test can check it was quit, and the finally block can
        // clear the flag.
        class_1150 left = host.client.field_3803;
        try {
            Online.join("i1");
            // Joining ends on a screen whose server entry holds the invite's address.
            await(() -> host.screen() instanceof class_472);
            // Left the world as the pause menu does, then connecting to the invite's address.
            assertTrue(left.quit);
            assertNull(host.client.server);
            assertEquals("127.0.0.1:25580", ((class_472) host.screen()).server.field_1687);
        } finally {
            // Closes the screen, clears the quit flag and enters world1 again, since the tests
            // that follow expect it.
            host.openScreen(null);
            left.quit = false;
            singleplayer();
        }
    }

    @Test
    void aChatMessageReachesTheLauncherAndTheAnswerShows() throws Exception {
        Online.openChat("u1");
        Online.sendMessage("u1", "hi there");
        // Sending ends once the launcher has the message.
        await(() -> !Online.sending());
        assertEquals("hi there", launcher.messages("u1").get(0).get("text").getAsString());
        launcher.say("u1", "hello back");
        // The list holds the own message first (mine) and the launcher's answer second.
        await(() -> Online.messages("u1").size() == 2);
        OnlineDirectory.Message answer = Online.messages("u1").get(1);
        assertFalse(answer.mine);
        assertEquals("hello back", answer.text);
        assertTrue(Online.messages("u1").get(0).mine);
        Online.closeChat();
    }

    /** Renders a frame with the pointer at x, y; returns each text drawn with where it was drawn. */
    static Map<String, int[]> render(OnlineUi panel, int x, int y) {
        // Keyed by text, so a string drawn twice keeps only its last position.
        Map<String, int[]> texts = new HashMap<>();
        panel.render((Canvas) Proxy.newProxyInstance(OnlineBridgeTest.class.getClassLoader(), new Class<?>[]{Canvas.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("text")) texts.put((String) a[0], new int[]{(int) a[1], (int) a[2]});
                    // Default methods run as written, methods returning int give 0, and every
                    // other call gives null.
                    return m.isDefault() ? InvocationHandler.invokeDefault(proxy, m, a)
                            : m.getReturnType() == int.class ? 0 : null;
                }), x, y, 0);
        return texts;
    }

    @Test
    void thePanelListsTheLaunchersFriendsAndSendsWhatIsTypedInTheirChat() throws Exception {
        OnlineUi panel = new OnlineUi(null);
        // The panel is built with no parent and laid out for 480 by 320.
        panel.init(480, 320);
        Map<String, int[]> texts = render(panel, 0, 0);
        assertTrue(texts.containsKey("Alex"), texts.keySet()::toString);
        int[] chat = texts.get("Chat");
        // A frame with the pointer on the "Chat" label comes before the click at that point.
        render(panel, chat[0] + 1, chat[1] + 1);
        panel.mouseClicked(chat[0] + 1, chat[1] + 1, 0);
        assertEquals("u1", Online.chatFriend());
        // Ctrl+Backspace takes back the last word only, also after leading spaces.
        "  typed here x".codePoints().forEach(panel::charTyped);
        panel.keyPressed(new KeyInput("key.keyboard.backspace", false, true));
        panel.keyPressed(new KeyInput("key.keyboard.enter", false, false));
        await(() -> launcher.messages("u1").stream().anyMatch(m -> m.get("text").getAsString().equals("typed here")));
        // Escape closes the chat, which clears the chat friend.
        panel.keyPressed(new KeyInput("key.keyboard.escape", false, false));
        assertNull(Online.chatFriend());
    }

    @Test
    void aWaypointSharedForTheServerLandsInTheWaypointManager() throws Exception {
        // The client is moved to a multiplayer entry at GameHost.SERVER, so waypoints shared for
        // that server apply.
        host.client.server = null;
        host.client.serverInfo = new class_485("Server", GameHost.SERVER, false);
        try {
            launcher.waypoint("Alex", GameHost.SERVER, "Base", 100, 64, -20, "minecraft:overworld");
            launcher.waypoint("Alex", "other.example.net", "Elsewhere", 1, 2, 3, "minecraft:overworld");
            // Integer.MIN_VALUE as x puts this waypoint outside the world.
            launcher.waypoint("Alex", GameHost.SERVER, "Outside", Integer.MIN_VALUE, 64, 0, "minecraft:overworld");
            // Only Base is taken and acknowledged; the other server's and the out-of-world one stay.
            await(() -> launcher.pendingWaypoints() == 2);
            assertEquals(List.of("Base"), WaypointManager.all().stream().map(w -> w.name).toList());
            assertEquals("Alex", WaypointManager.all().get(0).sharedBy);
        } finally {
            singleplayer();
            // After entering world1 again, the friend list is awaited once more before the next
            // test.
            await(() -> Online.friends().size() == 1);
        }
    }

    @Test
    void backupSavesEveryDimensionAndReleasesSavingOnceTheLauncherCopiedTheWorld() throws Exception {
        // Two world files: the zip must hold exactly these two entries, with paths relative to the
        // world folder.
        Files.createDirectories(dir.resolve("saves/world1/region"));
        Files.writeString(dir.resolve("saves/world1/level.dat"), "level");
        Files.writeString(dir.resolve("saves/world1/region/r.0.0.mca"), "chunks");
        Online.backupNow();
        await(() -> !Online.backupRunning());
        assertTrue(Online.backupOk(), Online.backupResult());
        // The server and each dimension are saved exactly once, and each dimension's saving flag
        // is off again afterwards.
        assertEquals(1, server.method_3004().saves);
        for (class_795 w : server.field_3850) {
            assertEquals(1, w.saves);
            assertFalse(w.field_2822, "saving released");
        }
        // Progress reaches 1 when the backup ends.
        assertEquals(1f, Online.backupProgress());
        List<Path> zips = new ArrayList<>();
        try (var s = Files.list(dir.resolve("backups"))) { s.forEach(zips::add); }
        // Exactly one zip is written to the backups folder, and the result text names it.
        assertEquals(1, zips.size());
        assertTrue(Online.backupResult().contains(zips.get(0).getFileName().toString()));
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            assertNotNull(zip.getEntry("region/r.0.0.mca"));
            assertEquals(2, zip.size());
        }
    }
}
