package com.allavel.client.core.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mouse gestures for container screens, built only from the plain and
 * shift clicks the menu already offers:
 *
 *  - left drag with an empty cursor and shift held: quick-move every
 *    visited slot
 *  - left drag with items on the cursor: collect matching stacks onto the
 *    cursor, or quick-move them with shift held
 *  - right drag with items on the cursor: place one item into every
 *    visited slot that accepts it (into empty slots only when the cursor
 *    holds a bundle)
 *  - mouse wheel over a slot: push items of that stack into the other
 *    area of the menu, or pull matching items from there into the slot
 */
public final class MouseTweaks {
    /** Slot kinds reported by {@link Menu#kind}. */
    public static final int CONTAINER = 0;
    public static final int MAIN = 1;
    public static final int HOTBAR = 2;
    public static final int IGNORED = -1;

    /**
     * Shares the value -1 with IGNORED, but means the cursor stack when passed where a source slot
     * index is expected.
     */
    public static final int CURSOR = -1;

    /** Button values as MC passes them (0 left, 1 right). */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /** Cap on the items a single scroll event moves. */
    public static final int MAX_ITEMS_PER_EVENT = 64;
    /** Cap on the source slots one pull visits. */
    private static final int MAX_PULL_SOURCES = 64;

    /** Order in which the other slots are searched. */
    public enum SearchOrder {
        FIRST_TO_LAST("wheelFirstToLast"),
        LAST_TO_FIRST("wheelLastToFirst");

        public final String id;

        SearchOrder(String id) {
            this.id = id;
        }

        public static SearchOrder of(String id) {
            for (SearchOrder o : values()) if (o.id.equals(id)) return o;
            // Unknown or null-safe-missing ids fall back to LAST_TO_FIRST.
            return LAST_TO_FIRST;
        }
    }

    /** Scroll direction, optionally relative to where the target sits on screen. */
    public enum Direction {
        NORMAL("wheelNormal", false, false),
        INVERTED("wheelInverted", false, true),
        POSITION_AWARE("wheelPositionAware", true, false),
        POSITION_AWARE_INVERTED("wheelPositionAwareInverted", true, true);

        public final String id;
        final boolean positionAware;
        final boolean inverted;

        Direction(String id, boolean positionAware, boolean inverted) {
            this.id = id;
            this.positionAware = positionAware;
            this.inverted = inverted;
        }

        public static Direction of(String id) {
            for (Direction d : values()) if (d.id.equals(id)) return d;
            // Unknown ids fall back to NORMAL.
            return NORMAL;
        }
    }

    /** Wheel delta handling: keep smooth scrolling, or treat any notch as one. */
    public enum Scaling {
        PROPORTIONAL("scrollProportional"),
        ALWAYS_ONE("scrollAlwaysOne");

        public final String id;

        Scaling(String id) {
            this.id = id;
        }

        public static Scaling of(String id) {
            for (Scaling s : values()) if (s.id.equals(id)) return s;
            // Unknown ids fall back to PROPORTIONAL.
            return PROPORTIONAL;
        }

        double scale(double amount) {
            // ALWAYS_ONE keeps only the sign, so 0.3 and 4.0 both become 1.0, and 0.0 stays 0.0.
            return this == ALWAYS_ONE ? Math.signum(amount) : amount;
        }
    }

    /** Feature toggles plus defaults. */
    public static final class Settings {
        final boolean rmb;
        final boolean lmbWithItem;
        final boolean lmbWithoutItem;
        final boolean wheel;
        final SearchOrder order;
        final Direction direction;
        final Scaling scaling;

        public Settings(boolean rmb, boolean lmbWithItem, boolean lmbWithoutItem,
                        boolean wheel, SearchOrder order, Direction direction,
                        Scaling scaling) {
            this.rmb = rmb;
            this.lmbWithItem = lmbWithItem;
            this.lmbWithoutItem = lmbWithoutItem;
            this.wheel = wheel;
            this.order = order;
            this.direction = direction;
            this.scaling = scaling;
        }

        public static Settings defaults() {
            return new Settings(true, true, true, true,
                    SearchOrder.LAST_TO_FIRST, Direction.NORMAL, Scaling.PROPORTIONAL);
        }
    }

    /** What the gesture touches. Polled every step, never cached. */
    public interface Menu {
        int size();

        ItemSnap item(int slot);

        ItemSnap cursor();

        int kind(int slot);

