/*
 * Adds clickable buttons and key bindings to container screens that move items in bulk or sort a
 * region of slots. Key presses in tick and button clicks in click both go through start, which
 * either queues a QuickMovePlan or creates a SortJob, and tick then steps whichever is running
 * under a per-tick budget. A running sort blocks new actions and takes priority over any plan, and
 * starting a sort drops the pending plan. Button rectangles are cached against a layout key and
 * rebuilt only when it changes. beforeClose can hold back a screen close until a sort holding a
 * cursor stack has ended.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.container.ButtonLayout;
import com.allavel.client.core.container.ItemSnap;
import com.allavel.client.core.container.Matching;
import com.allavel.client.core.container.QuickMovePlan;
import com.allavel.client.core.container.SortJob;
import com.allavel.client.core.container.SortOrder;
import com.allavel.client.core.util.Colors;
import com.allavel.client.input.Keys;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.ContainerView;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.Draw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Buttons and keys on container screens: take/store all, take/store
 * matching, and sorting of the container or the inventory.
 */
public final class ContainerButtonsModule extends Module {

    /** Button actions; {@code lang} is the translation key suffix. */
    public enum Action {
        /**
         * Declaration order matters: ordinals are bit positions in layoutKey's mask, and values()
         * order sets the title-row button order, the key polling order and which button hit picks
         * when rects overlap.
         */
        SORT("sort"),
        TAKE_MATCHING("take_matching"),
        STORE_MATCHING("store_matching"),
        TAKE_ALL("take_all"),
        STORE_ALL("store_all"),
        SORT_INVENTORY("sort_inventory");

        /**
         * Appended to "enzonicclient.containers." to build the tooltip translation key.
         */
        final String lang;

        Action(String lang) {
            this.lang = lang;
        }
    }

    /** Per-button toggles; actions without one are always allowed. */
    private final Map<Action, BoolSetting> toggles = new EnumMap<>(Action.class);
    /** One key binding per action. */
    private final Map<Action, KeySetting> keys = new EnumMap<>(Action.class);
    /**
     * Stores a SortOrder id string; order() maps it back through SortOrder.of.
     */
    private final ChoiceSetting sortOrder;
    private QuickMovePlan plan;
    /** The menu instance the running plan points into. A new menu has
     *  another slot layout, so the plan must not survive it. */
    private ContainerView planView;
    /**
     * Item types the running plan may move, copied when the plan is queued; null means no type
     * filter, as for take all and store all.
     */
    private Set<String> planTypes;
    private SortJob sort;
    private ContainerView sortView;
    /**
     * The action that started the running sort, so pressing it again cancels the sort and only its
     * button shows progress and the cross icon.
     */
    private Action sortAction;
    /** A close was held back mid-sort; close the screen once the sort ends. */
    private boolean closeAfterSort;
    /**
     * Ticks since a close was held back; tickSort gives up waiting once this passes 40.
     */
    private int closeWaitTicks;

    /** Key state, so a held key fires one action, not one per tick. */
    private final Map<Action, Boolean> wasDown = new EnumMap<>(Action.class);

    /** Outcome of the last finished or abandoned sort, for diagnosing
     *  complaints in game. */
    public static volatile String lastSortResult = "";

    /** Cached view for the last screen object. */
    private Object viewScreen;
    private ContainerView screenView;
    /** Cached button layout and the key it was built for. */
    private ContainerView rectsView;
    /**
     * Layout key of 8 ints: left, top, image width and height, screen width and height,
     * recipe-book flag, and the allowed-action bitmask. keyNow is a scratch buffer reused on every
     * call.
     */
    private final int[] rectsKey = new int[8];
    private final int[] keyNow = new int[8];
    private Map<Action, int[]> rects;

