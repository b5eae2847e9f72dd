package com.allavel.client.core.container;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A budgeted plan of shift-click moves across a container.
 *
 * The plan holds menu slot indices and hands out at most a budget of them
 * per step, so a take-all or store-all is spread over several ticks.
 */
public final class QuickMovePlan {
    /** Quick-moves issued per tick in singleplayer. */
    public static final int PER_TICK_SINGLEPLAYER = 4;
    /** Quick-moves issued per tick on a server. */
    public static final int PER_TICK_SERVER = 1;

    /** Player inventory slots (27 storage + 9 hotbar). */
    public static final int PLAYER_SLOTS = 36;
    /** Slots a store-all can hold back from the player: the hotbar. */
    public static final int HOTBAR_SLOTS = 9;

    private final Deque<Integer> slots = new ArrayDeque<>();

    private QuickMovePlan() {
    }

    /** A take-all: every slot of the open container moves into the player. */
    public static QuickMovePlan takeAll(int containerSlots) {
        QuickMovePlan p = new QuickMovePlan();
        // Assumes the container's slots come first, at indices 0 to containerSlots-1.
        for (int i = 0; i < containerSlots; i++) p.slots.add(i);
        return p;
    }

    /**
     * A store-all: the player slots after the container move into the
     * container; the trailing hotbar slots only when includeHotbar is set.
     */
    public static QuickMovePlan storeAll(int containerSlots, int totalSlots, boolean includeHotbar) {
        QuickMovePlan p = new QuickMovePlan();
        // The hotbar is taken as the last 9 slots. Example: 27 container slots of 63 total without
        // the hotbar gives slots 27 to 53.
        int end = includeHotbar ? totalSlots : totalSlots - HOTBAR_SLOTS;
        for (int i = containerSlots; i < end; i++) p.slots.add(i);
        return p;
    }

    /** An explicit slot list, taken as given. */
    public static QuickMovePlan of(List<Integer> slotList) {
        QuickMovePlan p = new QuickMovePlan();
        p.slots.addAll(slotList);
        return p;
    }

    public static int perTick(boolean singleplayer) {
        return singleplayer ? PER_TICK_SINGLEPLAYER : PER_TICK_SERVER;
    }

    public boolean done() {
        return slots.isEmpty();
    }

    public int remaining() {
        return slots.size();
    }

    /**
     * Issue up to budget moves. Only clicks the clicker reports as sent
     * count against the budget. The server decides the actual destination.
     */
    public int step(int budget, Clicker clicker) {
        int sent = 0;
        while (sent < budget && !slots.isEmpty()) {
            // poll removes a slot even when its click is not sent, so such a slot is dropped
            // rather than retried. A budget of 0 sends nothing.
            if (clicker.click(slots.poll())) sent++;
        }
        return sent;
    }

    public interface Clicker {
        /** Shift-left-click this slot now. False when nothing was sent. */
        boolean click(int slot);
    }
}
