/*
 * Draws and drives a configuration menu: a centered panel with a header, a body that cross-fades
 * between a filterable grid of module cards and a settings or keybind list, and a footer.
 * Navigation works through shared fields: selected, generalView and keysView choose what the
 * settings side shows, the view animation carries the slide between the two sides, and listening,
 * cancelled and picker hold rebind and colour-popup state across frames. Each render rebuilds the
 * layout from scratch, recomputing the scroll limits that the scroll callbacks and later input
 * handlers clamp against. Input methods only change fields or forward events to the Ui helper;
 * edits mark the config dirty, and removed saves it.
 */
package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.config.ConfigManager;
import com.allavel.client.core.anim.Animation;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.ModuleState;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.config.Setting;
import com.allavel.client.core.config.StringSetting;
import com.allavel.client.core.text.TextEdit;
import com.allavel.client.core.util.Colors;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.UiRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The Allavel configuration menu. */
public final class MenuUi implements UiRoot {

    /**
     * Minimum card width used to choose the column count: with a 450 px content width, (450 + 6) /
     * (84 + 6) gives 5 columns.
     */
    private static final int CARD_MIN_W = 84;
    /**
     * Fixed card height; grid rows advance by CARD_H + GAP, so 68 px each.
     */
    private static final int CARD_H = 62;
    private static final int GAP = 6;
    /**
     * Height of every row in the settings and keybind lists, used both for layout and for the
     * scroll extent.
     */
    private static final int ROW_H = 20;

    /**
     * Screen object handed back to the platform on close; this class never inspects it.
     */
    private final Object parent;
    private final Ui ui = new Ui();

    /**
     * Eases from 0 to 1 after the first init; its value scales every colour's alpha and lifts the
     * panel from 8 px below its resting place.
     */
    private final Animation open = new Animation(0, 180);
    private final Animation view = new Animation(0, 200); // 0 = grid, 1 = settings
    /**
     * Scroll animations keep the intended offset as target() while value() eases toward it; the
     * clamps and snaps act on the target.
     */
    private final Animation gridScroll = new Animation(0, 120);
    private final Animation settingsScroll = new Animation(0, 120);
    private int width, height;
    /**
     * Ensures the open animation and the log line run once; later init calls only update the size
     * and drop the picker.
     */
    private boolean opened;

    private final TextEdit search = new TextEdit(32);
    private Category filter; // null = all
    private Module selected;
    private boolean generalView;
    private boolean keysView;
    private final TextEdit keySearch = new TextEdit(32);
    /**
     * Key setting waiting for the next key press or side mouse button; null when no rebind is in
     * progress.
     */
    private KeySetting listening;
    /**
     * Open colour popup, or null; while open its bounds act as a hover blocker and clicks outside
     * it close it.
     */
    private ColorPicker picker;

    /**
     * Written during each render and read by the scroll callbacks, so a wheel event clamps against
     * the limit from the last frame drawn; the keybind and settings views share settingsMaxScroll
     * because only one is drawn at a time.
     */
    private int gridMaxScroll, settingsMaxScroll;
    /**
     * Set while the header is drawn and painted at the end of render so the tooltip sits above
     * everything, then cleared for the next frame.
     */
    private String pendingTooltip;
    /**
     * Setting whose rebind was just cancelled by a click, held only for the duration of that
     * click's dispatch.
     */
    private KeySetting cancelled;

    public MenuUi(Object parent) {
        this.parent = parent;
    }

    /**
     * True when the settings side should show; it decides which side render draws, whether the
     * header has a search box, and how Escape and typing are routed.
     */
    private boolean inSettings() {
        return selected != null || generalView || keysView;
    }

