package com.allavel.client.core.container;

import java.util.List;

/**
 * One sort, driven a click at a time.
 *
 * While it carries a stack, {@link #origin} remembers which slot the
 * pickup came from so the stack has a way back: the same slot when that
 * slot fits it, otherwise an empty region slot, otherwise a region slot
 * with room for the same item, otherwise a spare slot outside the region.
 * A cancel stops only after the cursor has been emptied.
 *
 * The job also predicts what every click should do to its mirror of the
 * region. When the next {@link #step} finds a different state, it counts
 * a replan and recomputes from the state it finds.
 */
public final class SortJob {
    /** Everything the loop touches in the world. */
    public interface Menu {
        /** Item at a real menu slot, null for empty. */
        ItemSnap get(int menuSlot);

        default ItemSnap[] get(int[] menuSlots) {
            ItemSnap[] out = new ItemSnap[menuSlots.length];
            for (int i = 0; i < menuSlots.length; i++) out[i] = get(menuSlots[i]);
            return out;
        }

        ItemSnap cursor();

        /** A plain left click, no modifiers. */
        void leftClick(int menuSlot);
    }

    public enum End {
        NONE, SORTED, CANCELLED, CURSOR_BUSY, UNSORTABLE, LIMIT, STUCK
    }

    private final int[] region;
    private final int[] spare;
    private final SortOrder order;

    private End end = End.NONE;
    /** The end reported once the cursor is empty after a stop was requested. */
    private End stopReason = End.NONE;
    private boolean cancelled;

    /** Mirror of the region we expect, valid until the next observation. */
    private SortPlanner.State expected;
    /** Where the carried stack was picked from, or -1. */
    private int origin = -1;
    private boolean carrying;

    private int clicks;
    private int replans;
    private int remainingEstimate = -1;

    /** Prediction state, cached while the loop is following a plan. */
    private ItemSnap[] target;
    private List<Integer> planned;
    private int plannedAt;

    public SortJob(int[] region, int[] spare, SortOrder order) {
        // Copied so later changes to the caller's arrays cannot affect the job.
        this.region = region.clone();
        this.spare = spare.clone();
        this.order = order;
    }

    public boolean done() {
        return end != End.NONE;
    }

    public End end() {
        return end;
    }

    public int clicks() {
        return clicks;
    }

    public int replans() {
        return replans;
    }

    public boolean carrying() {
        return carrying;
    }

    /** Clicks still expected, -1 before the first click. */
    public int remainingEstimate() {
        return remainingEstimate;
    }

    public float progress() {
        if (done()) return 1.0f;
        if (remainingEstimate < 0) return 0.0f;
        int total = clicks + remainingEstimate;
        // No clicks done or expected counts as complete.
        return total == 0 ? 1.0f : (float) clicks / total;
    }

    /**
     * Request a stop. The loop keeps running while the cursor holds
     * something: it deposits the stack and then ends as cancelled, unless
     * an earlier stop already chose the reason.
     */
    public void cancel() {
        // The first stop reason wins; later ones only keep the stop in force.
        if (!cancelled) stopReason = End.CANCELLED;
        cancelled = true;
    }

    public boolean cancelled() {
        return cancelled;
    }

    /** A copy of the region's menu slots. */
    public int[] region() {
        return region.clone();
    }

    private SortPlanner.State read(Menu menu) {
        return new SortPlanner.State(menu.get(region), menu.cursor());
    }

