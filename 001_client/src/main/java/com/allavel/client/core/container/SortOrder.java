package com.allavel.client.core.container;

import java.util.Comparator;
import java.util.Map;

/** Die Sortier-Reihenfolge fuer Inventare. Bei gleichem Rang wird nach Sortiername, Typ und Schluessel
 *  entschieden, so dass das Ergebnis voellig eindeutig ist. */
public enum SortOrder {

    /**
     * Every order ends in the same name, type and key tie-break, so equal ranks never depend on
     * input order.
     */
    CATEGORY("sortCategory"),   // nach Kategorie, dann nach Name
    NAME("sortName"),           // nach Sortiername
    AMOUNT("sortAmount");       // Gegenstaende mit grosser Gesamtmenge nach vorn, dann nach Name

    /** Gespeicherte Kennung der Reihenfolge. */
    public final String id;

    SortOrder(String id) { this.id = id; }

    /** Die Reihenfolge zur gespeicherten Kennung; unbekannte Werte ergeben {@link #CATEGORY}. */
    public static SortOrder of(String id) {
        for (SortOrder order : values()) {
            if (order.id.equals(id)) return order;
        }
        // A null or unknown id never equals a constant's id, so it falls through to CATEGORY.
        return CATEGORY;
    }

    /** Die volle Rangfolge als Vergleicher; {@code totals} enthaelt fuer {@link #AMOUNT} die Gesamtmenge jedes Gegenstands. */
    Comparator<ItemSnap> comparator(Map<String, Integer> totals) {
        Comparator<ItemSnap> byName = new Comparator<ItemSnap>() {
            @Override
            public int compare(ItemSnap a, ItemSnap b) {
                int c = a.sortName().compareTo(b.sortName());
                if (c != 0) return c;
                // Type and then key break ties between equal sort names, so no two distinct
                // snapshots compare as equal and the plan is repeatable.
                c = a.type.compareTo(b.type);
                return c != 0 ? c : a.key.compareTo(b.key);
            }
        };
        switch (this) {
            case NAME:
                return byName;
            case AMOUNT:
                return new Comparator<ItemSnap>() {
                    @Override
                    public int compare(ItemSnap a, ItemSnap b) {
                        // The arguments are swapped so larger totals sort first. totals must hold
                        // every compared key, or unboxing the missing entry throws a
                        // NullPointerException.
                        int c = Integer.compare(totals.get(b.key), totals.get(a.key));
                        return c != 0 ? c : byName.compare(a, b);
                    }
                };
            default:
                return new Comparator<ItemSnap>() {
                    @Override
                    public int compare(ItemSnap a, ItemSnap b) {
                        int c = Integer.compare(a.category, b.category);
                        return c != 0 ? c : byName.compare(a, b);
                    }
                };
        }
    }
}
