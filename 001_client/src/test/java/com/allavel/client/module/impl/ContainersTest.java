/*
 * Exercises the chest helpers, each time on a new host that has ticked once: sorting, search
 * highlighting, and spreading with a right-drag. Chests come from HostContainers.chest filled with
 * the stacks given. slots() shows the first n chest slots as a registry path and a count so they
 * can be compared as text. The sort test clicks the module's SORT button point and then waits some
 * ticks before it checks the order and the log. The drag test goes through tweakPress, then
 * tweakDrag, then tweakRelease, using slot centres from the platform's tweak view.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.host.GameHost;
import com.allavel.client.host.HostContainers;
import com.allavel.client.platform.CanvasImpl;
import com.allavel.client.ui.AllavelBadge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1026;
import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1734;
import net.minecraft.class_370;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** On an open chest: the sort button, the search box, a right-drag. */
class ContainersTest {
    @TempDir
    Path dir;
    GameHost host;

    @BeforeEach
    void start() {
        host = new GameHost(dir).start();
        host.tick(1);
    }

    static class_1071 stack(class_1069 item, int count) {
        // A stack with damage 0, which is all that is needed for counting and sorting.
        return new class_1071(item, count, 0);
    }

    /** "path xcount" of the first n slots, "-" for empty ones. */
    static List<String> slots(HostContainers.Chest chest, int n) {
        List<String> out = new ArrayList<>();
        // Only the chest's own first n slots are read, not the player's inventory slots that
        // follow them.
        for (class_1026 s : chest.field_1349.field_4087.subList(0, n)) {
            out.add(s.stack == null ? "-" : class_1069.field_6973.method_10555(s.stack.item).method_5890() + " x" + s.stack.field_4376);
        }
        return out;
    }

    @Test
    void sortButtonRegroupsTheChestByCategory() {
        HostContainers.Chest chest = HostContainers.chest(host, stack(class_1734.field_7089, 4),
                stack(class_1734.field_7126, 10), stack(class_1734.field_7062, 3), stack(class_1734.field_7126, 20),
                stack(class_1734.field_7042, 1));
        // The click uses the position the module itself reports, so the test follows any change to
        // the layout.
        int[] sort = AllavelClient.modules().containers.buttonPoint(chest, ContainerButtonsModule.Action.SORT);
        assertTrue(AllavelBadge.click(chest, sort[0], sort[1], 0));
        // The sort runs over ticks, so the result is read only after 20 ticks. The log line
        // confirms it reached SORTED.
        host.tick(20);
        // Food (by name), then materials, then the rest; the two arrow stacks merged.
        assertEquals(List.of("chicken x3", "golden_apple x1", "arrow x30", "ender_pearl x4", "-"), slots(chest, 5));
        // The cursor must be empty after sorting, so no stack is left held.
        assertNull(host.player.field_3999.cursor);
        assertTrue(GameHost.log().stream().anyMatch(l -> l.contains("sort finished: end=SORTED")), GameHost.log().toString());
    }

    @Test
    void searchBoxOutlinesAndCountsMatches() {
        AllavelClient.modules().containerSearch.setEnabled(true);
        HostContainers.Chest chest = HostContainers.chest(host, stack(class_1734.field_7126, 10),
                stack(class_1734.field_7062, 3), stack(class_1734.field_7126, 20));
        assertTrue(Hooks.screenKey("key.keyboard.f", true), "Ctrl+F focuses the box");
        // Each typed character has to be taken by the focused box.
        for (char c : "arrow".toCharArray()) assertTrue(Hooks.screenChar(c));
        class_370.clearDrawn();
        AllavelBadge.render(chest, new CanvasImpl(), 0, 0);
        // Two chest stacks and the arrows in the hotbar.
        assertEquals(List.of("3", "arrow"), class_370.DRAWN.subList(class_370.DRAWN.size() - 2, class_370.DRAWN.size()));
    }

    @Test
    void rightDragPlacesOneInEachVisitedSlot() {
        // An empty chest, so each visited slot starts out empty.
        HostContainers.Chest chest = HostContainers.chest(host);
        host.player.field_3999.cursor = stack(class_1734.field_7126, 5);
        var view = AllavelClient.platform().tweakView(chest);
        int[] p = view.slotCenter(0);
        // Button 1 on the press, the drags and the release makes this a right-drag.
        Hooks.tweakPress(chest, p[0], p[1], 1);
        for (int i = 1; i < 4; i++) {
            p = view.slotCenter(i);
            Hooks.tweakDrag(chest, p[0], p[1], 1);
        }
        Hooks.tweakRelease(1);
        // Four visited slots get one arrow each out of the five on the cursor.
        assertEquals(List.of("arrow x1", "arrow x1", "arrow x1", "arrow x1", "-"), slots(chest, 5));
        // 5 − 4 leaves one arrow on the cursor.
        assertEquals(1, host.player.field_3999.cursor.field_4376);
    }
}
