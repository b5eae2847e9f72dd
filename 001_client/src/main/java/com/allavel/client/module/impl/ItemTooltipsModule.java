package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.ItemView;
import com.allavel.client.ui.Draw;

import java.util.List;

/**
 * Enhanced item tooltips: a <b>container preview panel</b> when hovering a container item, a
 * <b>durability remaining</b> line, and an <b>enchant max-level</b> annotation. All render through
 * {@link Canvas}.
 */
public final class ItemTooltipsModule extends Module {

    /**
     * Cell pitch in pixels. Tints are drawn CELL - 1 wide, which leaves a 1-pixel gap between
     * cells.
     */
    private static final int CELL = 18;

    private final BoolSetting shulker = setting(new BoolSetting("shulkerPreview", true));
    private final BoolSetting durability = setting(new BoolSetting("durabilityLine", true));
    private final BoolSetting enchantMax = setting(new BoolSetting("enchantMaxLevel", true));

    public ItemTooltipsModule() {
        super("itemtooltips", Category.VISUAL, "itemcounter", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    /** Render the durability line for damageable items. */
    public boolean durability() {
        return enabled() && durability.on();
    }

    /** Annotate enchantments with their maximum level. */
    public boolean enchantMax() {
        return enabled() && enchantMax.on();
    }

    /** {@code true} when the container preview is on and {@code screen} is a slot screen. */
    public boolean appliesTo(Object screen) {
        return enabled() && shulker.on() && AllavelClient.platform().slotScreen(screen);
    }

    /**
     * When hovering a container item, draws a translucent grid panel of the contained items next
     * to the cursor, gated by {@link #appliesTo}.
     */
    public void render(Object screen, Canvas c, int mouseX, int mouseY) {
        if (!appliesTo(screen)) {
            return;
        }
        ItemView hovered = AllavelClient.platform().hoveredItem(screen);
        if (hovered == null) {
            return;
        }
        Game game = AllavelClient.game();
        List<ItemView> items = game.containerContents(hovered);
        // null means the hovered item has no contents to preview.
        if (items == null) {
            return;
        }
        int cols = 9;
        // Ceiling division: 27 items give 3 rows and 10 give 2. An empty list gives 0 rows, so
        // only the 8-pixel padded frame is drawn.
        int rows = (items.size() + cols - 1) / cols;
        // 9 columns × 18 + 8 padding = 170 pixels wide.
        int w = cols * CELL + 8;
        int h = rows * CELL + 8;
        int x = mouseX + 12;
        // The panel prefers to sit above and right of the cursor. If that would cross the top
        // edge, it flips to the left and below.
        int y = mouseY - 12 - h - 4;
        if (y < 2) {
            x = mouseX - 12 - w;
            y = mouseY - 12;
        }
        // Clamped to a 2-pixel screen margin. When the canvas is smaller than the panel, max wins
        // and the panel pins to 2, keeping its top-left corner visible.
        x = Math.max(2, Math.min(x, c.width() - w - 2));
        y = Math.max(2, Math.min(y, c.height() - h - 2));

        c.push();
        c.raise(500); // above the native tooltip / container UI
        c.nextLayer();
        Draw.roundBox(c, x, y, x + w, y + h, 3, 0xF0100010, 0xFF5000A0);
        // recessed cell tints first, then the items on top — so an oversized block model in one cell
        // can never be pushed behind a neighbour's tint.
        for (int i = 0; i < rows * cols; i++) {
            int sx = x + 4 + (i % cols) * CELL;
            int sy = y + 4 + (i / cols) * CELL;
            c.fill(sx, sy, sx + CELL - 1, sy + CELL - 1, 0x60FFFFFF);
        }
        c.nextLayer();
        for (int i = 0; i < items.size(); i++) {
            ItemView v = items.get(i);
            // A null entry still uses its index, so later items keep their slot positions.
            if (v == null) {
                continue;
            }
            int sx = x + 4 + (i % cols) * CELL;
            int sy = y + 4 + (i / cols) * CELL;
            c.item(v, sx, sy);
            c.itemOverlay(v, sx, sy); // durability bar / count
        }
        c.pop();
    }
}
