// Stand-in for the game's scoreboard (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_1471 {
    /** Scores per objective, by player name; a caller fills them. */
    public final Map<class_1467, Map<String, class_1469>> scores = new HashMap<>();
    /** Teams by member name. */
    public final Map<String, class_1468> teams = new HashMap<>();

    /** The score of a player for an objective, made on first use. */
    public class_1469 score(String player, class_1467 objective) {
        return scores.computeIfAbsent(objective, o -> new LinkedHashMap<>())
                .computeIfAbsent(player, class_1469::new);
    }

    /** The objective's scores, lowest first. */
    public Collection<class_1469> method_4903(class_1467 objective) {
        List<class_1469> list = new ArrayList<>(scores.getOrDefault(objective, Map.of()).values());
        list.sort(Comparator.comparingInt(class_1469::method_4869));
        return list;
    }

    public class_1468 method_4904(String player) {
        return teams.get(player);
    }
}