    @Override
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        // The picker is built with the screen size, so a new size discards it instead of leaving
        // it placed for the old one.
        picker = null;
        if (!opened) {
            opened = true;
            open.animateTo(1, System.nanoTime());
            boolean inWorld = AllavelClient.game().inWorld();
            AllavelClient.LOGGER.info("Allavel menu opened (in world: {}, server: {})", inWorld,
                    !inWorld ? "none" : AllavelClient.game().singleplayer() ? "singleplayer" : "multiplayer");
        }
    }

    public void openSettings(Module m) {
        selected = m;
        generalView = false;
        listening = null;
        picker = null;
        // New content always starts scrolled to the top instead of inheriting the previous list's
        // offset.
        settingsScroll.snapTo(0);
        view.animateTo(1, System.nanoTime());
    }

    private void openGeneral() {
        selected = null;
        generalView = true;
        keysView = false;
        listening = null;
        picker = null;
        settingsScroll.snapTo(0);
        view.animateTo(1, System.nanoTime());
    }

    private void openKeys() {
        selected = null;
        generalView = false;
        keysView = true;
        // The keybind filter starts empty each time this view is opened.
        keySearch.clear();
        listening = null;
        picker = null;
        settingsScroll.snapTo(0);
        view.animateTo(1, System.nanoTime());
    }

    /**
     * All settings-side state is cleared before the fade starts, so inSettings() turns false at
     * once and only the grid is drawn during the return slide.
     */
    private void back() {
        keysView = false;
        listening = null;
        picker = null;
        selected = null;
        generalView = false;
        view.animateTo(0, System.nanoTime());
    }

    private void close() {
        AllavelClient.platform().setScreen(parent);
    }

    /** Open the HUD layout editor. */
    private void openEditor() {
        // The editor is wrapped as a platform screen and receives this menu instance.
        AllavelClient.platform().setScreen(AllavelClient.platform().wrap(new HudEditorUi(this)));
    }

    @Override
    public void render(Canvas c, int mouseX, int mouseY, float partialTick) {
        ui.begin(c, mouseX, mouseY);
        // While the picker is open, its bounds are passed as the blocker so widgets underneath
        // don't react to a pointer over the popup.
        ui.setBlocker(picker != null ? picker.bounds() : null); // keep the popup hovered
        double o = open.value(ui.now);
        ui.alpha = o;

        c.fill(0, 0, width, height, ui.col(0xA0000000));
        // Panel size keeps a 12 px margin on each side within fixed limits: a width of 854 gives
        // 830, clamped to 470; a width of 200 gives 176, raised to 300.
        int pw = clamp(width - 24, 300, 470);
        int ph = clamp(height - 24, 200, 300);
        int px = (width - pw) / 2;
        int py = (height - ph) / 2 + (int) Math.round((1 - o) * 8);

        Draw.roundBox(c, px, py, px + pw, py + ph, 6, ui.col(0xF20C0C0C), ui.col(0xFF262626));
        header(px, py, pw);

        double v = view.value(ui.now);
        // Uses the target, not the eased value, so mid-transition only the destination view
        // accepts input while both are still drawn.
        boolean toSettings = view.target() > 0.5;
        int contentX = px + 10;
        int contentW = pw - 20;
        int bottom = py + ph - 22;
        // The grid fades out and slides up to 24 px left as v rises; the settings side below fades
        // in and slides in from 24 px right, so at v = 0.5 both show at half alpha, 12 px off.
        if (v < 1) {
            ui.alpha = o * (1 - v);
            ui.interactive = !toSettings;
            grid(contentX - (int) Math.round(v * 24), py + 30, contentW, bottom);
        }
        if (v > 0 && inSettings()) {
            ui.alpha = o * v;
            ui.interactive = toSettings;
            settings(contentX + (int) Math.round((1 - v) * 24), py + 30, contentW, bottom);
        }
        // Restores full panel alpha and interaction for the footer, popup and tooltip, which are
        // drawn on top of both views.
        ui.alpha = o;
        ui.interactive = true;
        footer(px, py + ph - 16, pw);

        if (picker != null) picker.render(ui);
        if (pendingTooltip != null) {
            Widgets.tooltip(ui, pendingTooltip);
            pendingTooltip = null;
        }
    }

    // Header
    private void header(int px, int py, int pw) {
        Canvas c = ui.c;
        c.icon("logo", px + 10, py + 8, 14, ui.col(0xFF22C55E));
        c.text(T.tr("enzonicclient.name"), px + 29, py + 11, ui.textCol(0xFFF5F5F5), false);

        // Header icons are laid out right to left, with right moving 22 px left after each one.
        int right = px + pw - 10;
        Widgets.iconButton(ui, "general", right - 12, py + 9, 12, "gear", this::openGeneral);
        right -= 22;
        Widgets.iconButton(ui, "keybinds", right - 12, py + 9, 12, "keystrokes", this::openKeys);
        // The tooltip is only queued here; render draws it last.
        if (ui.hover(right - 12, py + 9, 12, 12)) pendingTooltip = T.tr("enzonicclient.ui.keybinds");
        right -= 22;

        // Open the HUD layout editor.
        boolean inWorld = AllavelClient.game().inWorld();
        // Left limit for the header widgets: the title's end plus 10 px padding.
        int titleRight = px + 29 + Draw.textWidth(T.tr("enzonicclient.name")) + 10;
        int editW = Draw.textWidth(T.tr("enzonicclient.ui.edit_hud")) + 22;
        // Edit-HUD button + the search box share the header: shrink the button to an icon when
        // the search box would otherwise collapse.
        boolean compactEdit = !inSettings() && (right - editW - 6 - titleRight) < 90;
        if (compactEdit) editW = 20;
        Widgets.button(ui, "edithud", right - editW, py + 7, editW, 16,
                compactEdit ? "" : T.tr("enzonicclient.ui.edit_hud"), "hud", inWorld,
                this::openEditor);
        // Outside a world the tooltip explains why; in a world it only appears when the label was
        // dropped.
        if (ui.hover(right - editW, py + 7, editW, 16)) {
            if (!inWorld) pendingTooltip = T.tr("enzonicclient.ui.edit_hud_world");
            else if (compactEdit) pendingTooltip = T.tr("enzonicclient.ui.edit_hud");
        }
        right -= editW + 6;

        if (!inSettings()) {
            // Fill whatever header room is left; a screen too small for any search box just drops it.
            int sw = Math.min(150, right - titleRight);
            if (sw >= 40) searchBox(right - sw, py + 7, sw);
        }
    }

    private void searchBox(int x, int y, int w) {
        searchBox(x, y, w, search, "enzonicclient.ui.search", "clearsearch");
    }

    /**
     * Shared by the grid search and the keybind search; only the field, hint key and clear-button
     * id differ.
     */
    private void searchBox(int x, int y, int w, TextEdit field, String hint, String clearId) {
        String search = field.text();
        Canvas c = ui.c;
        boolean active = !search.isEmpty();
        Draw.roundBox(c, x, y, x + w, y + 16, 3, ui.col(0xFF161616),
                ui.col(active ? 0xFF15803D : 0xFF2A2A2A));
        c.icon("search", x + 4, y + 4, 8, ui.col(0xFF6B6B6B));
        int textX = x + 16;
        int maxW = w - 20;
        // ui.now runs on the same clock as the System.nanoTime values given to the animations, so
        // the caret flips every 530 ms.
        boolean caretOn = (ui.now / 530_000_000L) % 2 == 0;

        // An empty field shows the caret at the start, followed by the hint text, shortened to
        // fit.
        if (search.isEmpty()) {
            if (caretOn) c.fill(textX, y + 3, textX + 1, y + 13, ui.col(0xFF22C55E));
            c.text(Draw.ellipsize(T.tr(hint), maxW - 3), textX + 3, y + 4, ui.textCol(0xFF6B6B6B), false);
        } else {
            String shown = search;
            while (Draw.textWidth(shown) > maxW - 2 && shown.length() > 1) shown = shown.substring(1);
            // While the field is selected, a highlight replaces the caret.
            if (field.selected()) // selected: highlight the whole (possibly scrolled) query
                c.fill(textX - 1, y + 2, textX + Draw.textWidth(shown) + 1, y + 14, ui.col(0xFF15803D));
            c.text(shown, textX, y + 4, ui.textCol(0xFFF5F5F5), false);
            int caret = textX + Draw.textWidth(shown) + 1;
            if (caretOn && !field.selected()) c.fill(caret, y + 3, caret + 1, y + 13, ui.col(0xFF22C55E));
            Widgets.iconButton(ui, clearId, x + w - 11, y + 4, 8, "close", field::clear);
        }
    }

    /** Every word of the query must appear in the name, id, description or category. */
    static boolean matches(Module m, String q) {
        if (q.isEmpty()) return true;
        String hay = (m.name() + " " + m.id() + " " + m.description() + " "
                + m.category().label()).toLowerCase(Locale.ROOT);
        for (String word : q.split("\\s+")) if (!word.isEmpty() && !hay.contains(word)) return false;
        return true;
    }

    /** Current search query. */
    public String searchQuery() {
        return search.text();
    }

    /** Ids of the modules currently shown in the grid (search-filtered), in display order. */
    public List<String> visibleModuleIds() {
        List<String> ids = new ArrayList<>();
        for (Module m : visibleModules()) ids.add(m.id());
        return ids;
    }

    /** Modules matching the active category filter + search query, in display order. */
    private List<Module> visibleModules() {
        String q = search.text().trim().toLowerCase(Locale.ROOT);
        List<Module> out = new ArrayList<>();
        for (Module m : AllavelClient.modules().all()) {
            if (filter != null && m.category() != filter) continue;
            if (!matches(m, q)) continue;
            out.add(m);
        }
        return out;
    }

    // Grid
    private void grid(int x, int y, int w, int bottom) {
        Canvas c = ui.c;
        // Category chips.
        int chipX = x;
        // The "all" chip passes a null category, matching the null filter meaning every category.
        chipX = chip(chipX, y, null, T.tr("enzonicclient.category.all"));
        for (Category cat : Category.values()) chipX = chip(chipX, y, cat, cat.label());

        int top = y + 20;
        List<Module> list = visibleModules();
        // At least two columns even on narrow panels; the leftover width is split evenly: (450 - 6
        // * 4) / 5 = 85 px per card.
        int cols = Math.max(2, (w + GAP) / (CARD_MIN_W + GAP));
        int cardW = (w - GAP * (cols - 1)) / cols;
        // Ceiling division: 7 modules in 5 columns need 2 rows, giving contentH = 2 * 68 - 6 =
        // 130.
        int rows = (list.size() + cols - 1) / cols;
        int contentH = rows * (CARD_H + GAP) - GAP;
        int viewH = bottom - top;
        gridMaxScroll = Math.max(0, contentH - viewH);
        // When a search shrinks the list, the target is pulled down at once so the grid never sits
        // scrolled past its end.
        if (gridScroll.target() > gridMaxScroll) gridScroll.snapTo(gridMaxScroll);
        int scroll = (int) Math.round(gridScroll.value(ui.now));

        // Each wheel unit moves the target 30 px, with positive amounts scrolling toward the top,
        // clamped to 0..gridMaxScroll.
        ui.scroll(x, top, w, viewH, amount -> gridScroll.animateTo(
                clamp((int) Math.round(gridScroll.target() - amount * 30), 0, gridMaxScroll), System.nanoTime()));

        // Returns before the scissor and scrollbar; gridMaxScroll is already 0 here, since
        // contentH is then negative.
        if (list.isEmpty()) {
            Draw.centeredText(c, T.tr("enzonicclient.ui.no_results", search.text().trim()),
                    x + w / 2, top + viewH / 2 - 4, ui.textCol(0xFFA3A3A3), false);
            return;
        }

        c.scissor(x - 2, top, x + w + 2, bottom);
        for (int i = 0; i < list.size(); i++) {
            int cx = x + (i % cols) * (cardW + GAP);
            int cy = top + (i / cols) * (CARD_H + GAP) - scroll;
            if (cy + CARD_H < top || cy > bottom) continue; // culled: skip work for off-screen cards
            card(list.get(i), cx, cy, cardW, top, bottom);
        }
        c.endScissor();

        if (gridMaxScroll > 0) {
            // Thumb height is proportional to the visible share, at least 16 px: viewH 200 over
            // contentH 400 gives 100; its offset follows scroll / gridMaxScroll.
            int barH = Math.max(16, viewH * viewH / Math.max(1, contentH));
            int barY = top + (int) Math.round((viewH - barH) * ((double) scroll / gridMaxScroll));
            c.fill(x + w + 3, top, x + w + 5, top + viewH, ui.col(0x20FFFFFF));
            c.fill(x + w + 3, barY, x + w + 5, barY + barH, ui.col(0x80FFFFFF));
        }
    }

    /**
     * Returns the x for the next chip, 4 px to the right; its width is the label plus 12 px
     * padding.
     */
    private int chip(int x, int y, Category cat, String label) {
        int w = Draw.textWidth(label) + 12;
        boolean active = filter == cat;
        boolean hover = ui.hover(x, y, w, 14);
        // The animation key is built from the label; the target is 1 for the active chip, 0.5 when
        // hovered and 0 otherwise, driving both background and text colour.
        double t = ui.anim("chip:" + label, active ? 1 : (hover ? 0.5 : 0), 120);
        Draw.roundRect(ui.c, x, y, x + w, y + 14, 3, ui.col(Colors.lerp(0x00262626, 0xFF262626, t)));
        ui.c.text(label, x + 6, y + 3, ui.textCol(Colors.lerp(0xFFA3A3A3, 0xFFF5F5F5, t)), false);
        if (active) ui.c.fill(x + 6, y + 13, x + w - 6, y + 14, ui.col(0xFF22C55E));
        // Choosing a category resets the grid to the top, since the old offset may exceed the new
        // list.
        ui.click(x, y, w, 14, b -> {
            filter = cat;
            gridScroll.snapTo(0);
        });
        return x + w + 4;
    }

    private void card(Module m, int x, int y, int w, int clipTop, int clipBottom) {
        Canvas c = ui.c;
        // Only the part inside the clip region is interactive (rows near edges)
        boolean visible = ui.my >= clipTop && ui.my < clipBottom;
        boolean hover = visible && ui.hover(x, y, w, CARD_H);
        double hv = ui.anim("card:" + m.id(), hover ? 1 : 0, 120);
        double en = ui.anim("card-on:" + m.id(), m.enabled() ? 1 : 0, 160);

        int fill = Colors.lerp(0xFF161616, 0xFF1F1F1F, hv);
        // The border first blends grey by hover, then moves up to 70% toward green as the enabled
        // animation completes.
        int border = Colors.lerp(Colors.lerp(0xFF2A2A2A, 0xFF4A4A4A, hv), 0xFF15803D, en * 0.7);
        Draw.roundBox(c, x, y, x + w, y + CARD_H, 4, ui.col(fill), ui.col(border));

        // Icon + name (centered)
        c.icon(m.icon(), x + w / 2 - 8, y + 9, 16, ui.col(Colors.lerp(0xFFA3A3A3, 0xFF22C55E, en)));
        Draw.centeredText(c, Draw.ellipsize(m.name(), w - 8), x + w / 2, y + 30, ui.textCol(0xFFF5F5F5), false);

        // Beta corner tag (top-right)
        if (m.beta()) betaTag(x + w - 4 - betaWidth(), y + 4);

        // Footer row: gear left, toggle right
        int rowY = y + CARD_H - 15;
        c.fill(x + 1, rowY - 3, x + w - 1, rowY - 2, ui.col(0xFF2A2A2A));
        // Button index 1 opens the settings; any other button toggles the module.
        if (visible) ui.click(x, y, w, CARD_H, b -> {
            if (b == 1) openSettings(m); else m.toggle();
        });

        if (visible) Widgets.iconButton(ui, "gear:" + m.id(), x + 6, rowY + 1, 9, "gear", () -> openSettings(m));
        else c.icon("gear", x + 6, rowY + 1, 9, ui.col(0xFFA3A3A3));

        // Outside the clip the toggle is still drawn for its look and animation, but with
        // interaction switched off; the previous flag is restored after.
        if (visible) Widgets.toggle(ui, "card:" + m.id(), x + w - 20 - 6, rowY + 1, m.enabled(), m::toggle);
        else {
            boolean saved = ui.interactive;
            ui.interactive = false;
            Widgets.toggle(ui, "card:" + m.id(), x + w - 20 - 6, rowY + 1, m.enabled(), m::toggle);
            ui.interactive = saved;
        }
    }

    /**
     * Beta tag width: its text plus 6 px, also used to right-align the tag inside a card.
     */
    private int betaWidth() {
        return Draw.textWidth(T.tr("enzonicclient.ui.beta")) + 6;
    }

    private void betaTag(int x, int y) {
        int w = betaWidth();
        Draw.roundRect(ui.c, x, y, x + w, y + 11, 3, ui.col(0xFF3B2F0A));
        ui.c.text(T.tr("enzonicclient.ui.beta"), x + 3, y + 2, ui.textCol(0xFFFACC15), false);
    }

    // Keybinds list (global search across every module + general)
    private void keys(int x, int y, int w, int bottom) {
        Canvas c = ui.c;
        Widgets.iconButton(ui, "back", x + 2, y + 2, 10, "back", this::back);
        c.text(T.tr("enzonicclient.ui.keybinds"), x + 20, y + 3, ui.textCol(0xFFF5F5F5), false);
        int sw = Math.min(160, w - 20 - Draw.textWidth(T.tr("enzonicclient.ui.keybinds")) - 12);
        if (sw >= 60) searchBox(x + w - sw, y, sw, keySearch, "enzonicclient.ui.search_keys", "clearkeysearch");

        String q = keySearch.text().trim().toLowerCase(Locale.ROOT);
        record KeyRow(ModuleState st, KeySetting setting, String label) {}
        List<KeyRow> rows = new ArrayList<>();
        List<ModuleState> states = new ArrayList<>();
        states.add(AllavelClient.modules().general.state);
        for (Module m : AllavelClient.modules().all()) states.add(m.state());
        for (ModuleState st : states) {
            // Rows from the general state are labelled with the general title; others with the
            // owning module's name.
            String owner = st == AllavelClient.modules().general.state ? T.tr("enzonicclient.ui.general") : moduleName(st);
            for (Setting<?> s : st.settings()) {
                if (!(s instanceof KeySetting k)) continue;
                String label = owner + ": " + T.setting(s.key());
                // The current binding is part of the searched text, so a query can match by the
                // key name as well as by the label.
                String hay = (label + " " + k.get()).toLowerCase(Locale.ROOT);
                boolean all = true;
                // Same rule as matches: every non-empty word must appear, or the row is skipped.
                for (String word : q.split("\\s+")) if (!word.isEmpty() && !hay.contains(word)) all = false;
                if (all) rows.add(new KeyRow(st, k, label));
            }
        }

        int top = y + 22;
        int listBottom = bottom - 4;
        int contentH = rows.size() * ROW_H;
        int viewH = listBottom - top;
        settingsMaxScroll = Math.max(0, contentH - viewH);
        if (settingsScroll.target() > settingsMaxScroll) settingsScroll.snapTo(settingsMaxScroll);
        int scroll = (int) Math.round(settingsScroll.value(ui.now));
        ui.scroll(x, top, w, viewH, amount -> settingsScroll.animateTo(
                clamp((int) Math.round(settingsScroll.target() - amount * 30), 0, settingsMaxScroll), System.nanoTime()));
        c.scissor(x - 2, top, x + w + 2, listBottom);
        boolean savedInteractive = ui.interactive;
        // Rows react only while the pointer is inside the list's clip, so culled or clipped rows
        // can't take clicks meant for other controls.
        ui.interactive = savedInteractive && ui.my >= top && ui.my < listBottom;

        if (rows.isEmpty()) {
            c.text(T.tr("enzonicclient.ui.keybinds.none"), x + 6, top + 6, ui.textCol(0xFF6B6B6B), false);
        }
        int rowY = top - scroll;
        for (KeyRow r : rows) {
            // Rows out of view are skipped but still advance rowY, so the rows after them keep
            // their place.
            if (rowY + ROW_H < top || rowY > listBottom) { rowY += ROW_H; continue; }
            // The "keys:" prefix keeps these ids apart from the same setting's row in a module's
            // settings view.
            String id = "keys:" + r.st.id() + "." + r.setting.key();
            boolean hover = ui.hover(x, rowY, w, ROW_H);
            double t = ui.anim("row:" + id, hover ? 1 : 0, 100);
            if (t > 0) Draw.roundRect(c, x, rowY + 1, x + w, rowY + ROW_H - 1, 3, ui.col(Colors.fade(0xFF1F1F1F, t)));
            c.text(Draw.ellipsize(r.label, w - 100), x + 6, rowY + 6, ui.textCol(0xFFF5F5F5), false);
            Widgets.keybind(ui, id, x + w - 6 - 80, rowY + 6, 80, r.setting, listening == r.setting,
                    () -> listening = listening == r.setting || cancelled == r.setting ? null : r.setting);
            rowY += ROW_H;
        }
        ui.interactive = savedInteractive;
        c.endScissor();

        if (settingsMaxScroll > 0) {
            int barH = Math.max(16, viewH * viewH / Math.max(1, contentH));
            int barY = top + (int) Math.round((viewH - barH) * ((double) scroll / settingsMaxScroll));
            c.fill(x + w + 3, top, x + w + 5, top + viewH, ui.col(0x20FFFFFF));
            c.fill(x + w + 3, barY, x + w + 5, barY + barH, ui.col(0x80FFFFFF));
        }
    }

    /**
     * Finds the owner by identity; if no module holds this state, its id is used.
     */
    private static String moduleName(ModuleState st) {
        for (Module m : AllavelClient.modules().all()) if (m.state() == st) return m.name();
        return st.id();
    }

    // Settings view
    private void settings(int x, int y, int w, int bottom) {
        // The keybind list takes over the whole settings side, header included.
        if (keysView) {
            keys(x, y, w, bottom);
            return;
        }
        Canvas c = ui.c;
        ModuleState state = generalView ? AllavelClient.modules().general.state : selected.state();
        String title = generalView ? T.tr("enzonicclient.ui.general") : selected.name();
        String desc = generalView ? T.tr("enzonicclient.ui.general.desc") : selected.description();

        Widgets.iconButton(ui, "back", x + 2, y + 2, 10, "back", this::back);
        if (!generalView)
            c.icon(selected.icon(), x + 20, y, 14, ui.col(selected.enabled() ? 0xFF22C55E : 0xFFA3A3A3));
        int titleX = x + (generalView ? 20 : 40);
        c.text(title, titleX, y + 3, ui.textCol(0xFFF5F5F5), false);
        if (!generalView && selected.beta()) betaTag(titleX + Draw.textWidth(title) + 6, y + 1);
        if (!generalView)
            Widgets.toggle(ui, "settings:" + selected.id(), x + w - 20 - 2, y + 2, selected.enabled(), selected::toggle);
        c.text(Draw.ellipsize(desc, w - 4), x + 2, y + 18, ui.textCol(0xFFA3A3A3), false);

        int top = y + 32;
        int listBottom = bottom - 20;
        // Style settings are grouped at the end of the list; string settings are not listed
        List<Setting<?>> ordered = new ArrayList<>();
        for (var s : state.settings())
            if (!s.hidden() && !HudModule.STYLE_KEYS.contains(s.key()) && !(s instanceof StringSetting)) ordered.add(s);
        for (var s : state.settings())
            if (!s.hidden() && HudModule.STYLE_KEYS.contains(s.key())) ordered.add(s);
        // Crosshair live preview above the rows
        boolean crosshairPreview = !generalView && selected == AllavelClient.modules().crosshair;
        int previewH = crosshairPreview ? 44 : 0;
        int contentH = previewH + ordered.size() * ROW_H;
        int viewH = listBottom - top;
        settingsMaxScroll = Math.max(0, contentH - viewH);
        if (settingsScroll.target() > settingsMaxScroll) settingsScroll.snapTo(settingsMaxScroll);
        int scroll = (int) Math.round(settingsScroll.value(ui.now));

        ui.scroll(x, top, w, viewH, amount -> settingsScroll.animateTo(
                clamp((int) Math.round(settingsScroll.target() - amount * 30), 0, settingsMaxScroll), System.nanoTime()));

        c.scissor(x - 2, top, x + w + 2, listBottom);
        // Culled rows must not steal clicks from the footer buttons: gate interaction to the clip
        boolean savedInteractive = ui.interactive;
        boolean pointerInList = ui.my >= top && ui.my < listBottom;
        ui.interactive = savedInteractive && pointerInList;
        int rowY = top - scroll;
        if (crosshairPreview) {
            // Drawn inside the scissor at the scrolled y, so it scrolls away like a row.
            Draw.roundBox(c, x, rowY + 2, x + w, rowY + previewH - 4, 3, ui.col(0xFF3A4A3A), ui.col(0xFF2A2A2A));
            AllavelClient.modules().crosshair.drawAt(c, x + w / 2, rowY + previewH / 2 - 1);
            rowY += previewH;
        }
        for (var s : ordered) {
            if (rowY + ROW_H < top || rowY > listBottom) { rowY += ROW_H; continue; }
            settingRow(state, s, x, rowY, w);
            rowY += ROW_H;
        }
        ui.interactive = savedInteractive;
        c.endScissor();

        if (settingsMaxScroll > 0) {
            int barH = Math.max(16, viewH * viewH / Math.max(1, contentH));
            int barY = top + (int) Math.round((viewH - barH) * ((double) scroll / settingsMaxScroll));
            c.fill(x + w + 3, top, x + w + 5, top + viewH, ui.col(0x20FFFFFF));
            c.fill(x + w + 3, barY, x + w + 5, barY + barH, ui.col(0x80FFFFFF));
        }

        // The reset button is anchored at the bottom right; the optional action button sits 6 px
        // to its left.
        int resetW = Draw.textWidth(T.tr("enzonicclient.ui.reset")) + 24;
        // Per-feature action button
        String action = generalView ? null : selected.actionLabel();
        if (action != null) {
            // Captured in a local so the lambda acts on the module shown when the button was
            // built.
            Module target = selected;
            int aw = Draw.textWidth(action) + 16;
            Widgets.button(ui, "action", x + w - resetW - 6 - aw, bottom - 16, aw, 16, action, null, true,
                    () -> target.action(AllavelClient.platform().currentScreen()));
        }
        Widgets.button(ui, "reset", x + w - resetW, bottom - 16, resetW, 16, T.tr("enzonicclient.ui.reset"), "reset", true,
                () -> {
                    // Resets both settings and placement, then drops listening and picker because
                    // they may point at values just reset; the save happens later through the
                    // dirty flag.
                    state.resetSettings();
                    state.resetPlacement();
                    listening = null;
                    picker = null;
                    ConfigManager.markDirty();
                });
    }

    /**
     * Draws one setting row and chooses its control by setting type; a type matched by no branch
     * gets only its label.
     */
    private void settingRow(ModuleState state, Setting<?> s, int x, int y, int w) {
        Canvas c = ui.c;
        // state id plus setting key names the widget and its hover animation.
        String id = state.id() + "." + s.key();
        boolean hover = ui.hover(x, y, w, ROW_H);
        double t = ui.anim("row:" + id, hover ? 1 : 0, 100);
        if (t > 0) Draw.roundRect(c, x, y + 1, x + w, y + ROW_H - 1, 3, ui.col(Colors.fade(0xFF1F1F1F, t)));

        c.text(T.setting(s.key()), x + 6, y + 6, ui.textCol(0xFFF5F5F5), false);
        int right = x + w - 6;
        int cy = y + 6;
        // Passed to every control, so any edit only flags the config; removed performs the write.
        Runnable changed = ConfigManager::markDirty;

        if (s instanceof BoolSetting b) {
            Widgets.toggle(ui, id, right - 20, cy - 1, b.on(), () -> {
                b.toggle();
                changed.run();
            });
        } else if (s instanceof NumberSetting n) {
            // Slider width is a third of the row, capped at 110: a 450 px row gives 110, a 280 px
            // row gives 93.
            int sw = Math.min(110, w / 3);
            Widgets.slider(ui, id, right - sw - 3, cy, sw, n, changed);
        } else if (s instanceof ChoiceSetting ch) {
            int cw = 96;
            Widgets.choice(ui, id, right - cw, cy, cw, ch, changed);
        } else if (s instanceof KeySetting k) {
            int kw = 80;
            // Same listening and cancellation rule as the keybind list.
            Widgets.keybind(ui, id, right - kw, cy, kw, k, listening == k, () -> listening = listening == k || cancelled == k ? null : k);
        } else if (s instanceof ColorSetting col) {
            int sx = right - 28;
            // Clicking the swatch of the colour already being edited closes the picker; any other
            // swatch opens a new one next to it, given the screen size.
            Widgets.swatch(ui, id, sx, cy, col,
                    () -> picker = picker != null && picker.setting() == col ? null
                            : new ColorPicker(col, sx + 28, cy, width, height, changed));
        }
    }

    // Footer
    private void footer(int px, int y, int pw) {
        Canvas c = ui.c;
        c.text(T.tr("enzonicclient.ui.version", AllavelClient.version()), px + 10, y + 2, ui.textCol(0xFF6B6B6B), false);
        // The launcher tag is right-aligned with a small green dot to its left.
        if (AllavelClient.launchedByLauncher()) {
            String tag = T.tr("enzonicclient.ui.launcher");
            int lx = px + pw - 10 - Draw.textWidth(tag);
            Draw.circle(c, lx - 6, y + 6, 2, ui.col(0xFF22C55E));
            c.text(tag, lx, y + 2, ui.textCol(0xFFA3A3A3), false);
        }
    }

    // Input routing

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Mid-rebind: mouse side buttons (button >= 2) bind to the key; any other click cancels the rebind.
        if (listening != null) {
            if (button >= 2) {
                listening.set(AllavelClient.platform().mouseButtonName(button));
                listening = null;
                ConfigManager.markDirty();
                return true;
            }
            cancelled = listening; // swallow the release+click that would re-arm this row
            listening = null;
        }
        // A click outside the popup only closes it and is consumed, so the widget under the
        // pointer doesn't also fire; cancelled is cleared because no dispatch follows.
        if (picker != null && !picker.bounds().contains(x, y)) {
            picker = null;
            cancelled = null;
            return true;
        }
        try {
            return ui.dispatchPress(x, y, button);
        } finally {
            // Runs even if the dispatch throws, so the cancellation never leaks into a later
            // click.
            cancelled = null; // any other row's click fully cancels (release won't re-arm it)
        }
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Release, drag and scroll pass straight to the Ui helper; rebind and popup handling apply
        // only to presses.
        return ui.dispatchRelease();
    }

    @Override
    public boolean mouseDragged(double x, double y, int button) {
        return ui.dispatchDrag(x, y);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amount) {
        return ui.dispatchScroll(x, y, amount);
    }

    @Override
    public boolean keyPressed(KeyInput key) {
        // During a rebind every key ends listening: Backspace or Delete clears the binding, Escape
        // or a key KeySetting rejects leaves it unchanged, and anything else binds; the config is
        // marked dirty in all cases.
        if (listening != null) {
            if (key.is("key.keyboard.backspace") || key.is("key.keyboard.delete")) {
                listening.set("key.keyboard.unknown");
            } else if (!key.is("key.keyboard.escape") && KeySetting.isValid(key.name)) {
                listening.set(key.name);
            }
            listening = null;
            ConfigManager.markDirty();
            return true;
        }
        // Escape undoes one layer at a time: popup, keybind search text, settings view, grid
        // search text, and finally the menu itself.
        if (key.is("key.keyboard.escape")) {
            if (picker != null) picker = null;
            else if (keysView && !keySearch.isEmpty()) keySearch.clear();
            else if (inSettings()) back();
            else if (!search.isEmpty()) search.clear();
            else close();
            return true;
        }
        // A handled edit in the keybind search resets that list to the top.
        if (keysView && keySearch.key(key.name, key.control, AllavelClient.platform().clipboard())) {
            settingsScroll.snapTo(0);
            return true;
        }
        if (!inSettings()) {
            if (search.key(key.name, key.control, AllavelClient.platform().clipboard())) {
                gridScroll.snapTo(0);
                return true;
            }
            // The menu key closes the menu only when the search field did not take the key and the
            // query is empty.
            if (search.isEmpty() && key.is(AllavelClient.platform().menuKeyName())) {
                close();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        if (keysView) {
            // Typing goes to the keybind search unless a rebind is in progress.
            if (listening != null || !keySearch.type(codepoint)) return false;
            settingsScroll.snapTo(0);
            return true;
        }
        // In the grid, characters feed the search field and reset the grid scroll.
        if (inSettings() || listening != null || !search.type(codepoint)) return false;
        gridScroll.snapTo(0);
        return true;
    }

    @Override
    public void tick() {
    }

    @Override
    public void removed() {
        // Writes the config once on leaving if any edit marked it dirty.
        ConfigManager.saveIfDirty();
    }

    /**
     * When min exceeds max, min wins: clamp(176, 300, 470) returns 300.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
