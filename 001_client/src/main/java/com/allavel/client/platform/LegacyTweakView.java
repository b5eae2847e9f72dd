/*
 * Implements TweakView over a class_409 screen and hands item snapshots, quick moves and the open
 * check to a LegacyContainerView built on the same screen. The screen counts as player-only when
 * it is a class_422, and that flag becomes the container view's inventory mode. Slot queries read
 * class_1026 entries from the handler's field_4087 list by index. Positions are slot coordinates
 * offset by the accessor's x and y, and click sends mode 0 through field_3800.method_1224.
 */
package com.allavel.client.platform;

import com.allavel.client.core.container.ItemSnap;
import com.allavel.client.mixin.HandledScreenAccessor;
import com.allavel.client.mixin.SlotAccessor;

import net.minecraft.class_1002;
import net.minecraft.class_1026;
import net.minecraft.class_1071;
import net.minecraft.class_1600;
import net.minecraft.class_409;
import net.minecraft.class_422;
import net.minecraft.class_988;

/**
 * Legacy TweakView: a HandledScreen's slots, accessed through the mixin accessors.
 */
final class LegacyTweakView implements TweakView {
	private final class_409 screen;
	private final HandledScreenAccessor pos;
	private final class_1002 handler;
	private final LegacyContainerView items;
	private final boolean playerOnly;

	LegacyTweakView(class_409 screen) {
		this.screen = screen;
		this.pos = (HandledScreenAccessor) screen;
		this.handler = screen.field_1349;
		this.playerOnly = (Object) screen instanceof class_422;
		this.items = new LegacyContainerView(screen, playerOnly);
	}

	private static class_1600 mc() { return class_1600.method_2965(); }

	/**
	 * No bounds check: callers must pass indices below size().
	 */
	private class_1026 slot(int i) { return (class_1026) handler.field_4087.get(i); }

	/** The stack in slot {@code from}, or the cursor stack when {@code from} is -1. */
	private class_1071 stack(int from) {
		if (from != -1) return slot(from).method_3299();
		// From -1 means the cursor stack, which is null while no player exists.
		return mc().field_10310 == null ? null : mc().field_10310.field_3999.method_3150();
	}

	@Override public int size() { return handler.field_4087.size(); }

	@Override public ItemSnap item(int slot) { return items.item(slot); }

	@Override public ItemSnap cursor() { return items.cursor(); }

	/** 2 for hotbar, 1 for main inventory, -1 for other player slots, 0 for non-player slots. */
	@Override public int kind(int i) {
		class_1026 target = slot(i);
		class_988 player = mc().field_10310;
		// Slots whose field_4151 is not the player's field_3999 are kind 0, and with no player
		// every slot is kind 0.
		if (player == null || target.field_4151 != player.field_3999) return 0;
		int invSlot = ((SlotAccessor) target).allavel$invSlot();
		// invSlot 4 gives 2, 20 gives 1 and 38 gives -1.
		return invSlot < 9 ? 2 : invSlot < 36 ? 1 : -1;
	}

	@Override public boolean playerOnly() { return playerOnly; }

	@Override public int y(int slot) { return slot(slot).field_4154; }

	@Override public boolean output(int i) {
		class_1026 target = slot(i);
		// A slot counts as output when it holds a stack that its own method_3294 rejects.
		return target.method_3301() && !target.method_3294(target.method_3299());
	}

	@Override public boolean mayPickup(int i) {
		class_988 player = mc().field_10310;
		return player != null && slot(i).method_4597(player);
	}

	@Override public boolean accepts(int i, int from) {
		class_1071 held = stack(from);
		// A missing held stack, or one with a count of zero or less, is never accepted.
		return held != null && held.field_4376 > 0 && slot(i).method_3294(held);
	}

	@Override public int limit(int i, int from) {
		class_1071 held = stack(from);
		// With no held stack the result is method_3291; otherwise it is the smaller limit:
		// method_11264 giving 64 and method_3432 giving 16 yields 16.
		return held == null ? slot(i).method_3291() : Math.min(slot(i).method_11264(held), held.method_3432());
	}

	@Override public boolean bundle(int from) { return false; } // no bundles

	@Override public void click(int slot, int button) {
		if (mc().field_3800 != null && mc().field_10310 != null)
			mc().field_3800.method_1224(handler.field_4088, slot, button, 0, mc().field_10310); // PICKUP
	}

	@Override public void quickMove(int slot) { items.quickMove(slot); }

	@Override public void stopVanillaRightDrag() {
		// Clears the drag flag and the collected drag slots, then cancels the next release.
		pos.allavel$setCursorDragging(false);
		pos.allavel$cursorDragSlots().clear();
		pos.allavel$setCancelNextRelease(true);
	}

	@Override public int slotAt(double x, double y) {
		// The hit box spans x - 1 to x + 16 on each axis: a slot at x 8 matches px 7 through 24,
		// and the first matching slot wins.
		int px = (int) Math.floor(x) - pos.allavel$x(), py = (int) Math.floor(y) - pos.allavel$y();
		for (int i = 0; i < handler.field_4087.size(); i++) {
			class_1026 target = slot(i);
			if (px >= target.field_4153 - 1 && px < target.field_4153 + 17
					&& py >= target.field_4154 - 1 && py < target.field_4154 + 17) return i;
		}
		return -1;
	}

	@Override public int[] slotCenter(int slot) {
		class_1026 target = slot(slot);
		// A slot at x 8 on a screen whose left edge is 100 gives a centre x of 116.
		return new int[] { pos.allavel$x() + target.field_4153 + 8, pos.allavel$y() + target.field_4154 + 8 };
	}

	@Override public boolean stillOpen() { return items.stillOpen(); }

	@Override public boolean covered() { return false; } // no recipe book here

	@Override public ItemView view(int slot) { return PlatformImpl.view(slot(slot).method_3299()); }
}
