/*
 * Adapts a class_409 screen to ContainerView, reading its position and size through
 * HandledScreenAccessor, slot contents from the handler's field_4087 list, and the cursor stack
 * from the player in field_10310. Each stack becomes an ItemSnap through snap, whose category
 * comes from the item's class_1041 group or, when there is none, from a fallback group offset by
 * 1000. Clicks go through field_3800.method_1224 with the handler's field_4088, and only when both
 * field_3800 and field_10310 are present. Label and widget rectangles are {x, y, width, height}
 * arrays in screen coordinates.
 */
package com.allavel.client.platform;

import com.allavel.client.core.container.ItemSnap;
import com.allavel.client.mixin.ButtonWidgetAccessor;
import com.allavel.client.mixin.ChestScreenAccessor;
import com.allavel.client.mixin.HandledScreenAccessor;
import com.allavel.client.mixin.HopperScreenAccessor;
import com.allavel.client.mixin.ScreenButtonsAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1002;
import net.minecraft.class_1026;
import net.minecraft.class_1041;
import net.minecraft.class_1065;
import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1096;
import net.minecraft.class_1479;
import net.minecraft.class_1600;
import net.minecraft.class_1664;
import net.minecraft.class_356;
import net.minecraft.class_409;
import net.minecraft.class_413;
import net.minecraft.class_426;

/**
 * Legacy ContainerView: a HandledScreen's geometry and slots, accessed through the mixin accessors.
 */
final class LegacyContainerView implements ContainerView {
	private final class_409 screen;
	private final HandledScreenAccessor pos;
	private final class_1002 handler;
	private final boolean inventory;
	/**
	 * Slot count is fixed at construction, while hasItem and item re-read the live list size for
	 * their bounds checks.
	 */
	private final int total;

	LegacyContainerView(class_409 screen, boolean inventory) {
		this.screen = screen;
		this.pos = (HandledScreenAccessor) screen;
		// The handler is captured once, and menuOpen compares the player's field_3972 against this
		// same reference.
		this.handler = screen.field_1349;
		this.inventory = inventory;
		this.total = handler.field_4087.size();
	}

	private static class_1600 mc() { return class_1600.method_2965(); }

	@Override public int left() { return pos.allavel$x(); }

	@Override public int top() { return pos.allavel$y(); }

	@Override public int imageWidth() { return pos.allavel$backgroundWidth(); }

	@Override public int imageHeight() { return pos.allavel$backgroundHeight(); }

	@Override public boolean inventoryScreen() { return inventory; }

	@Override public int totalSlots() { return total; }

	@Override public boolean hasItem(int slot) {
		// Out-of-range indices, negatives included, give false rather than throwing.
		return slot >= 0 && slot < handler.field_4087.size() && ((class_1026) handler.field_4087.get(slot)).method_3301();
	}

	@Override public ItemSnap item(int slot) {
		if (slot < 0 || slot >= handler.field_4087.size()) return null;
		return snap(((class_1026) handler.field_4087.get(slot)).method_3299());
	}

	@Override public ItemSnap cursor() {
		return mc().field_10310 == null ? null : snap(mc().field_10310.field_3999.method_3150());
	}

	/** Snapshot of a stack, with a grouping fallback for items with no in-game group. */
	private static ItemSnap snap(class_1071 stack) {
		// A missing stack, a stack with no item, or a count of zero or less all give null, so
		// callers see an empty slot as null.
		if (stack == null || stack.method_3421() == null || stack.field_4376 <= 0) return null;
		class_1069 item = stack.method_3421();
		String base = String.valueOf(class_1069.field_6973.method_10555(item));
		boolean damageable = stack.method_3436();
		// The method_3440 value is appended only for non-damageable stacks where method_3437
		// holds: base B with value 3 gives "B:3", while a damageable item keeps just "B".
		String type = (!damageable && stack.method_3437()) ? (base + ":" + stack.method_3440()) : base;
		// The key always carries the method_3440 value and appends method_3446's text when it is
		// non-null, so stacks that differ only there get distinct keys.
		String key = base + ":" + stack.method_3440() + (stack.method_3446() == null ? "" : stack.method_3446().toString());
		int max = stack.method_3432();
		class_1041 group = item.method_3398();
		// The 1000 offset numbers fallback categories separately from method_3315's values:
		// fallbackGroup returning 2 gives category 1002.
		int category = group != null
				? group.method_3315()
				: 1000 + ItemSnap.fallbackGroup((Object) item instanceof class_1096, damageable, (Object) item instanceof class_1065, max);
		return new ItemSnap(type, key, stack.field_4376, max, stack.method_4623(), category);
	}

