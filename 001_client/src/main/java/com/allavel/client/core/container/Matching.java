package com.allavel.client.core.container;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Type matching between the inventory and the open container, as pure functions over
 * {@link ItemSnap} arrays so take and store can be tested without a game. The menu holds
 * the container slots first, followed by 36 player inventory slots.
 */
public final class Matching {

    private Matching() {}

    /** The set of item types present in a menu slot range. */
    public static Set<String> types(ItemSnap[] menu, int from, int toExclusive) {
        Set<String> out = new HashSet<>();
        // Both ends are clamped, to zero and to the array length, so an out-of-range span yields
        // fewer types instead of throwing.
        for (int s = Math.max(0, from); s < toExclusive && s < menu.length; s++) {
            if (menu[s] != null) out.add(menu[s].type);
        }
        return out;
    }

    /**
     * Container slots whose type already exists in the player inventory (hotbar included):
     * take-all-matching.
     */
    public static List<Integer> takeMatching(ItemSnap[] menu, int containerSlots) {
        // Assumes the 36 player slots follow the container directly; the hotbar is part of this
        // span.
        Set<String> have = types(menu, containerSlots, containerSlots + 36);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < containerSlots && i < menu.length; i++) {
            // Matches by type alone, ignoring count and components; null slots are empty.
            if (menu[i] != null && have.contains(menu[i].type)) out.add(i);
        }
        return out;
    }

    /**
     * Inventory slots whose type already exists in the container: store-all-matching.
     * The last 9 inventory slots (the hotbar) are skipped unless requested.
     *
     * @param includeHotbar also quick-stack the hotbar
     */
    public static List<Integer> storeMatching(ItemSnap[] menu, int containerSlots, boolean includeHotbar) {
        Set<String> there = types(menu, 0, containerSlots);
        // With 27 container slots, 27..53 are scanned without the hotbar and 27..62 with it.
        int end = containerSlots + 36 - (includeHotbar ? 0 : 9);
        List<Integer> out = new ArrayList<>();
        for (int i = containerSlots; i < end && i < menu.length; i++) {
            if (menu[i] != null && there.contains(menu[i].type)) out.add(i);
        }
        return out;
    }
}
