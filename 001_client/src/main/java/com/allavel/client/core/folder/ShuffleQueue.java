package com.allavel.client.core.folder;

import java.util.Random;

/**
 * Track order for a folder. Shuffle = Fisher-Yates, every item once per
 * cycle, reshuffled at the end of a cycle while avoiding a repeat across
 * the boundary. Without shuffle the natural order loops.
 */
public final class ShuffleQueue {
    private final int size;
    private final Random random;
    private final boolean shuffle;
    private int[] order;
    private int pos;   // index inside `order`

    public ShuffleQueue(int size, Random random, boolean shuffle) {
        // A negative size is treated as an empty queue.
        this.size = Math.max(0, size);
        this.random = random;
        this.shuffle = shuffle;
        // -1 never matches an index, so the first cycle has no constraint.
        this.order = newOrder(-1);
    }

    private int[] newOrder(int avoidFirst) {
        int[] o = new int[size];
        for (int i = 0; i < size; i++) o[i] = i;
        if (shuffle) {
            for (int i = size - 1; i > 0; i--) {
                // random is used only when shuffling more than one item, so it may be null
                // otherwise.
                int j = random.nextInt(i + 1);
                int t = o[i];
                o[i] = o[j];
                o[j] = t;
            }
            // no back-to-back repeats across the reshuffle boundary
            if (size > 1 && o[0] == avoidFirst) {
                // Swapping with the second slot keeps the order a permutation.
                int t = o[0];
                o[0] = o[1];
                o[1] = t;
            }
        }
        return o;
    }

    public int size() {
        return size;
    }

    /** Current track index, or -1 if empty. */
    public int current() {
        return size == 0 ? -1 : order[pos];
    }

    /** Next element (wraps, reshuffling). -1 if empty. */
    public int next() {
        if (size == 0) return -1;
        if (++pos >= size) {
            // The last item of the finished cycle is avoided as the first of the next one. Without
            // shuffle the natural order simply repeats.
            order = newOrder(order[size - 1]);
            pos = 0;
        }
        return order[pos];
    }

    /** Previous element (stays at the first). -1 if empty. */
    public int previous() {
        if (size == 0) return -1;
        // At the first position it stays put and never steps back into the previous cycle.
        if (pos > 0) pos--;
        return order[pos];
    }

    public int position() {
        return pos;
    }
}
