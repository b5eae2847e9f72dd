package com.allavel.client.platform;

/**
 * A HUD-facing inventory count: the item view to show plus the total count of that item.
 */
public final class ItemCount {
    public final ItemView shown;
    public final int total;

    /**
     * Values are stored as given; nothing ties total to shown.count.
     */
    public ItemCount(ItemView shown, int total) {
        this.shown = shown;
        this.total = total;
    }
}
