package com.allavel.client.core.input;

/**
 * Umschalt-Verriegelung: der Zustand wechselt, wenn sich die Tastendruck-Zählung um eine
 * ungerade Zahl geändert hat; bei einer anderen Taste startet er aus.
 */
public final class KeyLatch {

    private String key;
    private int seen;
    private boolean on;

    /**
     * Aktualisiert die Verriegelung mit der aktuellen Taste und ihrer Druck-Zählung.
     * Wechselt die Taste (oder ist sie null), wird die Zählung übernommen und der Zustand ist aus.
     *
     * @param keyName    Name der Taste (null = keine Taste)
     * @param pressCount bisherige Anzahl der Drücke dieser Taste
     * @return true, wenn der Zustand an ist
     */
    public boolean update(String keyName, int pressCount) {
        // A new or null key only records the count, so the first call for a key never toggles.
        if (keyName == null || !keyName.equals(key)) {
            key = keyName;
            seen = pressCount;
            on = false;
            return false;
        }
        // Only the parity of the change matters: 3 → 6 toggles, 3 → 5 does not. & 1 also gives the
        // right parity for negative or overflowed differences.
        if (((pressCount - seen) & 1) != 0) {
            on = !on;
        }
        seen = pressCount;
        return on;
    }

    /** Aktueller Zustand ohne Aktualisierung. */
    public boolean on() {
        return on;
    }

    /** Vergisst die Taste und schaltet aus. */
    public void release() {
        key = null;
        on = false;
    }
}
