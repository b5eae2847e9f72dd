package com.allavel.client.platform;

import java.util.ArrayList;
import java.util.List;

/** A scoreboard sidebar: a title and parallel lists of names and scores. */
public final class SidebarView {
    public final Object title;
    public final List<Object> names = new ArrayList<>();
    public final List<Object> scores = new ArrayList<>();

    public SidebarView(Object title) {
        this.title = title;
    }

    /**
     * Index i of names pairs with index i of scores. Both lists are public, so adding to one
     * directly breaks the pairing.
     */
    public void add(Object name, Object score) {
        names.add(name);
        scores.add(score);
    }
}