    public ContainerButtonsModule() {
        // Only four actions get a toggle; TAKE_ALL and STORE_ALL have none, so allowed always
        // permits them.
        super("containers", Category.GAMEPLAY,
                "itemcounter", true, null);
        toggle(Action.TAKE_MATCHING, "takeMatching");
        toggle(Action.STORE_MATCHING, "storeMatching");
        toggle(Action.SORT, "sortContainer");
        toggle(Action.SORT_INVENTORY, "sortInventory");
        // Default is CATEGORY; the three listed ids are the choices.
        sortOrder = setting(new ChoiceSetting("sortOrder", SortOrder.CATEGORY.id,
                SortOrder.CATEGORY.id, SortOrder.NAME.id, SortOrder.AMOUNT.id));
        key(Action.TAKE_ALL, "takeAllKey");
        key(Action.STORE_ALL, "storeAllKey");
        key(Action.TAKE_MATCHING, "takeMatchingKey");
        key(Action.STORE_MATCHING, "storeMatchingKey");
        key(Action.SORT, "sortKey");
        key(Action.SORT_INVENTORY, "sortInventoryKey");
    }

    private void toggle(Action action, String id) {
        toggles.put(action, setting(new BoolSetting(id, true)));
    }

    private void key(Action action, String id) {
        // Every action starts unbound, so no key fires until the user binds one.
        keys.put(action, setting(new KeySetting(id, "key.keyboard.unknown")));
    }

    /** The view over {@code screen}, or {@code null} when the module is
     *  off or the screen has none. Cached per screen object. */
    public ContainerView viewOf(Object screen) {
        // When the module is off the cache is left untouched. Otherwise the view is looked up once
        // per screen object, by identity, and a null result is cached as well.
        if (!enabled() || !AllavelClient.isReady()) return null;
        if (screen != viewScreen) {
            viewScreen = screen;
            screenView = AllavelClient.platform().containerView(screen);
        }
        return screenView;
    }

    public SortOrder order() {
        return SortOrder.of(sortOrder.get());
    }

    private boolean allowed(Action action, ContainerView view) {
        if (view == null) return false;
        // On the player's own inventory screen only SORT_INVENTORY is allowed.
        if (view.inventoryScreen() && action != Action.SORT_INVENTORY) return false;
        BoolSetting on = toggles.get(action);
        return on == null || on.on();
    }

    @Override
    public void tick(Game game) {
        Object screen = AllavelClient.platform().currentScreen();
        ContainerView view = screen == null ? null : viewOf(screen);

        /* Keys only act while a container view is shown. */
        for (Action action : Action.values()) {
            // A key counts as down only while a container view is shown, so closing the screen
            // resets wasDown and the next press on a new screen fires again.
            boolean down = view != null && Keys.isDown(keys.get(action).name());
            Boolean was = wasDown.get(action);
            // Fires on the up-to-down edge only; holding a key across ticks starts the action
            // once.
            if (down && (was == null || !was)) start(view, action);
            wasDown.put(action, down);
        }

        int budget = QuickMovePlan.perTick(game.singleplayer());
        // While a sort runs, the move plan is never stepped this tick.
        if (sort != null) {
            tickSort(budget);
            return;
        }
        if (plan == null) return;
        if (planView == null || !planView.stillOpen()) {
            /* The menu behind the plan is gone; another one has other slots. */
            plan = null;
            planView = null;
            return;
        }
        /* Only move items of the types selected when the plan was made. */
        final ContainerView planned = planView;
        final Set<String> types = planTypes;
        // The callback quick-moves a slot only when it still holds an item of a selected type, and
        // reports true only when a move was issued.
        plan.step(budget, slot -> {
            ItemSnap it = planned.item(slot);
            if (it == null || (types != null && !types.contains(it.type))) return false;
            planned.quickMove(slot);
            return true;
        });
        if (plan.done()) {
            plan = null;
            planView = null;
            planTypes = null;
        }
    }

