package com.allavel.client.platform;

import com.allavel.client.core.container.ItemSnap;

import java.util.List;

/**
 * Automation's view of an open container: the open screen's slots as {@link ItemSnap}s plus the
 * handful of click operations needed to move them.
 */
public interface ContainerView {
    int left();

    int top();

    int imageWidth();

    int imageHeight();

    /** True for the player's own inventory screen. */
    boolean inventoryScreen();

    int totalSlots();

    /** How many of {@link #totalSlots} belong to the container rather than the player: none on the
     *  player's own screen, otherwise every slot before the 36 player slots. */
    default int containerSlots() {
        // A chest screen with 63 slots gives 27 container slots; the player's own screen gives 0
        // whatever its total.
        return inventoryScreen() ? 0 : totalSlots() - 36;
    }

    /** Where the player's main inventory slots start: 9 on the player's own screen, otherwise right
     *  after the container's slots. */
    default int mainStart() {
        // Off the player's own screen this equals containerSlots(). On a 63-slot chest screen the
        // main inventory starts at 27.
        return inventoryScreen() ? 9 : totalSlots() - 36;
    }

    /** Whether the slot holds a stack. */
    boolean hasItem(int slot);

    ItemSnap item(int slot);

    /** A snapshot of every slot, one entry per slot index. */
    default ItemSnap[] items() {
        // One entry per index from 0 up, asked of item() even for empty slots.
        ItemSnap[] out = new ItemSnap[totalSlots()];
        for (int i = 0; i < out.length; i++) {
            out[i] = item(i);
        }
        return out;
    }

    /** What the cursor holds right now. */
    ItemSnap cursor();

    /** A shift-click on {@code slot}: move it to the player inventory or the container, by the menu's
     *  own rules. */
    void quickMove(int slot);

    /** A left-click on {@code slot}. */
    void leftClick(int slot);

    /** Whether the screen this view was made for is still open. */
    boolean stillOpen();

    /** Whether a container menu is open. */
    boolean menuOpen();

    void close();

    /** Skip the next release event. */
    void ignoreNextRelease();

    /** Screen-space rect of the title text, or null. */
    int[] titleRect();

    /** Screen-space rect of the "Inventory" label, or null. */
    int[] inventoryLabelRect();

    /** Screen-space rects of the screen's widgets. */
    List<int[]> widgetRects();

    boolean recipeBookCovers();

    int screenWidth();

    int screenHeight();
}