	@Override public void quickMove(int slot) {
		// Skipped silently when either object is missing; the fourth argument is 1 here and 0 in
		// leftClick.
		if (mc().field_3800 != null && mc().field_10310 != null)
			mc().field_3800.method_1224(handler.field_4088, slot, 0, 1, mc().field_10310); // quick move
	}

	@Override public void leftClick(int slot) {
		if (mc().field_3800 != null && mc().field_10310 != null)
			mc().field_3800.method_1224(handler.field_4088, slot, 0, 0, mc().field_10310); // left click
	}

	@Override public boolean stillOpen() {
		// True only while this exact screen is current and the player's field_3972 is still this
		// view's handler.
		return mc().field_3816 == screen && menuOpen();
	}

	@Override public boolean menuOpen() {
		return mc().field_10310 != null && mc().field_10310.field_3972 == handler;
	}

	@Override public void close() {
		// Acts only while this screen is still current, so a stale view does not close a later
		// screen.
		if (mc().field_3816 == screen && mc().field_10310 != null) mc().field_10310.method_3208();
	}

	@Override public void ignoreNextRelease() {
		pos.allavel$setCancelNextRelease(true);
	}

	private String title() {
		// Inventory views always use the crafting label; other screens use their container's name,
		// and any other screen type gives an empty title.
		if (inventory) return class_1664.method_5934("container.crafting", new Object[0]);
		if ((Object) screen instanceof class_413) return ((ChestScreenAccessor) screen).allavel$inventory().method_6344().method_7471();
		if ((Object) screen instanceof class_1479) return ((HopperScreenAccessor) screen).allavel$inventory().method_6344().method_7471();
		if ((Object) screen instanceof class_426) return ((class_426) (Object) screen).field_10480.method_6344().method_7471();
		return "";
	}

	@Override public int[] titleRect() {
		String t = title();
		int w = mc().field_3814.method_954(t);
		if (inventory) {
			// The crafting title sits over the crafting area, on the right of the player model.
			return new int[] { left() + 86, top() + 16, w, 9 };
		}
		// class_426 screens centre the title: with imageWidth 176 and title width 40, x = 88 - 20
		// = 68; all others start at 8.
		int x = ((Object) screen instanceof class_426) ? imageWidth() / 2 - w / 2 : 8;
		return new int[] { left() + x, top() + 6, w, 9 };
	}

	@Override public int[] inventoryLabelRect() {
		if (inventory || mc().field_10310 == null) return null;
		String t = mc().field_10310.field_3999.method_6344().method_7471(); // "Inventory"
		// The label sits 94 pixels above the image bottom: with imageHeight 166, y = top + 72.
		return new int[] { left() + 8, top() + imageHeight() - 96 + 2, mc().field_3814.method_954(t), 9 };
	}

	@Override public List<int[]> widgetRects() {
		List<int[]> out = new ArrayList<>();
		for (class_356 button : ((ScreenButtonsAccessor) screen).allavel$buttons()) {
			// Only buttons whose field_1056 is true are included.
			if (button.field_1056) out.add(new int[] {
					button.field_1051, button.field_1052,
					button.method_6688(), ((ButtonWidgetAccessor) button).allavel$height()
			});
		}
		return out;
	}

	/** No recipe book here, so nothing covers the panel. */
	@Override public boolean recipeBookCovers() { return false; }

	@Override public int screenWidth() { return screen.field_1230; }

	@Override public int screenHeight() { return screen.field_1231; }
}