        /** True when the menu holds only the player's own inventory. */
        boolean playerOnly();

        int y(int slot);

        /** Take-only output slot. */
        boolean output(int slot);

        boolean mayPickup(int slot);

        /** May a click place the stack from cursorSlot into slot? */
        boolean accepts(int slot, int cursorSlot);

        /** Stack size a click can reach in slot for the stack from cursorSlot. */
        int limit(int slot, int cursorSlot);

        /** Whether the stack at slot (or on the cursor) is a bundle. */
        boolean bundle(int slot);

        /** One plain click (button 1 for a right click). */
        void click(int slot, int button);

        /** Shift-click: the server decides the destination. */
        void quickMove(int slot);

        /** Cancel vanilla's pending right drag. */
        void stopVanillaRightDrag();
    }

    private int lastSlot = IGNORED;
    private boolean lmbDrag;
    private boolean rmbDrag;
    private boolean rmbLeftFirst;
    private double wheelRest;
    /**
     * Counts every click and quick-move issued; reset() leaves it alone.
     */
    private int clicks;

    public int clicks() {
        return clicks;
    }

    public void reset() {
        lastSlot = IGNORED;
        lmbDrag = false;
        rmbDrag = false;
        rmbLeftFirst = false;
        wheelRest = 0.0;
    }

    public boolean dragging() {
        return lmbDrag || rmbDrag;
    }

    private void click(Menu m, int slot, int button) {
        clicks++;
        m.click(slot, button);
    }

    private void quickMove(Menu m, int slot) {
        clicks++;
        m.quickMove(slot);
    }

    /** Largest stack slot can hold of the stack at from (CURSOR or a slot). */
    static int limit(Menu m, int slot, int from) {
        ItemSnap s = from == CURSOR ? m.cursor() : m.item(from);
        int limit = m.limit(slot, from);
        // The menu limit is further capped by the stack's own max; with no stack only the menu
        // limit applies.
        return s == null ? limit : Math.min(limit, s.max);
    }

    /** k items from the cursor into slot. */
    private void place(Menu m, int slot, int k) {
        ItemSnap c = m.cursor();
        if (c == null || k <= 0) return;
        ItemSnap have = m.item(slot);
        int room = limit(m, slot, CURSOR) - (have == null ? 0 : have.count);
        // A single left click works when it drops the whole cursor into enough room, or when k
        // equals the room so the slot fills and the rest stays on the cursor. Otherwise each right
        // click drops one item.
        if ((k == c.count && k <= room) || k == room) {
            click(m, slot, LEFT);
        } else {
            for (int i = 0; i < k; i++) click(m, slot, RIGHT);
        }
    }

    // -- drag lifecycle ----------------------------------------------------

    public void press(Menu m, int slot, int button, Settings s) {
        // The press slot itself gets no click here; a right drag handles it once the mouse leaves
        // it.
        lastSlot = slot;
        ItemSnap cursor = m.cursor();
        if (button == LEFT) {
            // A left drag arms only if the cursor is empty at press; each step reads the cursor
            // again.
            lmbDrag = cursor == null;
        } else if (button == RIGHT) {
            // A right drag needs items on the cursor and the rmb setting.
            rmbDrag = cursor != null && s.rmb;
            rmbLeftFirst = false;
        }
    }

    /** Polled move of the held buttons to slot; button -1 only tracks. */
    public void drag(Menu m, int slot, int button, boolean shift, Settings s) {
        // Repeated polls over the same slot do nothing, so each visited slot is handled once per
        // entry.
        if (slot == lastSlot) return;
        if (button == RIGHT && rmbDrag && !rmbLeftFirst) {
            rmbLeftFirst = true;
            m.stopVanillaRightDrag();
            // On the first move away, vanilla's right drag is cancelled and the press slot, still
            // in lastSlot, gets its item before the new slot.
            rmbStep(m, lastSlot);
        }
        // Updated even for out-of-range slots, so coming back to a slot after leaving it counts as
        // a new visit.
        lastSlot = slot;
        if (slot < 0 || slot >= m.size()) return;
        if (button == LEFT && lmbDrag) {
            lmbStep(m, slot, shift, s);
        } else if (button == RIGHT && rmbDrag) {
            rmbStep(m, slot);
        }
    }

    public void release(int button) {
        if (button == LEFT) lmbDrag = false;
        else if (button == RIGHT) rmbDrag = false;
    }

    // -- left drag ---------------------------------------------------------

