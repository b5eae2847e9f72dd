/*
 * Checks SortPlanner's target layouts and click plans on one six-slot snapshot, and how a SortJob
 * ends early. Menu applies each left click through SortPlanner.click, the same model the plans are
 * replayed on, so a job's clicks and a plan's clicks change slots identically.
 */
package com.allavel.client.core.container;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Sort plans: the target layout per order, the clicks that reach it, and how a sort job ends early. */
class SortPlanTest {
    /**
     * The id gets the minecraft: prefix, and the bare id fills the other two string fields. max is
     * the stack limit that merging is capped at.
     */
    static ItemSnap item(String id, int count, int max, int category) {
        return new ItemSnap("minecraft:" + id, id, count, max, id, category);
    }

    /**
     * Six slots with one empty. The two stone stacks (40 and 30) must merge into 64 and 6 in every
     * order.
     */
    static final ItemSnap[] MIXED = {item("stone", 40, 64, 0), null, item("apple", 5, 64, 2),
            item("stone", 30, 64, 0), item("dirt", 10, 64, 0), item("pearl", 16, 16, 4)};

    @Test
    void targetGroupsAndFillsStacksInEachOrderAndThePlanReachesIt() {
        SortPlanner.State start = new SortPlanner.State(MIXED, null);
        // Category order puts the category 0 items, dirt then stone, before apple (2) and pearl
        // (4), and the empty slot goes last. Amount order ranks stone's total of 70 first.
        assertEquals("[dirtx10, stonex64, stonex6, applex5, pearlx16, null]",
                Arrays.toString(SortPlanner.target(start, SortOrder.CATEGORY)));
        assertEquals("[applex5, dirtx10, pearlx16, stonex64, stonex6, null]",
                Arrays.toString(SortPlanner.target(start, SortOrder.NAME)));
        assertEquals("[stonex64, stonex6, pearlx16, dirtx10, applex5, null]",
                Arrays.toString(SortPlanner.target(start, SortOrder.AMOUNT)));
        assertEquals(SortOrder.CATEGORY, SortOrder.of("unknown"));

        // Each plan is replayed click by click on a copy, must reach its target, and must stay
        // under SortPlanner.clickLimit for six slots.
        for (SortOrder order : SortOrder.values()) {
            List<Integer> plan = SortPlanner.plan(start, order);
            SortPlanner.State s = start.copy();
            for (int slot : plan) SortPlanner.click(s, slot);
            assertTrue(SortPlanner.reached(s, SortPlanner.target(start, order)), order + " " + plan);
            assertTrue(plan.size() < SortPlanner.clickLimit(MIXED.length));
        }
        assertEquals(Arrays.asList(MIXED).toString(), Arrays.asList(start.slots).toString(), "planning leaves the start alone");

        // Too many stacks for the slots, or an impossible count: no target, an empty plan.
        ItemSnap[] full = {item("stone", 40, 64, 0), item("stone", 40, 64, 0)};
        // 80 stone plus the dirt on the cursor need stacks of 64, 16 and 1, which is three slots
        // where there are two, so there is no target.
        assertNull(SortPlanner.target(new SortPlanner.State(full, item("dirt", 1, 64, 0)), SortOrder.NAME));
        // A count of 65 above its limit of 64 likewise yields an empty plan.
        assertTrue(SortPlanner.plan(new SortPlanner.State(new ItemSnap[] {item("a", 65, 64, 0)}, null), SortOrder.NAME).isEmpty());
    }

    /** A menu whose slots change as the game would answer each left click. */
    static final class Menu implements SortJob.Menu {
        final SortPlanner.State state;

        Menu(ItemSnap[] slots, ItemSnap cursor) {
            state = new SortPlanner.State(slots, cursor);
        }

        public ItemSnap get(int slot) { return state.slots[slot]; }
        public ItemSnap cursor() { return state.cursor; }
        public void leftClick(int slot) { SortPlanner.click(state, slot); }
    }

    @Test
    void jobRefusesAForeignCursorAndPutsTheStackDownWhenCancelled() {
        int[] region = {0, 1, 2, 3, 4, 5};
        SortJob busy = new SortJob(region, new int[0], SortOrder.NAME);
        busy.step(new Menu(MIXED, item("dirt", 1, 64, 0)), 10);
        // A cursor already holding dirt the job did not pick up ends it as CURSOR_BUSY before any
        // click.
        assertEquals(List.of(SortJob.End.CURSOR_BUSY, 0), List.of(busy.end(), busy.clicks()));

        // Arrays.copyOf pads a seventh slot with null, and that slot 6 is passed as the job's
        // second slot array.
        Menu menu = new Menu(Arrays.copyOf(MIXED, 7), null);
        SortJob cancelled = new SortJob(region, new int[] {6}, SortOrder.CATEGORY);
        cancelled.step(menu, 1);
        // After one step given 1, the job holds a stack on the cursor, so cancelling must first
        // put it back.
        assertTrue(cancelled.carrying());
        cancelled.cancel();
        cancelled.step(menu, 10);
        assertEquals(SortJob.End.CANCELLED, cancelled.end());
        assertNull(menu.state.cursor);
        // Only the first six slots are compared, and they must equal MIXED slot for slot.
        assertEquals(Arrays.asList(MIXED).toString(), Arrays.asList(menu.state.slots).subList(0, 6).toString(),
                "the stack went back where it came from");
    }
}
