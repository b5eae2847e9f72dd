package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.ItemCount;
import com.allavel.client.platform.ItemView;

/**
 * Item counter: a HUD readout of how many of a selectable item you carry, with the icon alongside
 * (totems included when the platform exposes them). Reuses the platform's opaque {@link ItemView}
 * so it renders via {@link Canvas#item} without the core touching a loader item type.
 */
public final class ItemCounterModule extends HudModule {

    /**
     * Width reserved for the item icon. layout and render both offset the count text by it.
     */
    private static final int S = 16;

    /**
     * "totems" is offered only when the platform supports it. The default "arrows" exists in both
     * lists.
     */
    private final ChoiceSetting item = setting(AllavelClient.game().supports(Game.Feature.TOTEMS)
            ? new ChoiceSetting("item", "arrows", "arrows", "totems", "gapples", "pearls", "held")
            : new ChoiceSetting("item", "arrows", "arrows", "gapples", "pearls", "held"));

    private ItemView shown;
    private String count = "";

    public ItemCounterModule() {
        super("itemcounter", "itemcounter", false, Anchor.BOTTOM_RIGHT, -4, -4);
    }

    @Override
    public boolean layout(Game game) {
        if (!game.hasPlayer()) {
            return false;
        }
        ItemCount result = game.countItems(item.get());
        // A null count hides the module for this frame.
        if (result == null) {
            return false;
        }
        shown = result.shown;
        count = Integer.toString(result.total);
        // Padding 2 + icon 16 + gap 4 + text + padding 4. For example, a 12-pixel-wide count gives
        // 38.
        width = 2 + S + 4 + w(count) + 4;
        height = 20;
        return true;
    }

    @Override
    public void render(Canvas c, Game game) {
        drawBackground(c);
        c.item(shown, 2, 2);
        // Same x offset as in layout, so the text lands right after the icon gap.
        text(c, count, 2 + S + 4, 6);
    }
}
