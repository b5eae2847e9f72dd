package com.allavel.client.core.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Der Zuege-Planer zum Sortieren von Inventaren. Jeder Klick wird am aktuellen Zustand
 * entschieden, nicht anhand eines vorher festgelegten Ablaufs.
 */
public final class SortPlanner {

    private SortPlanner() {}

    /** Alle Slots und der Cursor zu einem Zeitpunkt, gemeinsam. */
    public static final class State {
        public final ItemSnap[] slots;
        public ItemSnap cursor;

        public State(ItemSnap[] slots, ItemSnap cursor) {
            // The array is cloned so that click() on this state never writes into the caller's
            // array. The ItemSnap elements themselves are shared.
            this.slots = slots.clone();
            this.cursor = cursor;
        }

        public State copy() {
            return new State(slots, cursor);
        }

        public boolean sameAs(State other) {
            if (other == null || other.slots.length != slots.length || !ItemSnap.same(cursor, other.cursor)) return false;
            for (int index = 0; index < slots.length; index++) {
                if (!ItemSnap.same(slots[index], other.slots[index])) return false;
            }
            return true;
        }
    }

    /**
     * Die sortierte Zielbelegung in denselben Slots. Stapel mit gleichem Schluessel werden
     * zusammengefasst und der Reihe nach in vollen Stapeln gesetzt; der Rest bleibt leer.
     * Ungueltige Mengen oder zu wenig Platz ergeben null.
     */
    public static ItemSnap[] target(State state, SortOrder order) {
        Map<String, ItemSnap> first = new LinkedHashMap<String, ItemSnap>();
        Map<String, Integer> totals = new LinkedHashMap<String, Integer>();
        java.util.List<ItemSnap> all = new java.util.ArrayList<ItemSnap>();
        for (ItemSnap item : state.slots) if (item != null) all.add(item);
        // The item on the cursor counts toward the totals, so it gets a place in the target.
        if (state.cursor != null) all.add(state.cursor);
        for (ItemSnap item : all) {
            // One stack above its max or with a count of zero or less rejects the whole state.
            if (item.count > item.max || item.count <= 0) return null;
            if (!first.containsKey(item.key)) first.put(item.key, item);
            Integer t = totals.get(item.key);
            totals.put(item.key, (t == null ? 0 : t) + item.count);
        }
        java.util.List<ItemSnap> groups = new java.util.ArrayList<ItemSnap>(first.values());
        java.util.Collections.sort(groups, order.comparator(totals));
        ItemSnap[] out = new ItemSnap[state.slots.length];
        int at = 0;
        for (ItemSnap g : groups) {
            int left = totals.get(g.key);
            while (left > 0) {
                // The groups need more full stacks than there are slots. For example, a total of
                // 130 with max 64 needs three slots (64, 64, 2).
                if (at >= out.length) return null;
                int n = Math.min(left, g.max);
                out[at++] = g.withCount(n);
                left -= n;
            }
        }
        return out;
    }

    /** Sortiert, wenn der Cursor leer ist und jeder Slot der Zielbelegung entspricht. */
    public static boolean reached(State state, ItemSnap[] target) {
        if (state.cursor != null) return false;
        for (int index = 0; index < target.length; index++) {
            if (!ItemSnap.same(state.slots[index], target[index])) return false;
        }
        return true;
    }

    /**
     * Der naechste Slot zum Klicken oder -1 (kein Zug). Ohne Cursor wird der erste falsch
     * belegte Slot aufgenommen. Mit Cursor wird der Slot gewaehlt, der das Ziel am besten
     * trifft: exakt passend vor teilweise passend, leere oder gleichartige Slots vor einem
     * Tausch; bei Gleichstand der niedrigste Slot.
     */
    public static int next(State state, ItemSnap[] target) {
        ItemSnap[] slots = state.slots;
        if (state.cursor == null) {
            for (int index = 0; index < slots.length; index++) {
                ItemSnap have = slots[index];
                ItemSnap want = target[index];
                // A slot is picked up if it holds the wrong item or more than its target. A slot
                // holding too few of the right item stays, to be topped up later.
                if (have != null && (want == null || !have.sameKey(want) || have.count > want.count)) return index;
            }
            return -1;
        }
        ItemSnap c = state.cursor;
        int best = -1;
        int bestRank = Integer.MAX_VALUE;
        for (int index = 0; index < slots.length; index++) {
            ItemSnap want = target[index];
            ItemSnap have = slots[index];
            // Only slots whose target is the cursor's item and that are not already correct are
            // candidates.
            if (want == null || !want.sameKey(c) || ItemSnap.same(have, want)) continue;
            int rank;
            if (have == null) {
                // Dropping more than the slot wants would overshoot its target.
                if (c.count > want.count) continue;
                rank = (c.count == want.count) ? 0 : 1;
            } else if (have.sameKey(c)) {
                if (have.count >= want.count) continue;
                // A top-up is capped by the stack max. For example, 40 in the slot plus 30 on the
                // cursor with max 64 gives 64.
                int after = Math.min(have.count + c.count, have.max);
                if (after > want.count) continue;
                rank = (after == want.count) ? 0 : 1;
            } else {
                // A swap puts the whole cursor stack into the slot, so it must fit both the target
                // count and the max.
                if (c.count > want.count || c.count > want.max) continue;
                rank = (c.count == want.count) ? 2 : 3;
            }
            // The strict comparison keeps the lowest index among equal ranks.
            if (rank < bestRank) { bestRank = rank; best = index; }
        }
        return best;
    }

    /** Wendet einen Klick auf den Slot an: aufnehmen, ablegen, auffuellen oder tauschen. */
    public static void click(State state, int index) {
        ItemSnap slot = state.slots[index];
        ItemSnap c = state.cursor;
        if (c == null) {
            state.cursor = slot;
            state.slots[index] = null;
        } else if (slot == null) {
            int n = Math.min(c.count, c.max);
            state.slots[index] = c.withCount(n);
            state.cursor = c.withCount(c.count - n);
        } else if (slot.sameKey(c)) {
            int n = Math.min(c.count, slot.max - slot.count);
            // The slot is already full, so the click changes nothing.
            if (n <= 0) return;
            state.slots[index] = slot.withCount(slot.count + n);
            state.cursor = c.withCount(c.count - n);
        } else if (c.count <= c.max) {
            state.slots[index] = c;
            state.cursor = slot;
        }
    }

    /** Wie viele Klicks ein Plan hoechstens enthalten darf. */
    public static int clickLimit(int slots) {
        // This bounds a plan that cannot make progress. For example, 36 slots allow 160 clicks.
        return slots * 4 + 16;
    }

    /** Ein Klick-Ablauf bis zur Sortierung, voellig deterministisch. */
    public static List<Integer> plan(State start, SortOrder order) {
        // The planner works on a copy, so start is left unchanged.
        State state = start.copy();
        List<Integer> out = new ArrayList<Integer>();
        ItemSnap[] target = target(state, order);
        // Invalid counts or too little room give an empty plan.
        if (target == null) return out;
        int limit = clickLimit(state.slots.length);
        while (out.size() < limit) {
            int index = next(state, target);
            // The plan can end here or at the limit without the target being reached.
            if (index < 0) break;
            click(state, index);
            out.add(index);
        }
        return out;
    }
}
