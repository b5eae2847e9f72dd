/*
 * Tests chat features through the same hook calls the game makes. Each test first starts the host
 * and joins a world. receive() copies the chat HUD's add path: the raw text goes through
 * Hooks.chatMessage, the line it returns is put at the front of the HUD's message list, and then
 * the HUD's own method_4934 runs. tap() sends a press followed by a release. The search tests must
 * open the chat screen and then call Hooks.chatScreenOpened before any key. shownRow() renders
 * into a proxy canvas that is only 80 px high, so just one result row fits.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.host.GameHost;
import com.allavel.client.host.HostChatScreen;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.CanvasImpl;
import com.allavel.client.ui.ChatSearch;
import net.minecraft.class_1982;
import net.minecraft.class_1989;
import net.minecraft.class_326;
import net.minecraft.class_357;
import net.minecraft.class_359;
import net.minecraft.class_370;
import net.minecraft.class_388;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Chat lines as the chat HUD hook hands them over: coordinate links, stacking and the history search. */
class ChatFeaturesTest {

    @TempDir
    Path dir;
    GameHost host;

    @BeforeEach
    void start() {
        host = new GameHost(dir);
        // Joining, and not just starting, gives chat a world and a player position to work with.
        host.startThenJoin();
    }

    /** A line arriving in the chat HUD: its add method's head hook, then the add itself. */
    class_1982 receive(String text) {
        // Hooks.chatMessage may rewrite the line, for example to add links or stacking. The
        // rewritten line is what gets stored and returned.
        class_1982 shown = (class_1982) Hooks.chatMessage(new class_1989(text));
        class_357 hud = host.client.field_3820.method_983();
        // Index 0 puts the newest line at the front of the list.
        hud.field_1059.add(0, new class_326(shown));
        hud.method_4934();
        return shown;
    }

    /** A key press as the key binding hook reports it (no screen open). */
    void tap(String name) {
        Hooks.onKey(name, true);
        Hooks.onKey(name, false);
    }

    @Test
    void coordinatesInChatBecomeAWaypointLinkAndTheShareKeyFillsTheChat() {
        AllavelClient.modules().chatCoords.setEnabled(true);
        class_1982 line = receive("meet me at x: 100 z: -200 ok");
        // Detected coordinates get a link suffix appended; the original text is kept as it was.
        assertEquals("meet me at x: 100 z: -200 ok [+ waypoint]", line.method_7471());
        // Clicking the link in the chat screen offers its click value to the clipboard hook.
        String value = line.method_7466().get(1).method_7470().method_7515().method_7462();
        // The "~" stands in the y slot because the text gives only x and z.
        assertEquals("allavel:waypoint:100,~,-200", value);
        // The hook reports it handled the value, and the waypoint it adds is read back below.
        assertTrue(Hooks.clipboard(value));
        Waypoint w = WaypointManager.all().get(0);
        // No y in the text: the player's.
        assertEquals(List.of(100, 64, -200, "minecraft:overworld"), List.of(w.x, w.y, w.z, w.dimension));
        // The toast adds that the Waypoints module is off.
        assertTrue(host.renderHud().contains("Waypoint Chat 100, -200 added (Waypoints is off)"));

        ((KeySetting) AllavelClient.modules().chatCoords.state().setting("shareCoordsKey")).set("key.keyboard.k");
        host.tick(1);
        tap("key.keyboard.k");
        host.tick(1);
        // The chat input is filled with the player's position at 8, 64, 8.
        assertEquals("x: 8, y: 64, z: 8", ((class_359) host.screen()).field_1066.method_924());
    }