    private void lmbStep(Menu m, int slot, boolean shift, Settings s) {
        ItemSnap it = m.item(slot);
        // Empty slots and slots that refuse pickup are skipped.
        if (it == null || !m.mayPickup(slot)) return;
        ItemSnap cursor = m.cursor();

        if (cursor == null) {
            if (s.lmbWithoutItem && shift) quickMove(m, slot);
            return;
        }

        if (s.lmbWithItem && it.sameKey(cursor)) {
            if (shift) {
                quickMove(m, slot);
            } else if (cursor.count + it.count <= cursor.max) {
                // An output slot is take-only, so one click merges its stack onto the cursor.
                if (m.output(slot)) {
                    click(m, slot, LEFT);
                } else if (cursor.count + it.count <= limit(m, slot, CURSOR)) {
                    // The first click drops the cursor into the slot, merging. The second lifts
                    // the merged stack back up. Both rely on the combined count fitting the slot
                    // limit.
                    click(m, slot, LEFT);
                    click(m, slot, LEFT);
                }
            }
        }
    }

    // -- right drag / right click -------------------------------------------

    private void rmbStep(Menu m, int slot) {
        // Bounds are checked here because drag also calls this with the previous slot.
        if (slot < 0 || slot >= m.size()) return;
        ItemSnap cursor = m.cursor();
        if (cursor == null || m.output(slot)) return;
        // A bundle on the cursor goes only into empty slots, without the accepts or limit checks.
        if (m.bundle(CURSOR)) {
            if (m.item(slot) != null) return;
        } else {
            ItemSnap have = m.item(slot);
            if (have != null) {
                // Skip slots holding another item or already at the limit for the cursor stack.
                if (!have.sameKey(cursor) || have.count >= limit(m, slot, CURSOR)) {
                    return;
                }
            }
            if (!m.accepts(slot, CURSOR)) {
                return;
            }
        }
        click(m, slot, RIGHT);
    }

    // -- mouse scroll --------------------------------------------------------

    /** Move items at slot in proportion to the scroll delta. */
    public boolean scroll(Menu m, int slot, double amount, Settings s) {
        // A false return leaves the event unhandled. Bundles in the slot are never touched.
        if (!s.wheel || slot < 0 || slot >= m.size() || m.kind(slot) == IGNORED) return false;
        ItemSnap sel = m.item(slot);
        if (sel != null && m.bundle(slot)) return false;

        double scaled = s.scaling.scale(amount);
        // Reversing direction drops the stored fraction so the new direction acts at once. Rest
        // 0.7 followed by -1.0 gives delta -1, where without the reset it would give -0.3 and no
        // move.
        if (wheelRest != 0.0 && Math.signum(scaled) != Math.signum(wheelRest)) {
            wheelRest = 0.0;
        }
        wheelRest += scaled;

        // The cast truncates toward zero, so the fraction keeps its sign. 2.5 moves 2 and keeps
        // 0.5; -1.25 moves -1 and keeps -0.25.
        int delta = (int) wheelRest;
        wheelRest -= delta;
        // Still reports the scroll as handled, even when nothing moves.
        if (delta == 0 || sel == null) return true;

        List<Integer> others = others(m, slot, s.order);
        // Scrolling down, a negative delta, pushes unless a direction setting flips it.
        boolean push = delta < 0;
        if (s.direction.positionAware && otherAbove(m, slot, others)) push = !push;
        if (s.direction.inverted) push = !push;

        int n = Math.min(Math.abs(delta), MAX_ITEMS_PER_EVENT);
        ItemSnap cursor = m.cursor();
        if (m.output(slot)) {
            if (cursor != null) {
                // take-only: merge the output onto the cursor stack
                // instead of pushing it elsewhere
                takeOutputOntoCursor(m, slot, n);
            } else if (push) {
                pushOutput(m, slot, others, n);
            }
            return true;
        }
        // A cursor already holding the same item blocks the move, but the scroll still counts as
        // handled.
        if (cursor != null && cursor.sameKey(sel)) return true;

        if (push) push(m, slot, others, n);
        else pull(m, slot, others, n);
        return true;
    }

    // -- scroll internals ----------------------------------------------------

