package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.Platform;
import com.allavel.client.platform.SidebarView;

/**
 * Resizable/movable view of the right-side scoreboard.
 *
 * <p>The sidebar objective is captured via {@link #captureSidebar} and
 * redrawn here as an ordinary hud widget.
 */
public final class ScoreboardModule extends HudModule {

    /** Age after which a captured sidebar counts as gone (server switch,
     *  world change) and nothing is shown. */
    private static final long STALE_MS = 250;

    private final BoolSetting hide = setting(new BoolSetting("hideSidebar", false));
    private final BoolSetting hideNumbers = setting(new BoolSetting("hideScores", true));

    /** Capture from the render thread (mixin), read in layout()/render(). */
    private volatile Object objective;
    /**
     * objective is written before capturedAt, and layout reads objective first.
     */
    private volatile long capturedAt;

    private SidebarView view;
    private int titleW;

    public ScoreboardModule() {
        super("scoreboard", Category.HUD, "scoreboard", false, true, Anchor.MIDDLE_RIGHT, -2, 0);
    }

    @Override
    public boolean beta() {
        return true;
    }

    /**
     * Take the sidebar objective from the mixin. Returns true when the
     * module is enabled and takes over the sidebar, false otherwise.
     */
    public boolean captureSidebar(Object objective) {
        if (!enabled()) {
            return false;
        }
        this.objective = objective;
        capturedAt = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean layout(Game game) {
        // Cleared first so render draws nothing whenever layout bails out.
        view = null;
        if (hide.on()) {
            return false;
        }
        Object o = objective;
        // The mixin captures again while the sidebar is drawn. Nothing captured for over 250 ms
        // means it is gone.
        if (o == null || System.currentTimeMillis() - capturedAt > STALE_MS) {
            return false;
        }
        view = game.sidebar(o);
        if (view == null) {
            return false;
        }
        Platform p = AllavelClient.platform();
        titleW = p.richTextWidth(view.title);
        int maxW = titleW;
        // Measured once for all rows.
        int colon = w(": ");
        for (int i = 0; i < view.names.size(); i++) {
            // With scores hidden, score stays null, so no colon width is added.
            Object score = hideNumbers.on() ? null : view.scores.get(i);
            int sw = (score == null) ? 0 : p.richTextWidth(score);
            // The "colon" only appears when both sides are present.
            maxW = Math.max(maxW, p.richTextWidth(view.names.get(i))
                    + (sw > 0 ? colon + sw : 0));
        }
        // 2 px padding on each side.
        width = maxW + 4;
        // One 9 px row for the title plus one per name, plus 2, e.g. 3 names give 38.
        height = (view.names.size() + 1) * 9 + 2;
        return true;
    }

    @Override
    public void render(Canvas c, Game game) {
        SidebarView v = view;
        if (v == null) {
            return;
        }
        Platform p = AllavelClient.platform();
        // Title band a shade darker than the body—only drawn if the
        // background is enabled at all.
        if (background.on()) {
            // The title band is the top 10 px; the body fill starts below it.
            c.fill(0, 0, width, 10, darker(backgroundColor.argb()));
            c.fill(0, 10, width, height, backgroundColor.argb());
        }
        // Centered using the title width measured in layout.
        c.richText(v.title, (width - titleW) / 2, 1, textColor.argb(), shadow.on());
        for (int i = 0; i < v.names.size(); i++) {
            int y = (i + 1) * 9 + 2;
            c.richText(v.names.get(i), 2, y, textColor.argb(), shadow.on());
            Object score = hideNumbers.on() ? null : v.scores.get(i);
            if (score != null) {
                // Right-aligned with a 2 px margin; scores are always white, not textColor.
                c.richText(score, width - 2 - p.richTextWidth(score), y, 0xFFFFFFFF, shadow.on());
            }
        }
    }

    /** The title band, slightly more opaque than the body.
     *  Pure ARGB math so it runs without a {@link Canvas}. */
    private static int darker(int argb) {
        // Alpha is raised by 0x1A and capped at 0xFF, e.g. 0x80 becomes 0x9A and 0xF0 becomes
        // 0xFF. RGB is unchanged.
        int a = Math.min(0xFF, (argb >>> 24) + 0x1A);
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
