package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.anim.Animation;
import com.allavel.client.core.hud.Rect;
import com.allavel.client.core.util.Colors;
import com.allavel.client.platform.Canvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

/**
 * Per-screen immediate-mode state: the frame's canvas, pointer and clock, plus the hit regions the
 * widgets register while drawing. Input is dispatched against the regions of the last drawn frame.
 */
public final class Ui {

    /** Receives the pointer while a drag region is held. */
    public interface Drag {
        void to(double mx, double my);
    }

    /** A hit rectangle with its handler: an IntConsumer (click), a Drag or a DoubleConsumer (scroll). */
    private record Region(Rect box, Object handler) {}

    public Canvas c;
    public int mx, my;
    /** {@link System#nanoTime()} sampled once in {@link #begin}. */
    public long now;
    /** Opacity multiplied into {@link #col}/{@link #textCol}, for fading views. */
    public double alpha = 1.0;
    /** When false, nothing counts as hovered and no region is registered. */
    public boolean interactive = true;

    /**
     * Click and drag regions share one list in registration order, so the newest one wins a press
     * wherever they overlap.
     */
    private final List<Region> presses = new ArrayList<>();
    private final List<Region> scrolls = new ArrayList<>();
    private final Map<String, Animation> anims = new HashMap<>();
    /** Kept across frames: the handler, not the region, lives until the release. */
    private Drag active;
    private Rect blocker;
    private boolean overlay;

    /** Starts a frame: stores the canvas, pointer and clock, and drops the last frame's regions. */
    public void begin(Canvas c, int mouseX, int mouseY) {
        this.c = c;
        this.mx = mouseX;
        this.my = mouseY;
        this.now = System.nanoTime();
        alpha = 1.0;
        interactive = true;
        blocker = null;
        overlay = false;
        presses.clear();
        scrolls.clear();
    }

    /** The area (a popup) under which nothing counts as hovered; null clears it. */
    public void setBlocker(Rect r) {
        blocker = r;
    }

    /** From here on the widgets belong to the popup, so the blocker no longer applies. */
    public void beginOverlay() {
        overlay = true;
    }

    /** {@code argb} with its alpha scaled by {@link #alpha}. */
    public int col(int argb) {
        return Colors.fade(argb, alpha);
    }

    /** {@link #col} for text, kept above the alpha the font renderer would draw as opaque. */
    public int textCol(int argb) {
        return Draw.textAlpha(col(argb));
    }

    /** Whether the pointer is over the rectangle (half-open), and not behind the blocker. */
    public boolean hover(int x, int y, int w, int h) {
        if (!interactive) return false;
        if (!overlay && blocker != null && blocker.contains(mx, my)) return false;
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * An eased value per key moving towards {@code target}. The first call starts at the target, so
     * nothing animates on a screen's first frame; reduced motion jumps straight to it.
     */
    public double anim(String key, double target, long durationMs) {
        Animation a = anims.get(key);
        if (a == null) {
            anims.put(key, new Animation(target, durationMs));
            return target;
        }
        if (AllavelClient.isReady() && AllavelClient.modules().general.reducedMotion()) {
            a.snapTo(target);
            return target;
        }
        a.animateTo(target, now);
        return a.value(now);
    }

    /** A press region; the handler gets the mouse button and runs during {@link #dispatchPress}. */
    public void click(int x, int y, int w, int h, IntConsumer onPress) {
        if (interactive) presses.add(new Region(new Rect(x, y, w, h), onPress));
    }

    /** A drag region: a left press inside applies at once, and the drag follows until release. */
    public void drag(int x, int y, int w, int h, Drag onDrag) {
        if (interactive) presses.add(new Region(new Rect(x, y, w, h), onDrag));
    }

    /** A wheel region; the handler gets the amount in notches (positive is up). */
    public void scroll(int x, int y, int w, int h, DoubleConsumer onScroll) {
        if (interactive) scrolls.add(new Region(new Rect(x, y, w, h), onScroll));
    }

    public boolean dragging() {
        return active != null;
    }

    /** Runs the newest region under the pointer; false when none took the press. */
    public boolean dispatchPress(double x, double y, int button) {
        for (int i = presses.size() - 1; i >= 0; i--) {
            Region r = presses.get(i);
            if (!r.box().contains(x, y)) continue;
            if (r.handler() instanceof Drag d) {
                // Drags only follow the left button; other buttons go to what lies beneath.
                if (button != 0) continue;
                active = d;
                d.to(x, y);
            } else {
                ((IntConsumer) r.handler()).accept(button);
            }
            return true;
        }
        return false;
    }

    /** Ends the active drag; true if there was one. */
    public boolean dispatchRelease() {
        boolean had = active != null;
        active = null;
        return had;
    }

    /** Feeds the pointer to the active drag; false when nothing is being dragged. */
    public boolean dispatchDrag(double x, double y) {
        if (active == null) return false;
        active.to(x, y);
        return true;
    }

    /** Gives the wheel to the newest scroll region under the pointer. */
    public boolean dispatchScroll(double x, double y, double amount) {
        for (int i = scrolls.size() - 1; i >= 0; i--) {
            Region r = scrolls.get(i);
            if (r.box().contains(x, y)) {
                ((DoubleConsumer) r.handler()).accept(amount);
                return true;
            }
        }
        return false;
    }
}