    /** Foreign container for a container slot, else the opposite player area. */
    static List<Integer> others(Menu m, int slot, SearchOrder order) {
        // The list order follows the search order, and it sets the priority for both pushTargets
        // and pullSource.
        int kind = m.kind(slot);
        boolean playerOnly = m.playerOnly();
        List<Integer> out = new ArrayList<>();
        int n = m.size();
        for (int k = 0; k < n; k++) {
            int i = order == SearchOrder.FIRST_TO_LAST ? k : n - 1 - k;
            int ki = m.kind(i);
            if (i == slot || ki == IGNORED) continue;
            // A container slot targets every player slot. With only the player inventory open,
            // main and hotbar target each other. Otherwise player slots target the container.
            boolean other = kind == CONTAINER ? ki != CONTAINER
                    : playerOnly ? (kind == MAIN ? ki == HOTBAR : ki == MAIN)
                            : ki == CONTAINER;
            if (other) out.add(i);
        }
        return out;
    }

    /** More target slots above than below, ranked by onscreen y. */
    static boolean otherAbove(Menu m, int slot, List<Integer> others) {
        // Slots on the same row count for neither side, so a tie gives false.
        int y = m.y(slot);
        int above = 0;
        int below = 0;
        for (int o : others) {
            if (m.y(o) < y) above++;
            else if (m.y(o) > y) below++;
        }
        return above > below;
    }

    /**
     * Distribution of up to count items from from (CURSOR or a slot) onto the
     * given slots: merge into matching stacks first, fill empties second.
     * With all set, null unless it places everything.
     */
    static List<int[]> pushTargets(Menu m, List<Integer> others, int from, int count,
                                   boolean all) {
        // A missing source stack yields null when all is set, else an empty list.
        ItemSnap stack = from == CURSOR ? m.cursor() : m.item(from);
        List<int[]> out = new ArrayList<>();
        if (stack == null) return all ? null : out;

        int left = count;
        for (int o : others) {
            if (left <= 0) break;
            ItemSnap it = m.item(o);
            if (it == null || m.output(o) || !it.sameKey(stack)) continue;
            // Room is measured against the limit for the source stack. Example: 20 items with
            // targets at 60/64 and empty gives [o1, 4], then [o2, 16].
            int room = Math.min(limit(m, o, from) - it.count, left);
            if (room > 0 && m.accepts(o, from)) {
                out.add(new int[]{o, room});
                left -= room;
            }
        }
        for (int o : others) {
            if (left <= 0) break;
            // Output slots are never targets, in either pass.
            if (m.item(o) != null || m.output(o) || !m.accepts(o, from)) continue;
            int room = Math.min(limit(m, o, from), left);
            if (room <= 0) continue;
            out.add(new int[]{o, room});
            left -= room;
        }
        return all && left > 0 ? null : out;
    }

    /** The first pickup-able slot, in search order, holding the selected stack. */
    static int pullSource(Menu m, List<Integer> others, ItemSnap sel) {
        for (int o : others) {
            ItemSnap it = m.item(o);
            if (it != null && it.sameKey(sel) && m.mayPickup(o)) return o;
        }
        return -1;
    }

    /** Move up to n items of the selected stack onto the others. */
    private void push(Menu m, int slot, List<Integer> others, int n) {
        // Re-read because the caller's snapshot may be stale.
        ItemSnap sel = m.item(slot);
        ItemSnap cursor = m.cursor();
        if (sel == null || !m.mayPickup(slot)) return;
        boolean had = cursor != null;
        // With a stack already held, the pick click swaps it into the slot. The slot must accept
        // all of it, or the swap would not park it whole.
        if (had && (!m.accepts(slot, CURSOR) || limit(m, slot, CURSOR) < cursor.count)) return;

        n = Math.min(n, sel.count);
        List<int[]> targets = pushTargets(m, others, slot, n, false);
        if (targets.isEmpty()) return;

        // right click when the cursor is busy or half the stack, rounded
        // up, still covers n; otherwise pick up the whole stack
        int pick = had || (sel.count > n && (sel.count + 1) / 2 >= n) ? RIGHT : LEFT;
        // Example: 10 items and n = 4 gives a right click taking 5; n = 6 gives a left click
        // taking all 10.
        click(m, slot, pick);
        ItemSnap picked = m.cursor();
        // Stop when the click did not leave the selected item on the cursor.
        if (picked == null || !picked.sameKey(sel)) return;

        for (int[] t : targets) {
            ItemSnap c = m.cursor();
            // Never more than the target's room, the items still owed, or what the cursor holds.
            int k = c == null ? 0 : Math.min(Math.min(t[1], n), c.count);
            place(m, t[0], k);
            n -= k;
            if (n <= 0) break;
        }

        boolean leftover = m.cursor() != null;
        // Restore the slot. A held stack is swapped back out with a right click when items remain,
        // or picked up with a left click. Otherwise the leftover is put down.
        if (had || leftover) click(m, slot, had && leftover ? RIGHT : LEFT);
    }

