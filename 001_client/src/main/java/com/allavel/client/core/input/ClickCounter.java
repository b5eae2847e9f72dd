package com.allavel.client.core.input;

/**
 * Zählt Klicks innerhalb eines gleitenden Zeitfensters auf einem Ringpuffer fester Größe.
 */
public final class ClickCounter {

    private final long windowMs;
    /**
     * Ring buffer of click times. Valid entries run from head for size slots, wrapping at the
     * array end.
     */
    private final long[] times;
    private int head;
    private int size;

    /**
     * @param windowMs Fensterlänge in Millisekunden, größer 0
     * @param capacity maximale Einträge im Puffer, größer 0 (bei vollem Puffer wird der älteste verworfen)
     */
    public ClickCounter(long windowMs, int capacity) {
        if (windowMs <= 0) {
            throw new IllegalArgumentException("windowMs must be > 0");
        }
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        this.windowMs = windowMs;
        this.times = new long[capacity];
    }

    /** Fenster von einer Sekunde mit 128 Einträgen. */
    public ClickCounter() {
        this(1000L, 128);
    }

    /** Zeichnet einen Klick zum Zeitpunkt {@code nowMs} auf. */
    public synchronized void click(long nowMs) {
        // Evicting before the full check means a full buffer only drops an entry still inside the
        // window, so the count caps at capacity.
        evict(nowMs);
        if (size == times.length) {
            // Puffer voll: ältesten Eintrag verwerfen
            head = (head + 1) % times.length;
            size--;
        }
        times[(head + size) % times.length] = nowMs;
        size++;
    }

    /** Anzahl der Klicks im Fenster bis {@code nowMs}. */
    public synchronized int count(long nowMs) {
        evict(nowMs);
        return size;
    }

    /** Leert den Puffer. */
    public synchronized void clear() {
        head = 0;
        size = 0;
    }

    /**
     * A click exactly windowMs old is dropped: with 1000 ms, a click at 0 counts at 999 but not at
     * 1000. Times must not decrease, since only the front is checked.
     */
    private void evict(long nowMs) {
        // Aus dem Fenster gefallene Einträge von vorn entfernen
        while (size > 0 && nowMs - times[head] >= windowMs) {
            head = (head + 1) % times.length;
            size--;
        }
    }
}