    private void tickSort(int budget) {
        ContainerView view = sortView;
        if (view == null || !view.menuOpen()) {
            /* The menu is gone; give up. */
            endSort("menu closed");
            return;
        }
        // Unless a close is being held back, a closed screen cancels the sort; the job is still
        // stepped below, and done() decides when it ends.
        if (!closeAfterSort && !view.stillOpen()) sort.cancel();
        sort.step(new SortJob.Menu() {
            @Override
            public ItemSnap get(int slot) {
                return view.item(slot);
            }

            @Override
            public ItemSnap[] get(int[] slots) {
                // Reads all items once instead of one lookup per slot; an out-of-range slot index
                // yields null.
                ItemSnap[] all = view.items();
                ItemSnap[] out = new ItemSnap[slots.length];
                for (int i = 0; i < slots.length; i++) {
                    out[i] = slots[i] >= 0 && slots[i] < all.length ? all[slots[i]] : null;
                }
                return out;
            }

            @Override
            public ItemSnap cursor() {
                return view.cursor();
            }

            @Override
            public void leftClick(int slot) {
                view.leftClick(slot);
            }
        }, budget);
        if (closeAfterSort) closeWaitTicks++;
        // With a held close, the sort is abandoned on the 41st tick even if it is not done, so the
        // screen still closes.
        if (sort.done() || (closeAfterSort && closeWaitTicks > 40)) {
            // Captured first because endSort clears closeAfterSort.
            boolean close = closeAfterSort;
            endSort(sort.end().name());
            if (close) view.close();
        }
    }

    private void endSort(String why) {
        /* One summary line per sort, kept and logged for diagnosis. */
        if (sort != null) {
            // Locale.ROOT keeps the number format fixed; a line reads like "end=… clicks=12
            // replans=0 action=SORT (why)".
            lastSortResult = String.format(Locale.ROOT,
                    "end=%s clicks=%d replans=%d action=%s (%s)",
                    sort.end(), sort.clicks(), sort.replans(), sortAction, why);
            AllavelClient.LOGGER.info("Allavel Client: sort finished: " + lastSortResult);
        }
        sort = null;
        sortView = null;
        sortAction = null;
        closeAfterSort = false;
        closeWaitTicks = 0;
    }

    private void start(ContainerView view, Action action) {
        if (!allowed(action, view)) return;
        if (sort != null) {
            // During a sort, pressing the same sort action again cancels it; every other action is
            // ignored until the sort ends.
            if ((action == Action.SORT || action == Action.SORT_INVENTORY)
                    && action == sortAction) {
                sort.cancel();
            }
            return;
        }
        int containerSlots = view.containerSlots();
        switch (action) {
            // Menu slots run from 0 to containerSlots-1 for the container, followed by the
            // player's 36 slots.
            case TAKE_ALL -> queue(view, QuickMovePlan.takeAll(containerSlots), null);
            case STORE_ALL -> queue(view,
                    QuickMovePlan.storeAll(containerSlots, view.totalSlots(),
                            Keys.isShiftDown()), null);
            case TAKE_MATCHING -> {
                var menu = view.items();
                // Only types already present in the player's 36 slots are taken from the
                // container.
                queue(view, QuickMovePlan.of(Matching.takeMatching(menu, containerSlots)),
                        Matching.types(menu, containerSlots, containerSlots + 36));
            }
            case STORE_MATCHING -> {
                var menu = view.items();
                // Only types already present in the container are stored from the player's slots.
                queue(view, QuickMovePlan.of(Matching.storeMatching(menu, containerSlots,
                        Keys.isShiftDown())), Matching.types(menu, 0, containerSlots));
            }
            // Sorts the container slots and uses the first 27 player slots as spare space; with
            // containerSlots=27 the region is 0..26 and the spare is 27..53.
            case SORT -> startSort(view, action, range(0, containerSlots),
                    range(containerSlots, containerSlots + 36 - 9));
            case SORT_INVENTORY -> {
                int mainStart = view.mainStart();
                // Sorts the 27 slots from mainStart; the container slots serve as spare, except on
                // the inventory screen, where there are none.
                startSort(view, action,
                        range(mainStart, mainStart + 27),
                        view.inventoryScreen() ? new int[0] : range(0, containerSlots));
            }
        }
    }

    private void queue(ContainerView view, QuickMovePlan movePlan, Set<String> types) {
        plan = movePlan;
        planView = view;
        // Copied into a new HashSet so the filter stays as it was when the plan was queued.
        planTypes = types == null ? null : new HashSet<>(types);
    }

