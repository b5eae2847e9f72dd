package com.allavel.client.platform;

import com.allavel.client.core.container.MouseTweaks;

/** A container screen's slot layout for mouse tweaks. */
public interface TweakView extends MouseTweaks.Menu {
    /** Index of the grid slot under a screen point, or -1. */
    int slotAt(double px, double py);

    /** Center point of a grid slot. */
    int[] slotCenter(int slot);

    boolean stillOpen();

    boolean covered();

    ItemView view(int slot);
}
