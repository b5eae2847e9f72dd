/*
 * Adds a query box to container screens and marks the slots whose items match the typed text. The
 * caller passes the current screen to appliesTo, render, click, key and typed. bind ties the
 * module to one screen object and caches that screen's container layout and slot view, and tick
 * drops the binding once a different screen is current. Matches go into a per-slot boolean array,
 * which is rebuilt at most every 100 ms while the query is unchanged, and can also test the items
 * held inside each slot's item. The platform's text input is turned on or off in syncTextInput,
 * which runs on each tick and on each box click.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bridge.SafeText;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.container.ItemSearch;
import com.allavel.client.core.container.ItemSnap;
import com.allavel.client.core.text.TextEdit;
import com.allavel.client.core.util.Colors;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.ContainerView;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.ItemView;
import com.allavel.client.platform.TweakView;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.T;

import java.util.List;

public final class ContainerSearchModule extends Module {

    private static final int BOX_H = 13;
    /**
     * Character limit handed to the TextEdit below.
     */
    private static final int MAX_QUERY = 50;
    /** Minimum time between recomputing matches for an unchanged query. */
    private static final long MATCH_MS = 100;

    private final BoolSetting typeAnywhere = setting(new BoolSetting("searchTypeAnywhere", false));
    private final BoolSetting insideItems = setting(new BoolSetting("searchInside", true));
    private final BoolSetting keepQuery = setting(new BoolSetting("searchKeepQuery", false));
    private final ColorSetting color = setting(new ColorSetting("searchColor", 0xFF4ADE80));

    /**
     * Identity of the bound screen, compared with != rather than equals; layout and slots stay
     * null while that screen is not searchable.
     */
    private Object screen;
    private ContainerView layout;
    private TweakView slots;

    private final TextEdit edit = new TextEdit(MAX_QUERY);
    private boolean focused;
    /**
     * Last value sent to platform().textInput, so the platform is only called when the wanted
     * state changes.
     */
    private boolean textInputOn;

    /**
     * Indexed by slot index; hitCount counts only hits in slots whose kind is not -1, and
     * hitsQuery with hitsAt drive the 100 ms recompute throttle.
     */
    private boolean[] hits = new boolean[0];
    private int hitCount;
    private String hitsQuery;
    private long hitsAt;

    public ContainerSearchModule() {
        super("containersearch", Category.GAMEPLAY, "search", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    @Override
    protected void onToggle(boolean enabled) {
        // Clearing screen makes the next appliesTo rebind from scratch; the query text itself is
        // kept.
        focused = false;
        screen = null;
        layout = null;
        slots = null;
    }

    @Override
    public void tick(Game game) {
        if (screen != null && AllavelClient.platform().currentScreen() != screen) {
            screen = null;
            layout = null;
            slots = null;
            focused = false;
            // With keepQuery on, the text survives into the next container screen.
            if (!keepQuery.on()) {
                edit.clear();
            }
        }
        syncTextInput();
    }

    private void syncTextInput() {
        // Input is wanted when the box is focused or type-anywhere is on, but only while the
        // bound, searchable screen is still the one showing.
        boolean want = (focused || typeAnywhere.on()) && layout != null
                && AllavelClient.platform().currentScreen() == screen;
        if (want == textInputOn) {
            return;
        }
        textInputOn = want;
        AllavelClient.platform().textInput(want);
    }

    /** True when the module should draw and be bound to this screen. */
    public boolean appliesTo(Object s) {
        // Despite its name this also binds the module to s, so calling it changes state.
        return enabled() && bind(s);
    }

    private boolean bind(Object s) {
        if (s == null) {
            return false;
        }
        // A new screen object unfocuses the box, and clearing hitsQuery forces the next updateHits
        // to recompute.
        if (s != screen) {
            screen = s;
            focused = false;
            if (!keepQuery.on()) {
                edit.clear();
            }
            hitsQuery = null;
            // Only non-inventory container screens that expose a slot view are searchable.
            ContainerView v = AllavelClient.platform().containerView(s);
            layout = v != null && !v.inventoryScreen() ? v : null;
            slots = layout == null ? null : AllavelClient.platform().tweakView(s);
            // A missing slot view also drops the layout, so layout and slots are either both set
            // or both null.
            if (slots == null) {
                layout = null;
            }
        }
        return slots != null;
    }

    /** The query box's rect: under the container, or above it when there is no room or it overlaps a container button. */
    private int[] box() {
        // Width is imageWidth minus 16, clamped to 60..120, and centred: imageWidth 176 gives 160,
        // clamped to 120, so x = left + 28.
        int w = Math.max(60, Math.min(120, layout.imageWidth() - 16));
        int x = layout.left() + (layout.imageWidth() - w) / 2;
        int y = layout.top() + layout.imageHeight() + 3;
        int[] r = {x, y, w, BOX_H};
        // When the box would reach within 2 px of the screen bottom or overlap a button, it moves
        // above the container at its left edge, no higher than y = 2; that spot is not checked for
        // overlap again.
        if (y + BOX_H > layout.screenHeight() - 2 || blocked(r)) {
            r[0] = layout.left();
            r[1] = Math.max(2, layout.top() - BOX_H - 3);
        }
        return r;
    }

    private boolean blocked(int[] r) {
        for (int[] b : AllavelClient.modules().containers.buttonRects(screen).values()) {
            // Overlap test for half-open rectangles stored as {x, y, w, h}, so rectangles that
            // only touch at an edge do not count.
            if (r[0] < b[0] + b[2] && b[0] < r[0] + r[2] && r[1] < b[1] + b[3] && b[1] < r[1] + r[3]) {
                return true;
            }
        }
        return false;
    }

    private static boolean inside(int[] r, double x, double y) {
        // Half-open on the right and bottom, matching the overlap test above.
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    // ---- rendering ----------------------------------------------------------

    public void render(Object s, Canvas c, int mouseX, int mouseY) {
        // When appliesTo returns true, slots is non-null, so the rest of this method can use it.
        if (!appliesTo(s) || !slots.stillOpen()) {
            return;
        }
        ItemSearch search = new ItemSearch(edit.text());
        if (!search.empty()) {
            updateHits(search);
            // The alpha is forced to full so a translucent colour setting still gives a visible
            // outline.
            int accent = color.argb() | 0xFF000000;

            // Matches get a tinted fill and outline, other occupied slots a dark shade, drawn above the items.
            c.push();
            // Raising by 300 and starting a new layer puts the shading above the item icons.
            c.raise(300);
            c.nextLayer();
            for (int i = 0; i < hits.length && i < slots.size(); i++) {
                // Slots of kind -1 and empty slots get no shading at all.
                if (slots.kind(i) == -1 || slots.item(i) == null) {
                    continue;
                }
                int[] p = slots.slotCenter(i);
                // Each slot is treated as a 16x16 square around its centre; the outline adds one
                // pixel on every side.
                int x = p[0] - 8;
                int y = p[1] - 8;
                if (hits[i]) {
                    c.fill(x, y, x + 16, y + 16, Colors.fade(accent, 0.25));
                    Draw.outline(c, x - 1, y - 1, x + 17, y + 17, accent);
                } else {
                    c.fill(x, y, x + 16, y + 16, 0xB0101010);
                }
            }
            c.pop();
        }
        // -1 tells drawBox to hide the match count when there is no query.
        drawBox(c, search.empty() ? -1 : hitCount);
    }

    private void updateHits(ItemSearch search) {
        long now = System.currentTimeMillis();
        // Skips work when the text, the 100 ms window and the slot count are all unchanged; any
        // text change recomputes at once.
        if (edit.text().equals(hitsQuery) && now - hitsAt < MATCH_MS && hits.length == slots.size()) {
            return;
        }
        hitsQuery = edit.text();
        hitsAt = now;
        if (hits.length != slots.size()) {
            hits = new boolean[slots.size()];
        }
        Game game = AllavelClient.game();
        hitCount = 0;
        for (int i = 0; i < hits.length; i++) {
            ItemSnap it = slots.item(i);
            // The item's own name and type are tested first; contents are searched only on a miss
            // and when searchInside is on.
            boolean hit = it != null && search.matches(it.name, it.type);
            if (!hit && it != null && insideItems.on()) {
                hit = matchesInside(search, game, slots.view(i));
            }
            hits[i] = hit;
            // A kind -1 slot can still be marked as a hit, but it is neither counted nor drawn.
            if (hit && slots.kind(i) != -1) {
                hitCount++;
            }
        }
    }

    private static boolean matchesInside(ItemSearch search, Game game, ItemView stack) {
        // A null view, or an item the game reports no contents for, never matches.
        List<ItemView> inner = stack == null ? null : game.containerContents(stack);
        if (inner == null) {
            return false;
        }
        for (ItemView v : inner) {
            if (v != null && search.matches(game.itemName(v), game.itemId(v))) {
                return true;
            }
        }
        return false;
    }

    private void drawBox(Canvas c, int matches) {
        int[] r = box();
        int x = r[0];
        int y = r[1];
        int w = r[2];
        int h = r[3];
        c.nextLayer();
        // Border and icon turn green while the box is focused.
        Draw.roundBox(c, x, y, x + w, y + h, 3, 0xF0101010, focused ? 0xFF22C55E : 0xFF4A4A4A);
        c.icon("search", x + 3, y + 3, 7, focused ? 0xFF22C55E : 0xFFA3A3A3);

        int textX = x + 13;
        int right = x + w - 4;
        // The count is drawn at the right edge, and its width plus 3 px is taken out of the room
        // left for the query text.
        if (matches >= 0) {
            String n = String.valueOf(matches);
            right -= Draw.textWidth(n) + 3;
            c.text(n, right + 3, y + 3, matches > 0 ? 0xFF22C55E : 0xFFEF4444, false);
        }
        int room = right - textX;

        // The hint shows only when the box is both empty and unfocused, shortened with an ellipsis
        // to fit.
        if (edit.isEmpty() && !focused) {
            c.text(Draw.ellipsize(T.tr("enzonicclient.search.hint"), room), textX, y + 3, 0xFF6B6B6B, false);
            return;
        }
        String shown = edit.text();
        // Leading characters are dropped until the text fits in room - 4, so the end of the query,
        // where the caret sits, stays visible.
        while (!shown.isEmpty() && Draw.textWidth(shown) > room - 4) {
            shown = shown.substring(1);
        }
        // While the text is selected, the highlight covers only the visible part of it.
        if (edit.selected()) {
            c.fill(textX - 1, y + 1, textX + Draw.textWidth(shown) + 1, y + h - 1, 0xFF15803D);
        }
        c.text(shown, textX, y + 3, 0xFFF5F5F5, false);
        // The caret blinks every 500 ms and shows in the even half-seconds.
        if (focused && !edit.selected() && System.currentTimeMillis() / 500 % 2 == 0) {
            int cx = textX + Draw.textWidth(shown);
            c.fill(cx, y + 2, cx + 1, y + h - 2, 0xFFF5F5F5);
        }
    }

    // ---- input --------------------------------------------------------------

    public boolean click(Object s, double x, double y, int button) {
        if (!appliesTo(s)) {
            return false;
        }
        // A click outside the box unfocuses it but returns false, so the click still reaches the
        // screen.
        if (!inside(box(), x, y)) {
            focused = false;
            return false;
        }
        // Button 1 clears the query and also focuses the box.
        if (button == 1) {
            edit.clear();
        }
        focused = true;
        // Keeps the matching release event from reaching the container.
        layout.ignoreNextRelease();
        syncTextInput();
        return true;
    }

    public boolean key(String name, boolean control) {
        Object s = AllavelClient.platform().currentScreen();
        if (!appliesTo(s)) {
            return false;
        }
        if (!focused) {
            // Ctrl+F focuses the search box.
            if (control && "key.keyboard.f".equals(name)) {
                focused = true;
                return true;
            }
            return false;
        }
        // Function keys are left to the game.
        if (name.matches("key\\.keyboard\\.f\\d+")) {
            return false;
        }
        if ("key.keyboard.escape".equals(name) || "key.keyboard.enter".equals(name)
                || "key.keyboard.keypad.enter".equals(name)) {
            // Escape and Enter only unfocus the box, and returning true reports the key as
            // handled.
            focused = false;
        } else {
            // All other keys go to the editor together with the clipboard text.
            edit.key(name, control, AllavelClient.platform().clipboard());
        }
        return true;
    }

    public boolean typed(int codepoint) {
        Object s = AllavelClient.platform().currentScreen();
        if (!appliesTo(s) || !SafeText.typeable(codepoint)) {
            return false;
        }
        if (!focused) {
            // Type-anywhere only starts on a letter, and it replaces any earlier query instead of
            // appending to it.
            if (!typeAnywhere.on() || !Character.isLetter(codepoint)) {
                return false;
            }
            focused = true;
            edit.clear();
        }
        edit.type(codepoint);
        return true;
    }
}
