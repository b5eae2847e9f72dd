package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudText;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.EffectView;
import com.allavel.client.platform.Game;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Active effects with time remaining - one compact list, infinite effects pinned
 * to the top, and (on platforms that support it) vanilla's own effect HUD
 * switched off rather than drawn on top of.
 */
public final class PotionsModule extends HudModule {
    private static final int ROW = 20;
    private static final String[] ROMAN = {"", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final BoolSetting showIcons = setting(new BoolSetting("showIcons", true));
    /** Only present on platforms that support hiding vanilla's effect HUD. */
    private final BoolSetting hideVanilla = AllavelClient.game().supports(Game.Feature.VANILLA_EFFECT_HUD)
            ? setting(new BoolSetting("hideVanilla", true)) : null;
    private final ColorSetting timeColor = setting(new ColorSetting("timeColor", 0xFFA3A3A3));

    private final List<EffectView> effects = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<String> times = new ArrayList<>();

    public PotionsModule() {
        super("potions", Category.HUD, "potions", false, false,
                Anchor.MIDDLE_RIGHT, -4, 0);
    }

    /** Whether vanilla's own effect list should be suppressed. */
    public boolean hidesVanilla() {
        // hideVanilla is null on platforms without the feature, so this is always false there.
        return enabled() && hideVanilla != null && hideVanilla.on();
    }

    @Override
    public boolean layout(Game game) {
        // The lists are cleared before any early return, so a false layout leaves nothing from the
        // previous frame.
        effects.clear();
        names.clear();
        times.clear();
        if (!game.hasPlayer()) return false;
        // Copied because the list is sorted in place below.
        List<EffectView> active = new ArrayList<>(game.effects());
        if (active.isEmpty()) return false;
        // Stable order: infinite first, then longest-running first, then name as the
        // final tiebreak so rows never jump between two effects expiring on the same tick.
        active.sort(Comparator.comparingInt((EffectView e) -> e.infinite ? Integer.MAX_VALUE : e.durationTicks)
                .reversed().thenComparing(e -> e.name));
        int maxText = 0;
        for (EffectView e : active) {
            String name = e.name;
            int amp = e.amplifier;
            // Only positive amplifiers get a suffix.
            if (amp > 0) name += " " + (amp < ROMAN.length ? ROMAN[amp] : Integer.toString(amp + 1));
            // Infinite effects have no duration to format and show "**:**".
            String time = e.infinite ? "**:**" : formatTicks(e.durationTicks);
            // effects, names and times stay index-aligned, and render relies on that.
            effects.add(e);
            names.add(name);
            times.add(time);
            maxText = Math.max(maxText, Math.max(w(name), w(time)));
        }
        // Adds a 20 px icon column when icons are on, plus 6 px padding. Text 60 px wide gives 86
        // with icons and 66 without.
        width = (showIcons.on() ? 20 : 0) + maxText + 6;
        // Each effect takes a 20 px row plus 2 px, so 3 effects give 62.
        height = effects.size() * ROW + 2;
        return true;
    }

    /** Formats a remaining duration given in ticks. */
    static String formatTicks(int ticks) {
        return HudText.duration(ticks);
    }

    @Override
    public void render(Canvas c, Game game) {
        drawBackground(c);
        // With icons, text starts at 22: the 16 px icon sits at x 2, followed by a gap.
        int textX = showIcons.on() ? 18 + 4 : 3;
        for (int i = 0; i < effects.size(); i++) {
            int y = 2 + i * ROW;
            if (showIcons.on()) c.effectIcon(effects.get(i), 2, y + 1, 16);
            text(c, names.get(i), textX, y);
            // The time sits 10 px under the name in the same 20 px row.
            text(c, times.get(i), textX, y + 10, timeColor.argb());
        }
    }
}