    private void startSort(ContainerView view, Action action, int[] region, int[] spare) {
        // Drops any pending plan so quick-moves never interleave with sort clicks.
        plan = null;
        planView = null;
        sort = new SortJob(region, spare, order());
        sortView = view;
        sortAction = action;
    }

    private static int[] range(int from, int to) {
        // Reversed bounds give an empty array; range(5, 3) has length 0.
        int[] arr = new int[Math.max(0, to - from)];
        for (int i = 0; i < arr.length; i++) arr[i] = from + i;
        return arr;
    }

    /** True while a move plan or a sort is running. */
    public boolean busy() {
        return plan != null || sort != null;
    }

    /** True while a sort is running. */
    public boolean sorting() {
        return sort != null;
    }

    /** Whether the running sort holds a stack on the cursor. */
    public boolean sortCarrying() {
        return sort != null && sort.carrying();
    }

    /** Clicks spent so far; -1 when no sort runs. */
    public int sortClicks() {
        return sort == null ? -1 : sort.clicks();
    }

    /** The game is about to close the container screen. Returns true
     *  when the close is held back: the sort is cancelled and the
     *  screen closes once the sort has ended. */
    public boolean beforeClose(Object screen) {
        // Lets the close through when no sort runs or its screen is already gone.
        if (sort == null || sortView == null || !sortView.stillOpen()) return false;
        sort.cancel();
        // When the sort holds a cursor stack, or a close is already held, the close waits and
        // tickSort closes the view later; otherwise the sort ends now and the close proceeds.
        if (sort.carrying() || closeAfterSort) {
            closeAfterSort = true;
            return true;
        }
        endSort("screen closed");
        return false;
    }

    /* ---- rendering --------------------------------------------------- */

    private List<Action> rowActions(ContainerView view) {
        List<Action> out = new ArrayList<>();
        // The inventory screen gets no title row; its sort button is placed separately in layout.
        if (view.inventoryScreen()) return out;
        for (Action action : Action.values()) {
            if (action != Action.SORT_INVENTORY && allowed(action, view)) out.add(action);
        }
        return out;
    }

    private void layoutKey(ContainerView view, int[] keyOut) {
        keyOut[0] = view.left();
        keyOut[1] = view.top();
        keyOut[2] = view.imageWidth();
        keyOut[3] = view.imageHeight();
        keyOut[4] = view.screenWidth();
        keyOut[5] = view.screenHeight();
        keyOut[6] = view.recipeBookCovers() ? 1 : 0;
        int bits = 0;
        // Toggle changes alter the mask and force a rebuild; with only SORT (ordinal 0) and
        // TAKE_ALL (ordinal 3) allowed, bits is 0b1001 = 9.
        for (Action a : Action.values()) if (allowed(a, view)) bits |= 1 << a.ordinal();
        keyOut[7] = bits;
    }

    /** Button rects for {@code screen}; empty when no buttons. Rebuilt
     *  only when the view or its layout key changes. */
    public Map<Action, int[]> buttonRects(Object screen) {
        ContainerView view = viewOf(screen);
        if (view == null) return Collections.emptyMap();
        layoutKey(view, keyNow);
        // Rebuilt when the view object differs by identity or any of the 8 key values changed.
        if (view != rectsView || !Arrays.equals(keyNow, rectsKey)) {
            rects = Collections.unmodifiableMap(layout(view));
            rectsView = view;
            System.arraycopy(keyNow, 0, rectsKey, 0, keyNow.length);
        }
        return rects;
    }

