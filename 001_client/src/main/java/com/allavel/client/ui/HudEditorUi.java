package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.config.ConfigManager;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.hud.HudLayout;
import com.allavel.client.core.hud.HudPlacement;
import com.allavel.client.core.hud.Rect;
import com.allavel.client.core.hud.Snapping;
import com.allavel.client.core.util.Colors;
import com.allavel.client.hud.HudRenderer;
import com.allavel.client.input.Keys;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.UiRoot;

import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * The HUD editor: the live game stays on screen (dimmed) with every enabled
 * element at its real size, plus an information layer — outlines, drag and
 * resize handles, snap guides. Three ways to change geometry:
 *
 *   <ul>
 *     <li>drag a body to move (Shift frees from snapping)</li>
 *     <li>drag a corner handle to resize (rounded to 5% steps, or snapping
 *         to other elements / centre lines)</li>
 *     <li>a floating panel for the selection: a size slider resizing from
 *         the anchored corner, and a reset</li>
 *   </ul>
 */
public final class HudEditorUi implements UiRoot
{
    private static final double SNAP_THRESHOLD = 4.0;
    private static final double SCALE_STEP = 0.1;
    private static final int HANDLE = 4;      // handle square edge, px
    private static final int HANDLE_GRAB = 4; // grab distance from a corner, px
    private static final int PANEL_H = 22;

    private static boolean open;

    private final MenuUi parent;
    private final Ui ui = new Ui();

    private int width;
    private int height;

    private final Map<HudModule, Rect> rects = new LinkedHashMap<>();
    private final Map<HudModule, Boolean> emptyElements = new LinkedHashMap<>();

    private HudModule dragging;
    private HudModule resizing;
    private HudModule selected;
    private double grabX;
    private double grabY;
    private double fixedX;          // resize: the corner that stays put
    private double fixedY;
    private int dirX;
    private int dirY;
    private List<Snapping.Guide> guides = java.util.Collections.emptyList();

    private final NumberSetting sizeSlider = new NumberSetting("size", 100, 50, 300, 5, "%");

    public HudEditorUi(MenuUi parent)
    {
        this.parent = parent;
    }

    public static boolean isOpen()
    {
        return open;
    }

    @Override
    public void init(int width, int height)
    {
        this.width = width;
        this.height = height;
        if (!open) AllavelClient.LOGGER.info("Allavel HUD editor opened over the live game");
        // open is static and shared by every instance. Only the first init while closed writes the
        // log line.
        open = true;
    }

    private void done()
    {
        AllavelClient.platform().setScreen(AllavelClient.platform().wrap(parent));
    }

    private void layoutAll()
    {
        Game g = AllavelClient.game();
        emptyElements.clear();

        // Every enabled element lays out at its configured size. An element
        // that throws would otherwise take the whole editor down every frame —
        // disable it instead and keep the editor alive. Logged, never swallowed.
        List<HudModule> shown = new java.util.ArrayList<>();
        for (HudModule m : AllavelClient.modules().hud())
        {
            if (!m.enabled()) continue;
            boolean has;
            try
            {
                has = m.layout(g);
            }
            catch (RuntimeException e)
            {
                AllavelClient.LOGGER.error("HUD module {} failed to lay out; disabling it", m.id(), e);
                m.setEnabled(false);
                continue;
            }
            // An element with nothing to show still gets a box, so it can be seen, grabbed and
            // resized.
            if (!has) m.usePlaceholderSize();
            emptyElements.put(m, !has);
            shown.add(m);
        }
        rects.clear();
        // rects keeps insertion order, and both painting and hit-testing depend on that order.
        rects.putAll(HudRenderer.arrange(shown, width, height));
        // A selection whose element is no longer laid out, because it was disabled or failed, is
        // dropped.
        if (selected != null && !rects.containsKey(selected)) selected = null;
    }

    private HudModule at(double x, double y)
    {
        HudModule found = null;
        for (Map.Entry<HudModule, Rect> e : rects.entrySet())
        {
            // Entries are drawn in map order, so the last match is the one painted on top.
            if (e.getValue().contains(x, y)) found = e.getKey(); // topmost = last
        }
        return found;
    }