    @Test
    void repeatedLineStacksUnderATimestampAndTheHistoryOutlivesDisconnect() {
        // With the chat module off, the hook returns the limit it was given and drops the history
        // on disconnect.
        assertEquals(100, Hooks.chatLimit(100));
        assertFalse(Hooks.keepChatOnDisconnect());
        AllavelClient.modules().chat.setEnabled(true);
        receive("hi");
        receive("hi");
        List<class_326> lines = host.client.field_3820.method_983().field_1059;
        // The second "hi" merges into the first entry instead of adding a new one.
        assertEquals(1, lines.size());
        String shown = lines.get(0).method_6615().method_7471();
        // The stacked line gets an [HH:MM] prefix and an (x2) count.
        assertTrue(shown.matches("\\[\\d\\d:\\d\\d] hi \\(x2\\)"), shown);
        // With the module on, the limit becomes 500 whatever value is passed in.
        assertEquals(500, Hooks.chatLimit(100));
        assertTrue(Hooks.keepChatOnDisconnect());
    }

    @Test
    void ctrlFListsMatchingHistoryAndAClickCopiesTheLine() {
        AllavelClient.modules().chat.setEnabled(true);
        for (String s : List.of("diamond at spawn", "hello", "bye")) receive(s);
        HostChatScreen screen = new HostChatScreen("");
        host.openScreen(screen);
        Hooks.chatScreenOpened();
        // true marks Ctrl as held, so this is Ctrl+F, which opens the search.
        assertTrue(Hooks.chatScreenKey("key.keyboard.f", true));
        // The query is upper-case while the line is lower-case, so the match ignores case.
        screen.field_1066.method_922("DIAMOND");
        class_370.clearDrawn();
        // The mouse at -1, -1 lies outside every row, so nothing is hovered.
        Hooks.chatScreenRender(new CanvasImpl(), -1, -1);
        assertTrue(class_370.DRAWN.containsAll(List.of("1 results", "diamond at spawn")), class_370.DRAWN::toString);
        assertFalse(class_370.DRAWN.contains("hello"));
        // Enter is swallowed; the one row sits just above the input line of the 240 px high screen.
        assertTrue(Hooks.chatScreenKey("key.keyboard.enter", false));
        assertTrue(Hooks.chatScreenClick(10, 200, 0));
        // The click on the row copies that row's text.
        assertEquals("diamond at spawn", class_388.method_1038());
        assertTrue(host.renderHud().contains("Copied to clipboard"));
        assertTrue(Hooks.chatScreenKey("key.keyboard.escape", false));
        // Escape is swallowed and closes the search.
        assertFalse(ChatSearch.active());
    }

    @Test
    void theWheelScrollsOpenSearchResultsOnly() {
        AllavelClient.modules().chat.setEnabled(true);
        for (int i = 1; i <= 3; i++) receive("diamond " + i);
        HostChatScreen screen = new HostChatScreen("");
        host.openScreen(screen);
        Hooks.chatScreenOpened();
        // Closed search: the wheel stays with the chat.
        assertFalse(ChatSearch.scrolled(120));
        assertTrue(Hooks.chatScreenKey("key.keyboard.f", true));
        screen.field_1066.method_922("diamond");
        String first = shownRow();
        // An open search takes the wheel, and one notch brings a different result into the single
        // visible row.
        assertTrue(ChatSearch.scrolled(120));
        String second = shownRow();
        assertNotEquals(first, second);
        // Scrolling back by the same amount brings the first row back.
        assertTrue(ChatSearch.scrolled(-120));
        assertEquals(first, shownRow());
    }

    /** The one result row an 80 px tall chat screen has room for. */
    static String shownRow() {
        List<String> texts = new ArrayList<>();
        // The proxy answers width 400 and height 80, collects every text call, runs default
        // methods, and returns null for the rest.
        Hooks.chatScreenRender((Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[]{Canvas.class},
                (p, m, a) -> switch (m.getName()) {
                    case "width" -> 400;
                    case "height" -> 80;
                    case "text" -> texts.add((String) a[0]);
                    default -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : null;
                }), -1, -1);
        // Only rows that start with "diamond" are kept, joined with "|"; the result is null if no
        // such row was drawn.
        return texts.stream().filter(t -> t.startsWith("diamond")).reduce((x, y) -> x + "|" + y).orElse(null);
    }
}
