package com.allavel.client.ui;

import com.allavel.client.core.util.Colors;
import com.allavel.client.platform.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Short messages drawn over the HUD for a few seconds. {@link #show} may be called from any thread
 * (the screenshot worker does); {@link #render} runs in the HUD pass, after every module.
 */
public final class Toast {
    /** Matches the explicit 2500 ms several callers pass. */
    private static final long DEFAULT_MS = 2500L;
    /** Only the newest few are drawn; older ones keep counting down unseen. */
    private static final int MAX_SHOWN = 4;
    private static final int H = 16;
    private static final long FADE_IN_MS = 150L, FADE_OUT_MS = 250L;

    private record Entry(String text, long start, long end) {}

    /** Guarded by itself: written from any thread, read and pruned on the render thread. */
    private static final List<Entry> LIVE = new ArrayList<>();

    private Toast() {}

    public static void show(String text) {
        show(text, DEFAULT_MS);
    }

    /** Queues {@code text} for {@code millis} ms of wall-clock time from now. Null or empty text is ignored. */
    public static void show(String text, long millis) {
        if (text == null || text.isEmpty()) return;
        long now = System.currentTimeMillis();
        synchronized (LIVE) {
            LIVE.add(new Entry(text, now, now + Math.max(1L, millis)));
        }
    }

    /** Draws the live toasts top-centre, below the boss bar, and drops the expired ones. */
    public static void render(Canvas c) {
        long now = System.currentTimeMillis();
        List<Entry> shown;
        synchronized (LIVE) {
            LIVE.removeIf(e -> now >= e.end());
            if (LIVE.isEmpty()) return;
            shown = new ArrayList<>(LIVE.subList(Math.max(0, LIVE.size() - MAX_SHOWN), LIVE.size()));
        }
        c.nextLayer();
        int maxW = Math.min(c.width() - 16, 320);
        int y = 28;
        for (Entry e : shown) {
            // Fades in over the first 150 ms and out over the last 250 ms.
            double a = Math.min(1.0, Math.min((now - e.start()) / (double) FADE_IN_MS,
                    (e.end() - now) / (double) FADE_OUT_MS));
            String text = Draw.ellipsize(e.text(), Math.max(0, maxW - 16));
            int w = Draw.textWidth(text) + 16;
            int x = (c.width() - w) / 2;
            Draw.roundBox(c, x, y, x + w, y + H, 4, Colors.fade(0xF20C0C0C, a), Colors.fade(0xFF262626, a));
            c.fill(x + 3, y + 4, x + 5, y + H - 4, Colors.fade(0xFF22C55E, a));
            c.text(text, x + 10, y + 4, Draw.textAlpha(Colors.fade(0xFFF5F5F5, a)), false);
            y += H + 4;
        }
    }
}