    /** The resize handle under the cursor for a rect: its direction {dx, dy}, or null. */
    private static int[] handleAt(Rect r, double x, double y)
    {
        double[] xs = {r.x, r.right()};
        double[] ys = {r.y, r.bottom()};
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++)
        {
            if (Math.abs(x - xs[i]) <= HANDLE_GRAB && Math.abs(y - ys[j]) <= HANDLE_GRAB)
            {
                // Left and top edges map to -1, right and bottom to +1. On an element smaller than
                // twice HANDLE_GRAB several corners can match, and the first in loop order wins,
                // starting with top-left.
                return new int[] {i == 0 ? -1 : 1, j == 0 ? -1 : 1};
            }
        }
        return null;
    }

    /** The selected element's handles take priority — its corners stick out of a small element's bounds. */
    private HudModule handleOwner(double x, double y)
    {
        // The selection is checked first, and only while it still has a rect.
        if (selected != null && rects.containsKey(selected) && handleAt(rects.get(selected), x, y) != null)
        {
            return selected;
        }
        for (Map.Entry<HudModule, Rect> e : rects.entrySet())
        {
            if (handleAt(e.getValue(), x, y) != null) return e.getKey();
        }
        return null;
    }

    // -- UiRoot ---------------------------------------------------------------

    @Override
    public void render(Canvas c, int mouseX, int mouseY, float partialTick)
    {
        ui.begin(c, mouseX, mouseY);
        // Rects are rebuilt every frame from each element's placement. Edits therefore only last
        // through the placement that setPosition writes.
        layoutAll();

        // Information layer over the live game.
        c.fill(0, 0, width, height, 0x30000000);
        HudModule active = dragging != null ? dragging : resizing;
        // While dragging or resizing, the active element stays highlighted even after the cursor
        // leaves it.
        HudModule hovered = active != null ? active : at(mouseX, mouseY);
        HudModule handleHover = active == null ? handleOwner(mouseX, mouseY) : null;
        // Hovering a handle outranks hovering a body, which matches the priority used when
        // clicking.
        if (handleHover != null) hovered = handleHover;
        // The hovered highlight and label never show UNDER a floating panel.
        boolean panelHover = toolbarBounds().contains(mouseX, mouseY)
            || (selected != null && panelBounds().contains(mouseX, mouseY));
        // This applies only when idle. Mid-drag, the highlight stays on even over a panel.
        if (panelHover && active == null) hovered = null;

        // Screen centre lines as a reference while moving.
        if (dragging != null)
        {
            c.fill(width / 2, 0, width / 2 + 1, height, 0x30FFFFFF);
            c.fill(0, height / 2, width, height / 2 + 1, 0x30FFFFFF);
        }

        for (Map.Entry<HudModule, Rect> e : rects.entrySet())
        {
            HudModule m = e.getKey();
            Rect r = e.getValue();
            // Floor and ceil make the outline enclose fractional bounds instead of cutting into
            // them.
            int x1 = (int) Math.floor(r.x);
            int y1 = (int) Math.floor(r.y);
            int x2 = (int) Math.ceil(r.right());
            int y2 = (int) Math.ceil(r.bottom());

            // Content — the element's own renderer, never duplicated here.
            // An element with nothing to show gets a placeholder with its name;
            // a module that throws while rendering is disabled.
            if (emptyElements.get(m))
            {
                c.fill(x1, y1, x2, y2, 0x40000000);
                c.push();
                c.translate((float) r.x, (float) r.y);
                c.scale((float) m.placement().scale());
                c.text(m.name(), 6, 4, 0xFF8A8A8A, false);
                c.pop();
            }
            else
            {
                try
                {
                    HudRenderer.draw(c, m, r, AllavelClient.game());
                }
                catch (RuntimeException ex)
                {
                    AllavelClient.LOGGER.error("HUD module {} failed to render; disabling it", m.id(), ex);
                    m.setEnabled(false);
                }
            }

            // Frame OUTSIDE the box: drawn around the bounds instead of along
            // them, so a coloured frame never covers the element's own edge.
            // Animated.
            double t = ui.anim("edit:" + m.id(), m == hovered ? 1.0 : (m == selected ? 0.6 : 0.0), 110);
            int border = m == active ? 0xFF22C55E
                : Colors.lerp(0x50FFFFFF, 0xE0FFFFFF, t);
            Draw.outline(c, x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);

            if (m == hovered || m == selected)
            {
                handles(c, x1 - 1, y1 - 1, x2 + 1, y2 + 1, m == resizing ? 0xFF22C55E : border);
            }
        }

        // Snap guides.
        for (Snapping.Guide g : guides)
        {
            int p = (int) Math.round(g.position);
            // The min keeps a guide lying on the right or bottom edge (position == width or
            // height) inside the last visible pixel.
            if (g.vertical) c.fill(Math.min(p, width - 1), 0, Math.min(p, width - 1) + 1, height, 0xFF22C55E);
            else c.fill(0, Math.min(p, height - 1), width, Math.min(p, height - 1) + 1, 0xFF22C55E);
        }

        // Content/UI layer: labels always above the info layer.
        c.nextLayer();

        // One label — the top layer: name + scale.
        if (hovered != null && rects.containsKey(hovered))
        {
            Rect r = rects.get(hovered);
            String label = hovered.name() + "  " + Math.round(hovered.placement().scale() * 100) + "%";
            int lw = Draw.textWidth(label) + 8;
            // The label is kept at least 2 px from both screen edges.
            int lx = (int) Math.max(2, Math.min(r.x, width - lw - 2));
            // The label goes above the box when there are 16 px of room, otherwise just below it.
            int ly = r.y >= 16 ? (int) r.y - 15 : (int) Math.ceil(r.bottom()) + 3;
            Draw.roundRect(c, lx, ly, lx + lw, ly + 12, 2, 0xE0101010);
            c.text(label, lx + 4, ly + 2, 0xFFF5F5F5, false);
        }

        // Floating UI (last = on top).
        if (selected != null) sizePanel();
        toolbar();
    }

    private static void handles(Canvas c, int x1, int y1, int x2, int y2, int argb)
    {
        int[] xs = {x1, x2};
        int[] ys = {y1, y2};
        for (int x : xs) for (int y : ys)
        {
            int hx = x - HANDLE / 2, hy = y - HANDLE / 2;
            c.fill(hx - 1, hy - 1, hx + HANDLE + 1, hy + HANDLE + 1, 0xFF000000);
            // The border colour's alpha is dropped, so handles are always opaque.
            c.fill(hx, hy, hx + HANDLE, hy + HANDLE, 0xFF000000 | (argb & 0xFFFFFF));
        }
    }

    // -- floating UI ----------------------------------------------------------

    private Rect toolbarBounds()
    {
        // The toolbar fits the hint plus 70 px for the icon and the button, but is never wider
        // than the screen minus 16 px.
        int bw = Math.min(width - 16, Draw.textWidth(T.tr("enzonicclient.editor.hint")) + 70);
        return new Rect((width - bw) / 2.0, height - 30, bw, PANEL_H);
    }

    private Rect panelBounds()
    {
        int pw = Math.min(width - 16, 300);
        // The size panel sits PANEL_H + 4 px above the toolbar. It is built with the same row
        // height, so the two never overlap.
        return new Rect((width - pw) / 2.0, height - 30 - PANEL_H - 4, pw, PANEL_H);
    }

    /** The bottom toolbar: where you are, and the way out (Esc also works). */
    private void toolbar()
    {
        Rect b = toolbarBounds();
        int x = (int) b.x, y = (int) b.y, w = (int) b.w;
        Draw.roundBox(ui.c, x, y, x + w, y + 22, 5, 0xF00C0C0C, 0xFF262626);
        ui.c.icon("hud", x + 7, y + 7, 8, 0xFF22C55E);
        String hint = Draw.ellipsize(T.tr("enzonicclient.editor.hint"), w - 70);
        ui.c.text(hint, x + 20, y + 7, 0xFFA3A3A3, false);
        String doneLabel = T.tr("enzonicclient.editor.done");
        int dw = Draw.textWidth(doneLabel) + 14;
        Widgets.button(ui, "done", x + w - dw - 3, y + 3, dw, 16, doneLabel, null, true, this::done);
    }

    /** The size panel for the selection: a 100%-anchored size slider + reset. */
    private void sizePanel()
    {
        final HudModule m = selected;
        Rect b = panelBounds();
        int x = (int) b.x, y = (int) b.y, w = (int) b.w;
        Draw.roundBox(ui.c, x, y, x + w, y + 22, 5, 0xF00C0C0C, 0xFF262626);

        String resetLabel = T.tr("enzonicclient.editor.reset_size");
        int rw = Draw.textWidth(resetLabel) + 14;
        Widgets.button(ui, "reset_size", x + w - rw - 3, y + 3, rw, 16, resetLabel, null,
            m.placement().scale() != 1.0, () -> resetSize(m));

        String name = Draw.ellipsize(m.name(), 70);
        ui.c.text(name, x + 7, y + 7, 0xFFF5F5F5, false);

        // The slider is reloaded from the placement each frame, so changes from scrolling, keys or
        // handles show up in it.
        sizeSlider.set(m.placement().scale() * 100.0);
        int[] track = sliderTrack(b, rw);
        Widgets.slider(ui, "size", track[0], track[1], track[2], sizeSlider,
            () -> scaleAroundAnchor(m, sizeSlider.get().doubleValue() / 100.0));
    }

    /** Slider track x, y, width for a panel bounds. */
    private static int[] sliderTrack(Rect b, int resetW)
    {
        int x = (int) b.x;
        int sliderX = x + 7 + 70 + 34; // after the name, "size" label
        // The track never shrinks below 30 px, even on a narrow screen.
        return new int[] {sliderX, (int) b.y + 8, Math.max(30, x + (int) b.w - resetW - 12 - sliderX)};
    }

    // -- editing --------------------------------------------------------------

    private void resetSize(HudModule m)
    {
        scaleAroundAnchor(m, 1.0);
    }

    /**
     * Scales the element keeping its anchor point fixed on screen.
     */
    private void scaleAroundAnchor(HudModule m, double scale)
    {
        Rect r = rects.get(m);
        if (r == null) return;
        double s = HudPlacement.clampScale(scale);
        double fx = m.placement().anchor().fx;
        double fy = m.placement().anchor().fy;
        double w = m.width() * s, h = m.height() * s;
        // New top-left = old top-left + anchor * (old size - new size).
        setPosition(m, r.x + fx * r.w - fx * w, r.y + fy * r.h - fy * h, s);
    }

    /** Applies an absolute top-left + scale to an element, keeping its config honest. */
    private void setPosition(HudModule m, double x, double y, double scale)
    {
        Rect r = rects.get(m);
        double w = m.width() * scale;
        double h = m.height() * scale;
        // The top-left is clamped so the box stays on screen. A box wider or taller than the
        // screen ends up at 0 on that axis.
        x = Math.max(0, Math.min(width - w, x));
        y = Math.max(0, Math.min(height - h, y));
        HudPlacement p = HudLayout.fromAbsolute(x, y, w, h, width, height, scale);
        // The placement is rebuilt from absolute pixels, so the stored anchor and offsets always
        // agree with the rect written next.
        m.placement().copyFrom(p);
        rects.put(m, new Rect(x, y, w, h));
        ConfigManager.markDirty();
        // An element that had no rect yet is laid out again along with all the others, which
        // rebuilds rects.
        if (r == null) layoutAll();
    }

    private List<Rect> othersThan(HudModule m)
    {
        List<Rect> out = new java.util.ArrayList<>();
        for (Map.Entry<HudModule, Rect> e : rects.entrySet()) if (e.getKey() != m) out.add(e.getValue());
        return out;
    }

    // -- input ----------------------------------------------------------------

    @Override
    public boolean mouseClicked(double x, double y, int button)
    {
        // Widgets first (the size panel sits over the info layer) — but NOT
        // the floating panels' dead space: the element beneath them is off
        // limits, its highlight hides under them and still grabbing it would
        // mean blind drags.
        if (ui.dispatchPress(x, y, button)) return true;
        // Clicks on a panel's empty space are consumed so that they never reach the element hidden
        // underneath.
        if (toolbarBounds().contains(x, y)) return true;
        if (selected != null && panelBounds().contains(x, y)) return true;

        if (button == 0)
        {
            HudModule owner = handleOwner(x, y);
            if (owner != null)
            {
                Rect r = rects.get(owner);
                int[] corner = handleAt(r, x, y);
                selected = owner;
                resizing = owner;
                dirX = corner[0];
                dirY = corner[1];
                // The OPPOSITE corner stays put; the scale is solved from the
                // dragged corner's distance to it, per axis.
                fixedX = dirX > 0 ? r.x : r.right();
                fixedY = dirY > 0 ? r.y : r.bottom();
                return true;
            }
        }

        HudModule m = at(x, y);
        if (m == null)
        {
            // Clicking empty canvas drops the selection.
            selected = null;
            // False tells the caller the click was not handled.
            return false;
        }
        selected = m;
        if (button == 1)
        {
            // Right-click opens the element's settings.
            parent.openSettings(m);
            // The parent is asked to open the settings first, then this editor hands the screen
            // back to it.
            done();
            return true;
        }
        if (button == 0)
        {
            Rect r = rects.get(m);
            dragging = m;
            grabX = x - r.x;
            grabY = y - r.y;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button)
    {
        if (ui.dispatchDrag(x, y)) return true;
        if (resizing != null)
        {
            resize(x, y);
            return true;
        }
        if (dragging == null) return false;

        Rect r = rects.get(dragging);
        // The position is clamped with the current size before snapping, so snapping starts from
        // an on-screen rect.
        double nx = Math.max(0, Math.min(width - r.w, x - grabX));
        double ny = Math.max(0, Math.min(height - r.h, y - grabY));

        guides = java.util.Collections.emptyList();
        if (AllavelClient.modules().general.snapping.on() && !Keys.isShiftDown())
        {
            // Snapping compares against every other laid-out element and the screen.
            Snapping.Result s = Snapping.snap(r.moveTo(nx, ny), othersThan(dragging), width, height, SNAP_THRESHOLD);
            nx = s.x;
            ny = s.y;
            guides = s.guides;
        }
        // The scale is kept as it is: moving never resizes.
        setPosition(dragging, nx, ny, dragging.placement().scale());
        return true;
    }

    /**
     * Solves the uniform scale from the dragged corner's position along the
     * handle's diagonal (least squares over both axes). With snapping on, the
     * scale snaps to a guide when one is near enough, otherwise it is rounded
     * to 0.05 steps.
     */
    private void resize(double x, double y)
    {
        HudModule m = resizing;
        // A floor of 1 keeps the divisions below away from zero for an element with no size.
        double baseW = Math.max(1, m.width());
        double baseH = Math.max(1, m.height());

        // Multiplying by the direction makes distances positive in the drag direction. A corner
        // dragged past the fixed one gives a negative want, which is left to clampScale below.
        double wantW = (x - fixedX) * dirX;
        double wantH = (y - fixedY) * dirY;
        // Least-squares fit of one uniform scale to both axes. For example, with base 100x50 and
        // the dragged corner at 200x100 from the fixed one, (200*100 + 100*50) / (100*100 + 50*50)
        // = 25000 / 12500 = 2.0. With 150x50 it is 17500 / 12500 = 1.4.
        double scale = (wantW * baseW + wantH * baseH) / (baseW * baseW + baseH * baseH);

        guides = java.util.Collections.emptyList();
        if (AllavelClient.modules().general.snapping.on() && !Keys.isShiftDown())
        {
            Snapping.ScaleResult s = Snapping.snapScale(fixedX, fixedY, dirX, dirY, baseW, baseH,
                scale, othersThan(m), width, height, SNAP_THRESHOLD);
            if (s.guide != null)
            {
                scale = s.scale;
                guides = java.util.Collections.singletonList(s.guide);
            }
            else
            {
                // This rounds to the nearest 0.05. For example, 1.37 * 20 = 27.4, which rounds to
                // 27, and 27 / 20 = 1.35.
                scale = Math.round(scale * 20.0) / 20.0;
            }
        }

        // 0.5 floor, and never out of the screen: cap by the open space in
        // the drag direction from the fixed corner.
        double maxW = dirX > 0 ? width - fixedX : fixedX;
        double maxH = dirY > 0 ? height - fixedY : fixedY;
        double fit = Math.min(maxW / baseW, maxH / baseH);
        scale = HudPlacement.clampScale(Math.min(scale, Math.max(0.5, fit)));

        double w = baseW * scale;
        double h = baseH * scale;
        // When dragging left or up, the fixed corner is the right or bottom edge, so the top-left
        // sits one full size before it.
        double px = dirX > 0 ? fixedX : fixedX - w;
        double py = dirY > 0 ? fixedY : fixedY - h;
        setPosition(m, px, py, scale);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button)
    {
        ui.dispatchRelease();
        // Reports whether a move or resize was in progress, so only those releases count as
        // handled.
        boolean was = dragging != null || resizing != null;
        dragging = null;
        resizing = null;
        guides = java.util.Collections.emptyList();
        return was;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amount)
    {
        if (ui.dispatchScroll(x, y, amount)) return true;
        HudModule m = at(x, y);
        if (m != null && amount != 0)
        {
            selected = m;
            // signum makes any wheel delta exactly one SCALE_STEP, whatever its size.
            scaleAroundAnchor(m, m.placement().scale() + Math.signum(amount) * SCALE_STEP);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyInput key)
    {
        if (key.is("key.keyboard.escape"))
        {
            done();
            return true;
        }
        // Arrow keys nudge the selection pixel by pixel (Shift × 10) — exact
        // positioning without a text field.
        if (selected != null && rects.containsKey(selected))
        {
            Rect r = rects.get(selected);
            int step = key.shift ? 10 : 1;
            double scale = selected.placement().scale();
            switch (key.name)
            {
                case "key.keyboard.left":
                    setPosition(selected, r.x - step, r.y, scale);
                    return true;
                case "key.keyboard.right":
                    setPosition(selected, r.x + step, r.y, scale);
                    return true;
                case "key.keyboard.up":
                    setPosition(selected, r.x, r.y - step, scale);
                    return true;
                case "key.keyboard.down":
                    setPosition(selected, r.x, r.y + step, scale);
                    return true;
                case "key.keyboard.minus":
                case "key.keyboard.keypad.subtract":
                    scaleAroundAnchor(selected, scale - SCALE_STEP);
                    return true;
                case "key.keyboard.equal":
                case "key.keyboard.keypad.add":
                    scaleAroundAnchor(selected, scale + SCALE_STEP);
                    return true;
                case "key.keyboard.r":
                    selected.state().resetPlacement();
                    ConfigManager.markDirty();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint)
    {
        return false;
    }

    @Override
    public void tick()
    {
    }

    @Override
    public void removed()
    {
        // Make sure the geometry that changed is on disk.
        open = false;
        dragging = null;
        resizing = null;
        ConfigManager.saveIfDirty();
    }

    /** Selects an element directly. */
    public void select(HudModule m)
    {
        selected = m;
    }

    // -- accessors ------------------------------------------------------------

    public Rect rectOf(HudModule m)
    {
        return rects.get(m);
    }

    /** Where the size slider track is, or null without a selection. */
    public int[] sizeSliderTrack()
    {
        // With no selection the size panel is not drawn, so there is no track.
        if (selected == null) return null;
        return sliderTrack(panelBounds(), Draw.textWidth(T.tr("enzonicclient.editor.reset_size")) + 14);
    }
}