    /** Move up to n items of the selected stack from the others into the slot. */
    private void pull(Menu m, int slot, List<Integer> others, int n) {
        ItemSnap sel = m.item(slot);
        // Scroll has already returned on an empty slot, so sel is non-null here. n shrinks to the
        // room left in the slot.
        n = Math.min(n, limit(m, slot, slot) - sel.count);

        // Caps the number of sources visited, even when each visit moves nothing.
        for (int guard = 0; n > 0 && guard < MAX_PULL_SOURCES; guard++) {
            int src = pullSource(m, others, sel);
            if (src < 0) return;
            ItemSnap s = m.item(src);
            ItemSnap cursor = m.cursor();

            if (m.output(src)) {
                ItemSnap now = m.item(slot);
                int have = now == null ? 0 : now.count;
                // An output is taken whole, so this needs an empty cursor and room for the full
                // output stack in the slot.
                if (cursor != null || have + s.count > limit(m, slot, src)) return;
                // The slot's own stack is lifted first so the output can merge onto it on the
                // cursor. Then all of it goes back into the slot.
                if (now != null) click(m, slot, LEFT);
                click(m, src, LEFT);
                click(m, slot, LEFT);
                if (m.cursor() != null) return;
                // Can drop below zero, which ends the loop.
                n -= s.count;
                continue;
            }

            boolean had = cursor != null;
            // A held stack is parked in the source by swapping, so the source must take all of it.
            if (had && (!m.accepts(src, CURSOR) || limit(m, src, CURSOR) < cursor.count)) return;
            ItemSnap now = m.item(slot);
            int room = limit(m, slot, src) - (now == null ? 0 : now.count);
            // an empty cursor takes the whole stack when all of it is needed
            // or the need fills the slot; otherwise it grabs half
            int pick = !had && (s.count <= n || n >= room) ? LEFT : RIGHT;
            // Example: a source of 10 with n = 3 and room 20 gives a right click taking 5. A
            // source of 2 with n = 3 gives a left click.
            click(m, src, pick);
            ItemSnap picked = m.cursor();
            if (picked == null || !picked.sameKey(sel)) return;

            int k = Math.min(picked.count, n);
            place(m, slot, k);
            n -= k;
            // With a stack held, only items of the selected kind left on the cursor count as
            // leftover.
            boolean leftover = m.cursor() != null
                    && (!had || m.cursor().sameKey(sel));
            if (had || leftover) click(m, src, had && leftover ? RIGHT : LEFT);
            ItemSnap after = m.cursor();
            // Verify the restore. A held stack must be back on the cursor and not the selected
            // item; otherwise the cursor must be empty. Stop on anything else.
            if (had ? after == null || after.sameKey(sel) : after != null) return;
        }
    }

    /** Move up to n whole output stacks onto the others. */
    private void pushOutput(Menu m, int slot, List<Integer> others, int n) {
        for (int r = 0; r < n; r++) {
            ItemSnap out = m.item(slot);
            if (out == null || !m.mayPickup(slot)) return;
            // All must be placed, because a take-only output cannot be put back.
            List<int[]> targets = pushTargets(m, others, slot, out.count, true);
            if (targets == null) return;
            click(m, slot, LEFT);
            if (m.cursor() == null) return;
            for (int[] t : targets) {
                if (m.cursor() != null) click(m, t[0], LEFT);
            }
            // Items still on the cursor mean a target took less than planned, so stop.
            if (m.cursor() != null) return;
        }
    }

    /** Move up to n output stacks onto a cursor holding the same stack. */
    private void takeOutputOntoCursor(Menu m, int slot, int n) {
        for (int r = 0; r < n; r++) {
            ItemSnap out = m.item(slot);
            ItemSnap cursor = m.cursor();
            if (out == null || cursor == null || !cursor.sameKey(out)
                    || cursor.count + out.count > cursor.max || !m.mayPickup(slot)) {
                return;
            }
            click(m, slot, LEFT);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "MouseTweaks[last=%d lmb=%s rmb=%s clicks=%d]",
                lastSlot, lmbDrag, rmbDrag, clicks);
    }
}
