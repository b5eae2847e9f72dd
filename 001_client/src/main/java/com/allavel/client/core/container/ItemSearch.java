package com.allavel.client.core.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Space-separated multi-word search.
 *
 * <p>Multiple words are AND-combined rather than concatenated: typing {@code "iron sword"}
 * finds items whose name contains both words in any order.
 *
 * <p>A token beginning with {@code @} filters by namespace (mod id), and may be combined
 * with words: {@code "@enz sword"}. The id is matched both as namespace:path and with
 * underscores read as spaces, so {@code "iron sword"} also finds {@code iron_sword}.
 * Pure string maths, so it is unit-testable off Minecraft.
 */
public final class ItemSearch {

    private final String[] words;

    public ItemSearch(String query) {
        List<String> out = new ArrayList<>();
        if (query != null) {
            // Lowercased once here. Splitting a blank query yields one empty token, dropped below,
            // so a null or blank query gives no words.
            for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (!w.isEmpty()) out.add(w);
            }
        }
        this.words = out.toArray(new String[0]);
    }

    public boolean empty() {
        return words.length == 0;
    }

    public boolean matches(String name, String id) {
        if (words.length == 0) return false; // an empty search matches nothing, not everything

        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String i = id == null ? "" : id.toLowerCase(Locale.ROOT);
        int colon = i.indexOf(':');
        // An id without a colon counts as the minecraft namespace, so "@minecraft" matches
        // "stone".
        String namespace = colon < 0 ? "minecraft" : i.substring(0, colon);
        String path = colon < 0 ? i : i.substring(colon + 1);

        for (String w : words) {
            if (w.startsWith("@")) {
                // A bare "@" filters nothing.
                if (w.length() > 1 && !namespace.startsWith(w.substring(1))) return false;
                continue;
            }
            // Each word must appear somewhere. The first word that does not rejects the item.
            if (n.contains(w) || i.contains(w) || path.replace('_', ' ').contains(w)) continue;
            return false;
        }
        return true;
    }
}
