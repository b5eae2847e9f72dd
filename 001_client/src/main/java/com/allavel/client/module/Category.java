/*
 * Three module groupings; label() looks up a translation key built from the lowercased constant
 * name.
 */
package com.allavel.client.module;

import java.util.Locale;

/** Module grouping. */
public enum Category {
    HUD, GAMEPLAY, VISUAL;

    public String label() {
        return com.allavel.client.ui.T.tr("enzonicclient.category." + name().toLowerCase(Locale.ROOT));
    }
}
