package com.allavel.client.hud;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudLayout;
import com.allavel.client.core.hud.HudPlacement;
import com.allavel.client.core.hud.Rect;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.HudEditorUi;
import com.allavel.client.ui.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws every enabled {@link HudModule HUD module}.
 *
 * <p>{@link #renderAll} is the whole pass: skip the frame when there is no
 * player or the user has hidden the HUD, and while the HUD editor is open;
 * otherwise draw the world overlays, then every enabled module in the slot
 * {@link #arrange} settled it into, then toasts.
 */
public final class HudRenderer {
    /** Gap between modules when resolving overlaps. */
    public static final double STACK_GAP = 2;

    /** `true` once this frame's HUD has been drawn by either render point. */
    private static boolean drawnThisFrame;

    private HudRenderer() {}

    /** Reset the once-per-frame latch; call at the start of each frame. */
    public static void beginFrame() {
        drawnThisFrame = false;
    }

    /**
     * HUD render point #1; draws the HUD unless it was already drawn this frame.
     */
    public static void renderBeneathChat(Canvas c) {
        renderOnce(c);
    }

    /**
     * HUD render point #2; draws the HUD unless it was already drawn this frame.
     */
    public static void renderAtEnd(Canvas c) {
        renderOnce(c);
    }

    /** Render the layer unless it already drew this frame. */
    private static void renderOnce(Canvas c) {
        // The latch is set before drawing, so a frame that throws part-way is not drawn again by
        // the second render point; beginFrame must run every frame or the HUD stops drawing.
        if (drawnThisFrame) return;
        drawnThisFrame = true;
        renderAll(c);
    }

    /** Draw the overlays and every enabled module. */
    public static void renderAll(Canvas c) {
        Game game = AllavelClient.game();
        if (!game.hasPlayer() || AllavelClient.platform().hudHidden()) return;
        // The pass is skipped only when a screen is open and the HUD editor reports open; any
        // other screen still gets the HUD.
        if (AllavelClient.platform().currentScreen() != null && HudEditorUi.isOpen()) return;

        // A failing overlay is disabled instead of breaking the frame.
        try {
            // Each overlay has its own try so one failure doesn't skip the others; disabling it
            // stops the same error being logged every frame.
            AllavelClient.modules().lightLevels.render(c);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.error("Light-level overlay failed to render; disabling it", e);
            AllavelClient.modules().lightLevels.setEnabled(false);
        }
        try {
            AllavelClient.modules().waypoints.renderBeacons(c);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.error("Waypoint beacons failed to render; disabling waypoints", e);
            AllavelClient.modules().waypoints.setEnabled(false);
        }
        try {
            AllavelClient.modules().soundRadar.render(c);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.error("Sound indicators failed to render; disabling them", e);
            AllavelClient.modules().soundRadar.setEnabled(false);
        }

        List<HudModule> shown = new ArrayList<>();
        for (HudModule m : AllavelClient.modules().hud()) {
            if (!m.enabled()) continue;
            // layout() doubles as the gate: only modules that lay out are shown.
            try {
                // Layout runs for every enabled module before any rect is placed, and a failing
                // module is dropped from this frame as well as disabled.
                if (m.layout(game)) shown.add(m);
            } catch (RuntimeException e) {
                AllavelClient.LOGGER.error("HUD module {} failed to lay out; disabling it", m.id(), e);
                m.setEnabled(false);
            }
        }
        // The map keeps the order of shown, so modules draw in the order hud() lists them, and
        // toasts after all of them.
        for (Map.Entry<HudModule, Rect> e : arrange(shown, c.width(), c.height()).entrySet()) {
            HudModule m = e.getKey();
            // The frame survives a failing module; the module is disabled.
            try {
                draw(c, m, e.getValue(), game);
            } catch (RuntimeException ex) {
                AllavelClient.LOGGER.error("HUD module {} failed to render; disabling it", m.id(), ex);
                m.setEnabled(false);
            }
        }
        Toast.render(c);
    }

    /**
     * A module's on-screen rect: its placement resolved against the screen,
     * sized by the module's width and height times the placement scale.
     */
    public static Rect bounds(HudModule m, int screenW, int screenH) {
        HudPlacement p = m.placement();
        // Size is scaled before resolving: width 50 at scale 1.5 occupies 75 pixels.
        return HudLayout.toAbsolute(p, m.width() * p.scale(), m.height() * p.scale(), screenW, screenH);
    }

    /**
     * Resolve the whole screen at once: place every rect, then let
     * {@link HudLayout#avoidOverlaps} move them apart. The returned map
     * iterates in the order of {@code modules}.
     */
    public static Map<HudModule, Rect> arrange(List<HudModule> modules, int screenW, int screenH) {
        int n = modules.size();
        Rect[] rects = new Rect[n];
        Anchor[] anchors = new Anchor[n];
        boolean[] auto = new boolean[n];
        for (int i = 0; i < n; i++) {
            HudModule m = modules.get(i);
            rects[i] = bounds(m, screenW, screenH);
            anchors[i] = m.placement().anchor();
            auto[i] = m.state().atDefaultPosition();
        }
        // rects, anchors and auto are parallel by index, and out is read back with the same index.
        Rect[] out = HudLayout.avoidOverlaps(rects, anchors, auto, screenW, screenH, STACK_GAP);
        // A LinkedHashMap keeps list order; a module listed twice keeps its first position but
        // takes the last rect.
        Map<HudModule, Rect> result = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) result.put(modules.get(i), out[i]);
        return result;
    }

    /**
     * Draw one module at {@code r}'s top-left corner, in its own local space
     * scaled by the placement scale.
     */
    public static void draw(Canvas c, HudModule m, Rect r, Game game) {
        float scale = (float) m.placement().scale();
        c.push();
        // pop sits in finally so a throwing render cannot leave the transform pushed for the
        // modules drawn after it.
        try {
            // Translating before scaling keeps r's position in screen pixels while the module
            // draws in unscaled local units.
            c.translate((float) r.x, (float) r.y);
            c.scale(scale);
            m.render(c, game);
        } finally {
            c.pop();
        }
    }
}
