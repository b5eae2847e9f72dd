/*
 * Builds a HUD panel that shows the held item and each worn armor piece, with a count or
 * durability label beside each one. layout() clears and refills two parallel lists, stacks and
 * labels, then sizes the panel from them. render() draws straight from those lists and derives
 * cell sizes from the width that layout() set. So layout() has to run before render(), under the
 * same settings. layout() returns false when there is no player or nothing to show.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.Palette;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.ItemView;

import java.util.ArrayList;
import java.util.List;

public final class ArmorModule extends HudModule {
    /**
     * Pitch of one item slot: the 16-pixel icon that the size math assumes, plus 2 pixels of
     * spacing.
     */
    private static final int ROW = 18;

    private final ChoiceSetting durability = setting(new ChoiceSetting("durability", "value", "value", "percent", "none"));
    private final ChoiceSetting orientation = setting(new ChoiceSetting("orientation", "vertical", "vertical", "horizontal"));
    private final BoolSetting showHeld = setting(new BoolSetting("showHeld", true));

    /**
     * stacks and labels are filled together by add(), so index i in labels always belongs to index
     * i in stacks.
     */
    private final List<ItemView> stacks = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    public ArmorModule() {
        super("armor", Category.HUD, "armor", false, false, Anchor.BOTTOM_RIGHT, -4, -40);
    }

    @Override
    public boolean layout(Game game) {
        stacks.clear();
        labels.clear();
        // Both lists are already cleared at this point, so a later render sees empty lists rather
        // than the previous frame's items.
        if (!game.hasPlayer()) return false;
        if (showHeld.on()) add(game.mainHand());
        for (ItemView piece : game.armor()) add(piece);
        if (stacks.isEmpty()) return false;

        int maxText = 0;
        for (String l : labels) maxText = Math.max(maxText, w(l));
        if (orientation.is("vertical")) {
            // Icon, then a 3-pixel gap and the widest label (only if any label is non-empty), then
            // padding; e.g. maxText 20 with 5 stacks gives width 16+3+20+4=43 and height
            // 5*18+2=92.
            width = 16 + (maxText > 0 ? 3 + maxText : 0) + 4;
            height = stacks.size() * ROW + 2;
        } else {
            // Each cell is at least ROW wide, but it widens to fit the widest label plus 4; e.g.
            // maxText 30 gives cells of 34.
            int cell = Math.max(ROW, maxText + 4);
            width = stacks.size() * cell + 4;
            height = 16 + (maxText > 0 ? 11 : 0) + 4;
        }
        return true;
    }

    private void add(ItemView stack) {
        if (stack == null) return;
        stacks.add(stack);
        labels.add(label(stack));
    }

    private String label(ItemView stack) {
        // Items without durability show their stack count only when it is above one; otherwise the
        // label is empty, and render skips empty labels.
        if (durability.is("none") || !stack.damageable()) return stack.count > 1 ? Integer.toString(stack.count) : "";
        int max = stack.maxDamage, left = max - stack.damage;
        // For example, maxDamage 250 and damage 50 leave 200, shown as "200", or as "80%" in
        // percent mode.
        return durability.is("percent") ? Math.round(left * 100f / max) + "%" : Integer.toString(left);
    }

    private int color(ItemView stack) {
        if (!stack.damageable()) return textColor.argb();
        // Remaining fraction picks the colour: 30 left of 250 is 0.12, which is DANGER; 80 of 250
        // is 0.32, which is WARNING; anything above 0.35 keeps the normal text colour.
        float fraction = (float) (stack.maxDamage - stack.damage) / stack.maxDamage;
        Palette p = AllavelClient.modules().general.colors();
        if (fraction <= 0.15f) return p.pick(Palette.Role.DANGER, 0xFFEF4444);
        if (fraction <= 0.35f) return p.pick(Palette.Role.WARNING, 0xFFFACC15);
        return textColor.argb();
    }

    @Override
    public void render(Canvas c, Game game) {
        drawBackground(c);
        boolean vertical = orientation.is("vertical");
        // Horizontal cells are recovered by undoing layout's width = size*cell + 4.
        int cell = vertical ? ROW : (width - 4) / stacks.size();
        for (int i = 0; i < stacks.size(); i++) {
            ItemView stack = stacks.get(i);
            String label = labels.get(i);
            if (vertical) {
                int y = 2 + i * ROW;
                c.item(stack, 2, y);
                // x 21 is the 2-pixel margin, plus the 16-pixel icon, plus the 3-pixel gap
                // reserved in layout().
                if (!label.isEmpty()) text(c, label, 21, y + 4, color(stack));
            } else {
                int x = 2 + i * cell;
                // Centres the 16-pixel icon in its cell and centres the label under it at y 20,
                // inside the 11 extra pixels of height that layout() adds.
                c.item(stack, x + (cell - 16) / 2, 2);
                if (!label.isEmpty()) text(c, label, x + (cell - w(label)) / 2, 20, color(stack));
            }
        }
    }
}