    public int step(Menu menu, int budget) {
        int sent = 0;
        while (sent < budget && !done()) {
            SortPlanner.State s = read(menu);

            // A state that differs from the prediction counts as a replan, and the prediction is
            // spent either way.
            boolean asExpected = expected != null && s.sameAs(expected);
            if (expected != null && !asExpected) replans++;
            expected = null;

            // Ends at once without a deposit. Before any click this reads as CURSOR_BUSY.
            if (s.cursor != null && !carrying) {
                // A stack this job did not pick up: never ours to move.
                finish(clicks == 0 ? End.CURSOR_BUSY : End.CANCELLED);
                break;
            }
            // An empty cursor clears the carry state, whatever was predicted.
            if (s.cursor == null) {
                carrying = false;
                origin = -1;
            }

            int menuSlot;
            int i;
            if (cancelled) {
                if (s.cursor == null) {
                    finish(stopReason);
                    return sent;
                }
                // Stopping: put the carried stack down before ending.
                menuSlot = depositSlot(s, menu);
                // Stopping: the carried stack is put down before the job ends.
                if (menuSlot < 0) {
                    // Nowhere to put it.
                    finish(End.STUCK);
                    return sent;
                }
                i = indexOf(menuSlot);
            } else {
                // The target is recomputed on the first pass and after any unexpected state.
                if (!asExpected || target == null) target = SortPlanner.target(s, order);
                if (target == null) {
                    // No target order exists for this content.
                    stop(End.UNSORTABLE);
                    // No click is sent; the next pass takes the stopping branch.
                    continue;
                }
                // Caps the clicks one job may spend, scaled by region size.
                if (clicks >= SortPlanner.clickLimit(region.length)) {
                    stop(End.LIMIT);
                    continue;
                }
                i = SortPlanner.next(s, target);
                // Nothing left to click ends as SORTED only with an empty cursor. A held stack
                // stops the job, which deposits it first.
                if (i < 0) {
                    if (s.cursor == null) {
                        remainingEstimate = 0;
                        finish(End.SORTED);
                        return sent;
                    }
                    stop(End.STUCK);
                    continue;
                }
                menuSlot = region[i];
            }

            boolean pickup = s.cursor == null;
            SortPlanner.State after = s.copy();
            // A negative i is a spare slot outside the region. It was empty, so the mirror just
            // loses the cursor.
            if (i >= 0) SortPlanner.click(after, i);
            else after.cursor = null;

            menu.leftClick(menuSlot);
            clicks++;
            sent++;

            // Set only on a pickup. A swap that keeps something on the cursor keeps the earlier
            // origin.
            if (pickup) origin = i;
            carrying = after.cursor != null;
            if (!carrying) origin = -1;

            expected = after;
            // No estimate is kept while stopping.
            if (cancelled) continue;

            remainingEstimate = remainingAfter(asExpected, i, after);
        }
        return sent;
    }

    private int remainingAfter(boolean asExpected, int i, SortPlanner.State after) {
        // The cached plan is followed only while states match and the click was the planned one.
        // Plans at or over the click limit are always recomputed.
        boolean onPlan = asExpected && planned != null
                && plannedAt < planned.size()
                && planned.get(plannedAt) == i
                && planned.size() < SortPlanner.clickLimit(region.length);
        if (onPlan) plannedAt++;
        else {
            planned = SortPlanner.plan(after, order);
            plannedAt = 0;
        }
        return planned.size() - plannedAt;
    }

    private void stop(End reason) {
        if (!cancelled) stopReason = reason;
        cancelled = true;
    }

    private void finish(End reason) {
        end = reason;
        carrying = false;
        origin = -1;
    }

    private int indexOf(int menuSlot) {
        for (int i = 0; i < region.length; i++) {
            if (region[i] == menuSlot) return i;
        }
        return -1;
    }

    /**
     * Where the carried stack goes, in order of preference.
     *
     * 1. The origin slot, if the stack fits it.
     * 2. The first empty region slot.
     * 3. A region slot holding the same item with room left.
     * 4. An empty spare slot outside the region.
     */
    private int depositSlot(SortPlanner.State s, Menu menu) {
        ItemSnap c = s.cursor;
        // The origin is a region index, not a menu slot.
        if (origin >= 0 && origin < s.slots.length && fits(s.slots[origin], c)) {
            return region[origin];
        }
        for (int i = 0; i < s.slots.length; i++) {
            if (s.slots[i] == null) return region[i];
        }
        for (int i = 0; i < s.slots.length; i++) {
            if (s.slots[i] != null && s.slots[i].sameKey(c) && s.slots[i].count < s.slots[i].max) {
                return region[i];
            }
        }
        for (int slot : spare) {
            // Spare slots are not part of the mirror, so they are read live.
            if (menu.get(slot) == null) return slot;
        }
        return -1;
    }

    private static boolean fits(ItemSnap slot, ItemSnap c) {
        return slot == null || (slot.sameKey(c) && slot.count < slot.max);
    }
}
