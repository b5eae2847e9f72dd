package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.map.ViewProjection;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;

import java.util.Collections;
import java.util.List;

/**
 * Light levels (beta). Marks the blocks around the player where mobs can spawn, in one colour
 * where they always can and another where they only can at night.
 *
 * <p>Spawnability is scanned every {@link #SCAN_TICKS} ticks on a region around the player, and
 * the per-frame path projects the spots to screen space and emits them as ONE batched call
 * ({@link Canvas#fills}), sized by how big a block the camera makes. A key hides and shows them.
 */
public final class LightLevelModule extends Module {

    /** Ticks between light scans. */
    private static final int SCAN_TICKS = 10;
    /** Hard cap on painted spots, so a large radius can't turn into a fill storm. */
    private static final int MAX_SPOTS = 600;

    private final KeySetting key = setting(new KeySetting("lightLevelKey", "key.keyboard.unknown"));
    /** Block radius of the scanned area. */
    private final NumberSetting radius = setting(new NumberSetting("lightLevelRadius", 12, 4, 24, 1, ""));
    private final BoolSetting night = setting(new BoolSetting("lightLevelNight", true));
    /** Per-spot fill colours (translucent, so the ground shows through). User-tunable; ARGB. */
    private final ColorSetting alwaysColor = setting(new ColorSetting("lightLevelAlwaysColor", 0xD0FF3B3B));
    private final ColorSetting nightColor = setting(new ColorSetting("lightLevelNightColor", 0xD0FFD23B));

    private final KeyTrigger trigger = new KeyTrigger(key);
    private boolean hidden;
    private int ticks;
    /** Latest scan: {@code {x, y, z, code}} per spot (1 night only, 2 always). */
    private List<int[]> spots = Collections.emptyList();
    /** Packed rects for the fills call: {@code (x1, y1, x2, y2, color)} × 2 per spot (border, fill). */
    private int[] rects = new int[0];

    public LightLevelModule() {
        super("lightlevels", Category.VISUAL, "fullbright", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    @Override
    protected void onToggle(boolean enabled) {
        // Runs on both enable and disable, so spots from an earlier session are never painted.
        spots = Collections.emptyList();
    }

    @Override
    public void tick(Game game) {
        // The hide key flips visibility only while the module is enabled.
        if (trigger.pressed() && enabled()) {
            hidden = !hidden;
            Toast.show(T.tr(hidden
                    ? "enzonicclient.lightlevels.hidden" : "enzonicclient.lightlevels.shown"));
        }
        if (!enabled() || hidden || !game.hasPlayer()) {
            if (!spots.isEmpty()) {
                spots = Collections.emptyList();
            }
            return;
        }
        // Scans on every tenth active tick. ticks is never reset, so after re-enabling, up to 9
        // ticks can pass with no spots.
        if (ticks++ % SCAN_TICKS == 0) {
            spots = game.spawnSpots(radius.intValue(), MAX_SPOTS);
        }
    }

    /** Paints the spots. No-op when off, hidden or empty. */
    public void render(Canvas c) {
        List<int[]> list = spots; // one snapshot: the tick thread may republish mid-frame
        if (!enabled() || hidden || list.isEmpty()) {
            return;
        }
        Game game = AllavelClient.game();
        ViewProjection view = game.worldView();
        if (view == null) {
            return; // no matrices this frame
        }
        // Packed: 2 rects (5 ints each) per spot — the outline quad, then the fill inset by 1.
        if (rects.length < list.size() * 10) {
            rects = new int[list.size() * 10];
        }
        int n = 0;
        int always = alwaysColor.argb();
        int nightOnly = nightColor.argb();
        for (int[] s : list) {
            // Night-only spots are skipped when the night setting is off. n counts written rects,
            // so skipped spots leave no holes.
            if (s[3] == 1 && !night.on()) {
                continue;
            }
            double cx = s[0] + 0.5;
            // a hair above the block top so the marker isn't coplanar with the ground
            double y = s[1] + 0.02;
            double cz = s[2] + 0.5;
            double[] p = view.project(cx, y, cz);
            if (p == null || !view.onScreen(p[0], p[1], 8)) {
                continue;
            }
            // half a block projected → the square's half-size in pixels at this depth: the marker
            // shrinks to a dot at long range and stays a crisp swatch up close
            double[] edge = view.project(cx + 0.5, y, cz);
            // When the edge point doesn't project, size falls back to 2, giving half = 1. An edge
            // 12 pixels away gives size 6 and half 3: a 6-pixel swatch inside an 8-pixel border.
            double size = edge == null ? 2 : Math.hypot(edge[0] - p[0], edge[1] - p[1]) * 0.5;
            // half is kept between 1 and 4, so swatches are 2 to 8 pixels wide.
            int half = (int) Math.max(1, Math.min(4, Math.round(size / 2)));
            int x = (int) Math.round(p[0]);
            int yy = (int) Math.round(p[1]);
            // n counts rects, two per spot, at 5 ints each.
            int o = n * 5;
            // dark one-pixel border
            rects[o] = x - half - 1;
            rects[o + 1] = yy - half - 1;
            rects[o + 2] = x + half + 1;
            rects[o + 3] = yy + half + 1;
            rects[o + 4] = 0x90000000;
            // centre swatch with the user's colour
            rects[o + 5] = x - half;
            rects[o + 6] = yy - half;
            rects[o + 7] = x + half;
            rects[o + 8] = yy + half;
            rects[o + 9] = s[3] == 2 ? always : nightOnly;
            n += 2;
        }
        if (n == 0) {
            return;
        }
        // Copied to locals the lambda can capture. count is the number of rects, not spots.
        int count = n;
        int[] packed = rects;
        c.nextLayer();
        c.batch(() -> c.fills(packed, count));
    }
}
