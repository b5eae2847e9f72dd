package com.allavel.client.core.chat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A bounded message history. Pure logic: search, copy and stacking operate
 * here so they are testable without the game.
 *
 * Spam stacking: an identical message arriving back-to-back collapses into the
 * last entry with a counter instead of flooding the list.
 */
public final class ChatLog {
    public static final int MIN_CAPACITY = 1;
    public static final int MAX_CAPACITY = 5000;

    /** One stored message; count is the stack size. */
    public static final class Entry {
        public final String text;
        public final long time;
        public final Object handle; // opaque, owned by the caller
        private int count;

        Entry(String text, long time, Object handle) {
            this.text = text; this.time = time; this.handle = handle; this.count = 1;
        }

        public int count() { return count; }

        /** What to render: the text plus a {@code (x3)} marker when stacked. */
        public String display() { return stacked(text, count); }
    }

    private final Deque<Entry> entries = new ArrayDeque<>();
    private int capacity;

    public ChatLog(int capacity) { setCapacity(capacity); }

    /** The display form of a stacked entry: count 1 shows as is, more gets {@code (xN)}. */
    public static String stacked(String text, int count) {
        return count <= 1 ? text : text + " (x" + count + ")";
    }

    public synchronized int capacity() { return capacity; }

    public synchronized void setCapacity(int capacity) {
        // Clamped into range, for example 0 becomes 1 and 10000 becomes 5000. Shrinking drops the
        // oldest entries immediately.
        this.capacity = Math.max(MIN_CAPACITY, Math.min(MAX_CAPACITY, capacity));
        trim();
    }

    /** Adds a message; returns the entry it landed in (newly created or stacked). */
    public synchronized Entry add(String text, long time, Object handle, boolean stack) {
        // Null is stored as "", so stacking and search never compare against null.
        if (text == null) text = "";
        Entry last = entries.peekLast();
        // Stacking compares only with the newest entry. The stacked entry keeps the time and
        // handle of its first arrival.
        if (stack && last != null && last.text.equals(text)) {
            last.count++;
            return last;
        }
        Entry e = new Entry(text, time, handle);
        entries.addLast(e);
        trim();
        return e;
    }

    /**
     * Removes from the front, which holds the oldest entries.
     */
    private void trim() { while (entries.size() > capacity) entries.removeFirst(); }

    public synchronized int size() { return entries.size(); }

    public synchronized void clear() { entries.clear(); }

    /** Oldest first. A snapshot, safe to iterate while the log changes. */
    public synchronized List<Entry> snapshot() {
        // The list is a fixed copy, but the Entry objects are shared, so a later stacked duplicate
        // can still raise count() on an entry in it.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public synchronized Entry last() { return entries.peekLast(); }

    /**
     * Entries containing every word of the (trimmed, case-insensitive) query,
     * newest first, capped at max. Empty query matches nothing.
     */
    public synchronized List<Entry> search(String query, int max) {
        List<Entry> out = new ArrayList<>();
        String[] words = query == null ? new String[0]
                : query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        // A blank query trims to "", which splits into [""], so this catches it. A null query
        // gives no words.
        if (words.length == 0 || words[0].isEmpty()) return out;
        Iterator<Entry> it = entries.descendingIterator();
        // A max of zero or below returns an empty list.
        while (it.hasNext() && out.size() < max) {
            Entry e = it.next();
            String t = e.text.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                // This is a substring test, so "cat" matches "concatenate".
                if (!t.contains(w)) { all = false; break; }
            }
            if (all) out.add(e);
        }
        return out;
    }
}