    private Map<Action, int[]> layout(ContainerView view) {
        Map<Action, int[]> out = new EnumMap<>(Action.class);
        int[] image = {view.left(), view.top(), view.imageWidth(), view.imageHeight()};
        List<Action> row = rowActions(view);
        // Returns null when the row has no room; then no row buttons are placed and no bounds are
        // added to avoid.
        ButtonLayout.Placement titleRow = ButtonLayout.titleRow(row.size(),
                image, view.titleRect(), view.widgetRects(),
                view.screenWidth(), view.screenHeight());
        List<int[]> avoid = new ArrayList<>(view.widgetRects());
        if (titleRow != null) {
            for (int i = 0; i < row.size(); i++) out.put(row.get(i), titleRow.button(i));
            avoid.add(titleRow.bounds());
        }
        // The inventory sort button is left out when the recipe book covers the screen.
        if (allowed(Action.SORT_INVENTORY, view) && !view.recipeBookCovers()) {
            int[] label = view.inventoryLabelRect();
            if (label != null) avoid.add(label);
            avoid.add(view.titleRect());
            // Sits at top+70 on the inventory screen, 2 above the inventory label when there is
            // one, else 96 above the image bottom; with top=40, imageHeight=166 and no label, y =
            // 110.
            int y = view.inventoryScreen() ? view.top() + 70
                    : label != null ? label[1] - 2 : view.top() + view.imageHeight() - 96;
            ButtonLayout.Placement single = ButtonLayout.single(image, y, avoid,
                    view.screenWidth(), view.screenHeight());
            if (single != null) out.put(Action.SORT_INVENTORY, single.button(0));
        }
        return out;
    }

    private Action hit(Map<Action, int[]> rects, double x, double y) {
        for (Map.Entry<Action, int[]> entry : rects.entrySet()) {
            if (ButtonLayout.inside(entry.getValue(), x, y)) return entry.getKey();
        }
        return null;
    }

