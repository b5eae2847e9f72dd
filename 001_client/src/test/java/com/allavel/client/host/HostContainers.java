package com.allavel.client.host;

import com.allavel.client.mixin.ChestScreenAccessor;
import com.allavel.client.mixin.DisconnectedScreenAccessor;
import com.allavel.client.mixin.HandledScreenAccessor;
import com.allavel.client.mixin.ScreenButtonsAccessor;
import com.allavel.client.mixin.SlotAccessor;

import java.util.List;
import java.util.Set;

import net.minecraft.class_1002;
import net.minecraft.class_1026;
import net.minecraft.class_1071;
import net.minecraft.class_1982;
import net.minecraft.class_1990;
import net.minecraft.class_356;
import net.minecraft.class_388;
import net.minecraft.class_413;
import net.minecraft.class_475;
import net.minecraft.class_477;
import net.minecraft.class_849;
import net.minecraft.class_987;
import net.minecraft.class_988;

/**
 * Container and disconnect screens as the client's accessor mixins would leave them, and the
 * server's side of slot clicks. {@link #chest} opens a 27-slot chest over the player's 36 slots,
 * as the game does when a server opens one: its menu becomes the player's open menu, and the
 * player slots hold the player's stacks (main inventory, then hotbar). {@link Clicks} applies each
 * plain click the client sends to that menu: a left click picks up, puts down, merges or swaps, a
 * right click picks up half or puts one down.
 */
public final class HostContainers {
    private HostContainers() {
    }

    /** Opens a chest holding {@code contents} (slot 0 on) on the host's client. */
    public static Chest chest(GameHost host, class_1071... contents) {
        class_1002 menu = new class_1002();
        menu.field_4088 = 1;
        class_849 inventory = () -> new class_1990("container.chest");
        for (int i = 0; i < 27; i++) {
            menu.field_4087.add(new Slot(inventory, i, 8 + i % 9 * 18, 18 + i / 9 * 18,
                    i < contents.length ? contents[i] : null));
        }
        class_987 own = host.player.field_3999;
        for (int i = 0; i < 36; i++) {
            int index = i < 27 ? i + 9 : i - 27;
            menu.field_4087.add(new Slot(own, index, 8 + i % 9 * 18, i < 27 ? 85 + i / 9 * 18 : 143, own.main[index]));
        }
        host.player.field_3972 = menu;
        host.client.field_3800 = new Clicks();
        Chest chest = new Chest(menu, inventory);
        host.openScreen(chest);
        return chest;
    }

    public static final class Chest extends class_413
            implements HandledScreenAccessor, ChestScreenAccessor, ScreenButtonsAccessor {
        public Chest(class_1002 menu, class_849 inventory) {
            super(menu, inventory);
            field_1348 = 168;
        }

        public int allavel$x() { return field_1350; }
        public int allavel$y() { return field_1351; }
        public int allavel$backgroundWidth() { return field_1347; }
        public int allavel$backgroundHeight() { return field_1348; }
        public void allavel$setCursorDragging(boolean value) { field_5725 = value; }
        public Set<class_1026> allavel$cursorDragSlots() { return field_5724; }
        public void allavel$setCancelNextRelease(boolean value) { field_5717 = value; }
        public class_1026 allavel$focusedSlot() { return field_5095; }
        public class_849 allavel$inventory() { return field_1373; }
        public List<class_356> allavel$buttons() { return field_1232; }
    }

    public static final class Slot extends class_1026 implements SlotAccessor {
        public Slot(class_849 inventory, int index, int x, int y, class_1071 stack) {
            super(inventory, index, x, y);
            this.stack = stack;
        }

        public int allavel$invSlot() { return field_4150; }
    }

    public static final class Disconnected extends class_475 implements DisconnectedScreenAccessor {
        public Disconnected(class_388 parent, String titleKey, class_1982 reason) {
            super(parent, titleKey, reason);
        }

        public String allavel$titleKey() { return field_1638; }
        public class_1982 allavel$reason() { return field_7761; }
    }

    /** The server's handling of the plain clicks sent (every click is still recorded). */
    public static final class Clicks extends class_477 {
        @Override
        public class_1071 method_1224(int syncId, int slot, int button, int action, class_988 player) {
            super.method_1224(syncId, slot, button, action, player);
            if (action != 0) return null;
            List<class_1026> slots = ((net.minecraft.class_518) player).field_3972.field_4087;
            class_987 inv = player.field_3999;
            class_1026 s = slots.get(slot);
            class_1071 held = inv.cursor, here = s.stack;
            if (held == null) {
                if (here != null) {
                    int take = button == 0 ? here.field_4376 : (here.field_4376 + 1) / 2;
                    inv.cursor = new class_1071(here.item, take, here.damage);
                    here.field_4376 -= take;
                    if (here.field_4376 == 0) s.stack = null;
                }
            } else if (here == null || same(here, held)) {
                if (here == null) s.stack = new class_1071(held.item, 0, held.damage);
                inv.cursor = move(held, s, button == 0 ? held.field_4376 : 1);
            } else if (button == 0) {
                s.stack = held;
                inv.cursor = here;
            }
            return null;
        }

        private static boolean same(class_1071 a, class_1071 b) {
            return a.item == b.item && a.damage == b.damage;
        }

        /** Moves up to n items of {@code from} onto the slot's stack of the same kind; returns what is left. */
        private static class_1071 move(class_1071 from, class_1026 to, int n) {
            n = Math.min(n, from.method_3432() - to.stack.field_4376);
            to.stack.field_4376 += Math.max(0, n);
            from.field_4376 -= Math.max(0, n);
            return from.field_4376 > 0 ? from : null;
        }
    }
}