    /** Draws the buttons with their icons, and the tooltip of the
     *  hovered one. */
    public void render(Object screen, Canvas canvas, int mouseX, int mouseY) {
        ContainerView view = viewOf(screen);
        if (view == null) return;
        Map<Action, int[]> rects = buttonRects(screen);
        // The first rect in EnumMap order that contains the mouse wins.
        Action hover = hit(rects, mouseX, mouseY);

        canvas.nextLayer();
        for (var entry : rects.entrySet()) {
            Action action = entry.getKey();
            int[] rect = entry.getValue();
            int x = rect[0];
            int y = rect[1];
            int w = rect[2];
            int h = rect[3];
            boolean hovered = hover == action;
            boolean running = sort != null && sortAction == action;
            // Outer fill is a 1-pixel border; the inner fill is inset by one on each side.
            canvas.fill(x, y, x + w, y + h, hovered ? 0xFF5A5A5A : 0xFF8B8B8B);
            canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                    hovered ? 0xFF2C2C2C : 0xFF3A3A3A);
            if (running) {
                // The bar fills the inner width by progress; with w=12 and progress 0.5, pw =
                // round(10 × 0.5) = 5.
                int pw = Math.round((w - 2) * sort.progress());
                canvas.fill(x + 1, y + 1, x + 1 + pw, y + h - 1, Colors.fade(0xFF22C55E, 0.45));
            }
            int col = hovered ? 0xFF22C55E : 0xFFE0E0E0;
            icon(canvas, action, x + w / 2, y + h / 2, running, col);
        }
        if (hover != null) tooltip(canvas, hover, mouseX, mouseY);
    }

    private void tooltip(Canvas canvas, Action action, int mouseX, int mouseY) {
        String tip;
        if (sort != null && sortAction == action) {
            int done = sort.clicks();
            // Shows clicks done against done plus the remaining estimate, which is clamped at 0.
            int left = Math.max(0, sort.remainingEstimate());
            tip = com.allavel.client.ui.T.tr("enzonicclient.containers.sorting", done, done + left);
        } else if (action == Action.SORT || action == Action.SORT_INVENTORY) {
            /* Sort buttons also name the current sort order. */
            tip = com.allavel.client.ui.T.tr("enzonicclient.containers." + action.lang)
                    + " (" + com.allavel.client.ui.T.option(order().id) + ")";
        } else {
            tip = com.allavel.client.ui.T.tr("enzonicclient.containers." + action.lang);
        }
        // Text width plus 4 pixels of padding on each side.
        int tw = Draw.textWidth(tip) + 8;
        // Clamped to stay 2 pixels inside the right edge; with mouseX=300, a canvas width of 320
        // and tw=60, tx = min(308, 258) = 258.
        int tx = Math.min(mouseX + 8, canvas.width() - tw - 2);
        // Placed 16 above the cursor but never closer than 2 to the top.
        int ty = Math.max(2, mouseY - 16);
        canvas.nextLayer();
        canvas.fill(tx, ty, tx + tw, ty + 13, 0xF0100010);
        canvas.fill(tx, ty, tx + tw, ty + 1, Colors.fade(0xFF22C55E, 0.8));
        canvas.text(tip, tx + 4, ty + 3, 0xFFFFFFFF, true);
    }

    /** Pure-fill glyphs; a cross while the action's sort is running. */
    private static void icon(Canvas canvas, Action action, int cx, int cy, boolean running, int argb) {
        if (running) {
            // Draws two 5-pixel diagonals through the center, for i from -2 to 2.
            for (int i = -2; i <= 2; i++) {
                canvas.fill(cx + i, cy + i, cx + i + 1, cy + i + 1, argb);
                canvas.fill(cx + i, cy - i, cx + i + 1, cy - i + 1, argb);
            }
            return;
        }
        switch (action) {
            case TAKE_ALL -> arrow(canvas, cx, cy, true, argb);
            case STORE_ALL -> arrow(canvas, cx, cy, false, argb);
            case TAKE_MATCHING -> {
                arrow(canvas, cx - 2, cy, true, argb);
                equals(canvas, cx + 2, cy, argb);
            }
            case STORE_MATCHING -> {
                arrow(canvas, cx - 2, cy, false, argb);
                equals(canvas, cx + 2, cy, argb);
            }
            default -> {
                /* Three shrinking bars. */
                for (int i = 0; i < 3; i++) {
                    // Three 1-pixel bars 3 apart at cy-3, cy and cy+3, with widths 7, 5 and 3.
                    canvas.fill(cx - 3, cy - 3 + i * 3, cx - 3 + 7 - i * 2, cy - 2 + i * 3, argb);
                }
            }
        }
    }

    private static void equals(Canvas canvas, int x, int cy, int argb) {
        // Two 3-wide bars, one row above and one row below cy.
        canvas.fill(x, cy - 1, x + 3, cy, argb);
        canvas.fill(x, cy + 1, x + 3, cy + 2, argb);
    }

    private static void arrow(Canvas canvas, int cx, int cy, boolean down, int argb) {
        // Shaft of 4 pixels above the center for a down arrow, below it for an up arrow.
        if (down) canvas.fill(cx, cy - 4, cx + 1, cy, argb);
        else canvas.fill(cx, cy + 1, cx + 1, cy + 5, argb);
        for (int spread = 0; spread < 3; spread++) {
            // Head rows of widths 1, 3 and 5, widest next to the shaft and narrowing toward the
            // tip at cy+2 (down) or cy-2 (up).
            int y = down ? cy + 2 - spread : cy - 2 + spread;
            canvas.fill(cx - spread, y, cx + spread + 1, y + 1, argb);
        }
    }

    /** Center of the button's rect as {x,y}, or null when none is shown. */
    public int[] buttonPoint(Object screen, Action action) {
        int[] rect = buttonRects(screen).get(action);
        // Integer division, so odd sizes round the center toward the top-left.
        return rect == null ? null : new int[]{rect[0] + rect[2] / 2, rect[1] + rect[3] / 2};
    }

    public boolean click(Object screen, double x, double y, int button) {
        // Only button index 0 is handled; other buttons pass through to the screen.
        if (button != 0) return false;
        ContainerView view = viewOf(screen);
        if (view == null) return false;
        Action action = hit(buttonRects(screen), x, y);
        if (action == null) return false;
        /* The release of this click must not reach the screen as a slot click. */
        view.ignoreNextRelease();
        // Goes through the same start path as the key bindings, so allowed checks and the
        // running-sort rules apply.
        start(view, action);
        // Returning true consumes the click.
        return true;
    }
}
