/*
 * Draws a centered panel listing the saved HUD profiles, with per-row buttons to load, overwrite,
 * bind to the joined server or to all other servers, rename and delete. Every render call rebuilds
 * the widgets through the immediate-mode Ui, and mouse events are forwarded to its dispatch
 * methods. Rename and delete confirmation are kept as the name of the affected profile. Buttons
 * set these, and Escape, Enter, Save or closing the screen clear them. A pending rename is
 * committed when the screen closes or is removed.
 */
package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.hud.HudProfiles;
import com.allavel.client.core.text.TextEdit;
import com.allavel.client.module.impl.HudProfilesModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.UiRoot;

import java.util.List;

/**
 * Profile management screen. A profile is saved from the current HUD, loaded
 * back, renamed, deleted, and assigned to the current server or to all other
 * servers.
 */
public final class HudProfilesUi implements UiRoot {

    /**
     * Row height in pixels. It is also the scroll distance per unit of wheel amount and the basis
     * of maxScroll.
     */
    private static final int ROW_H = 20;

    /**
     * Names offered on the empty list; each button saves the current HUD under
     * the translated preset name.
     */
    private static final String[] PRESETS = {"pvp", "survival", "recording"};

    /**
     * Screen handed back to the platform by close().
     */
    private final Object parent;
    private final Ui ui = new Ui();
    private int width;
    private int height;

    /**
     * Pixel offset of the list, clamped to 0..maxScroll on every frame; maxScroll is recomputed in
     * render from the profile count.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Name of the profile being renamed, or null. While set, the rename bar is shown, the list
     * bottom moves up from 8 to 34 px above the panel edge, and keys and characters go to
     * nameDraft.
     */
    private String renaming;
    private final TextEdit nameDraft = new TextEdit(32);
    /**
     * Name of the row awaiting a second click to delete, or null; Escape clears it before anything
     * else.
     */
    private String confirmDelete;

    public HudProfilesUi(Object parent) {
        this.parent = parent;
    }

    private static HudProfilesModule module() {
        return AllavelClient.modules().hudProfiles;
    }

    /**
     * Host of the joined server, or null outside a world; null disables the "this server" row
     * button.
     */
    private static String server() {
        return AllavelClient.game().inWorld() ? HudProfiles.host(AllavelClient.game().serverAddress()) : null;
    }

    @Override
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void render(Canvas c, int mouseX, int mouseY, float partialTick) {
        ui.begin(c, mouseX, mouseY);
        c.fill(0, 0, width, height, 0xA0000000);

        // Panel is at most 400x280 with a 12 px margin on small screens; e.g. width 300 gives pw
        // 276 and px 12.
        int pw = Math.min(width - 24, 400);
        int ph = Math.min(height - 24, 280);
        int px = (width - pw) / 2;
        int py = (height - ph) / 2;
        Draw.roundBox(c, px, py, px + pw, py + ph, 6, 0xF20C0C0C, 0xFF262626);
        c.icon("hud", px + 10, py + 8, 14, 0xFF22C55E);
        c.text(T.tr("enzonicclient.module.hudprofiles"), px + 29, py + 11, 0xFFF5F5F5, false);
        Widgets.iconButton(ui, "close", px + pw - 22, py + 9, 12, "close", this::close);

        HudProfiles store = module().store();
        // With no readable store only the title and close button remain, so the screen can still
        // be left.
        if (store == null) {
            Draw.centeredText(c, T.tr("enzonicclient.profiles.unreadable"), px + pw / 2, py + ph / 2, 0xFFA3A3A3, false);
            return;
        }

        // Captures the current HUD as a new profile and starts renaming it.
        String newLabel = T.tr("enzonicclient.profiles.new");
        int nw = Draw.textWidth(newLabel) + 24;
        // Enabled only below 32 profiles. The default name numbers from the count plus one, and
        // freeName makes it unique; renaming starts only if saveCurrent reports success.
        Widgets.button(ui, "new", px + pw - 30 - nw, py + 7, nw, 16, newLabel, null,
                store.all().size() < 32, () -> {
                    String name = freeName(store, T.tr("enzonicclient.profiles.default_name", store.all().size() + 1));
                    if (module().saveCurrent(name)) startRename(name);
                });

        // The server currently joined, which "this server" binds a profile to.
        String server = server();
        String where = server == null
                ? T.tr("enzonicclient.profiles.no_server")
                : T.tr("enzonicclient.profiles.server", server,
                store.profileFor(server) == null ? T.tr("enzonicclient.profiles.none") : store.profileFor(server));
        c.text(Draw.ellipsize(where, pw - 16), px + 10, py + 28, 0xFFA3A3A3, false);

        int top = py + 42;
        int bottom = py + ph - (renaming != null ? 34 : 8);
        List<HudProfiles.Profile> list = store.all();

        // Three 92 px preset buttons spaced 100 px apart start 146 px left of center and end 146
        // px right of it. Each saves the current HUD directly under its translated label without
        // starting a rename.
        if (list.isEmpty()) {
            Draw.centeredText(c, T.tr("enzonicclient.profiles.empty"), px + pw / 2, top + 14, 0xFFA3A3A3, false);
            int bx = px + pw / 2 - 150;
            for (String preset : PRESETS) {
                String label = T.tr("enzonicclient.profiles.preset." + preset);
                Widgets.button(ui, "preset:" + preset, bx + 4, top + 30, 92, 16, label, null, true,
                        () -> module().saveCurrent(label));
                bx += 100;
            }
        }

        // E.g. 10 profiles fill 200 px; with a 160 px band maxScroll is 40. Clamping scroll
        // afterwards keeps it valid after deletions shrink the list.
        maxScroll = Math.max(0, list.size() * ROW_H - (bottom - top));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        ui.scroll(px, top, pw, bottom - top, amount ->
                scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(amount * ROW_H))));
        c.scissor(px + 4, top, px + pw - 4, bottom);
        boolean saved = ui.interactive;
        // Limits interaction to a cursor inside the list band, so rows clipped by the scissor
        // cannot be clicked outside it. The saved value is restored after the loop.
        ui.interactive = saved && ui.my >= top && ui.my < bottom;
        for (int i = 0; i < list.size(); i++) {
            int y = top + i * ROW_H - scroll;
            // Skips rows lying wholly above or below the visible band.
            if (y + ROW_H < top || y > bottom) continue;
            row(c, store, list.get(i), px + 8, y, pw - 16, server);
        }
        ui.interactive = saved;
        c.endScissor();

        // Drawn after the scissor ends, so the bar is never clipped by the list.
        if (renaming != null) renameBar(ui, c, px + 8, py + ph - 30, pw - 16, nameDraft, this::commitRename);
    }

    /**
     * Lays out one profile row. Text buttons are placed right to left, each starting where the
     * previous one returned.
     */
    private void row(Canvas c, HudProfiles store, HudProfiles.Profile p, int x, int y, int w, String server) {
        String name = p.name;
        boolean active = name.equals(module().active());
        if (ui.hover(x, y, w, ROW_H) || name.equals(renaming)) {
            Draw.roundRect(c, x, y + 1, x + w, y + ROW_H - 1, 3, 0xFF1F1F1F);
        }
        if (active) Draw.circle(c, x + 6, y + ROW_H / 2, 2, 0xFF22C55E);
        // The name gets a quarter of the row width so the buttons to its right keep their room.
        c.text(Draw.ellipsize(name, w / 4), x + 12, y + (ROW_H - 8) / 2, active ? 0xFFF5F5F5 : 0xFFA3A3A3, false);

        int right = x + w - 4;
        // In confirm mode the delete icon changes to "close" under the same id, so a second click
        // deletes and saves. The early return hides the other buttons.
        if (name.equals(confirmDelete)) {
            String confirm = T.tr("enzonicclient.waypoints.confirm_delete");
            Widgets.iconButton(ui, "del:" + name, right - 10, y + 5, 10, "close", () -> {
                store.delete(name);
                confirmDelete = null;
                module().save();
            });
            c.text(confirm, right - 16 - Draw.textWidth(confirm), y + (ROW_H - 8) / 2, 0xFFEF4444, false);
            return;
        }
        Widgets.iconButton(ui, "del:" + name, right - 10, y + 5, 10, "reset", () -> confirmDelete = name);
        Widgets.iconButton(ui, "ren:" + name, right - 26, y + 5, 10, "gear", () -> startRename(name));

        int bx = right - 32;
        // Clicking the profile that already holds the other-servers slot clears the slot;
        // otherwise the slot moves to this profile.
        bx = rowButton("other:" + name, bx, y, T.tr("enzonicclient.profiles.other_servers"),
                name.equals(store.otherServers()), true, () -> {
                    store.setOtherServers(name.equals(store.otherServers()) ? null : name);
                    module().save();
                });
        // True when the store's rules map the joined server to this profile; clicking then
        // unassigns it by passing null.
        boolean here = server != null && name.equals(store.rules().get(server));
        bx = rowButton("here:" + name, bx, y, T.tr("enzonicclient.profiles.this_server"), here, server != null, () -> {
            store.assign(server, here ? null : name);
            module().save();
        });
        bx = rowButton("save:" + name, bx, y, T.tr("enzonicclient.profiles.overwrite"), false, true, () -> {
            module().saveCurrent(name);
            Toast.show(T.tr("enzonicclient.profiles.saved", name));
        });
        rowButton("load:" + name, bx, y, T.tr("enzonicclient.profiles.load"), false, true, () -> {
            module().load(name);
            Toast.show(T.tr("enzonicclient.profiles.loaded", name));
        });
    }

    /**
     * A small text button hugging the row's right edge. Returns the x where the
     * next one ends, so the row is built without hand-adding widths.
     */
    private int rowButton(String id, int right, int y, String label, boolean on, boolean enabled, Runnable action) {
        // E.g. right 300 and a 40 px label give w 50 and x 250, and the method returns 247,
        // leaving a 3 px gap.
        int w = Draw.textWidth(label) + 10;
        int x = right - w;
        Widgets.button(ui, id, x, y + 3, w, ROW_H - 6, label, null, enabled, action);
        // Thin green underline marks a toggle that is on.
        if (on) ui.c.fill(x + 2, y + ROW_H - 5, x + w - 2, y + ROW_H - 4, 0xFF22C55E);
        return x - 3;
    }

    /** The name field with its Save button; the waypoint manager shares it. */
    static void renameBar(Ui ui, Canvas c, int x, int y, int w, TextEdit nameDraft, Runnable commitRename) {
        Draw.roundBox(c, x, y, x + w, y + 24, 4, 0xFF161616, 0xFF4A4A4A);
        String label = T.tr("enzonicclient.waypoints.name");
        c.text(label, x + 6, y + 8, 0xFFA3A3A3, false);
        int fx = x + 12 + Draw.textWidth(label);
        String save = T.tr("enzonicclient.waypoints.save");
        int sw = Draw.textWidth(save) + 16;
        // The field takes what remains after the label, the Save button and the fixed margins.
        int fw = w - (fx - x) - sw - 12;
        Draw.roundBox(c, fx, y + 5, fx + fw, y + 19, 3, 0xF20C0C0C, 0xFF15803D);

        String shown = nameDraft.text();
        while (Draw.textWidth(shown) > fw - 8 && shown.length() > 1) shown = shown.substring(1);
        if (nameDraft.selected()) {
            c.fill(fx + 3, y + 6, fx + 5 + Draw.textWidth(shown), y + 18, 0xFF15803D);
        }
        c.text(shown, fx + 4, y + 8, 0xFFF5F5F5, false);
        // The caret blinks on a 500 ms period and is hidden while a selection is highlighted.
        if (!nameDraft.selected() && System.currentTimeMillis() / 500L % 2 == 0) {
            int caret = fx + 4 + Draw.textWidth(shown) + 1;
            c.fill(caret, y + 7, caret + 1, y + 17, 0xFF22C55E);
        }
        Widgets.button(ui, "rename-save", x + w - 6 - sw, y + 4, sw, 16, save, null, true, commitRename);
    }

    private void startRename(String name) {
        renaming = name;
        nameDraft.set(name);
        confirmDelete = null;
    }

    private void commitRename() {
        // Trimmed; an empty or unchanged name skips the rename, but renaming is cleared in every
        // case.
        String to = nameDraft.text().trim();
        if (renaming != null && !to.isEmpty() && !to.equals(renaming)) module().rename(renaming, to);
        renaming = null;
    }

    private static String freeName(HudProfiles store, String base) {
        String name = base;
        // E.g. if base "Profile 3" is taken, this tries "Profile 3 (2)", then "Profile 3 (3)",
        // until the store has no profile of that name.
        for (int i = 2; store.get(name) != null; i++) name = base + " (" + i + ")";
        return name;
    }

    private void close() {
        // Commits a pending rename before leaving; commitRename clears renaming, so removed() does
        // not repeat it.
        if (renaming != null) commitRename();
        AllavelClient.platform().setScreen(parent);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        return ui.dispatchPress(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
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
        // Escape acts in layers. It first cancels a delete confirmation, then drops a rename
        // without committing it, and only then closes.
        if (key.is("key.keyboard.escape")) {
            if (confirmDelete != null) confirmDelete = null;
            else if (renaming != null) renaming = null;
            else close();
            return true;
        }
        if (renaming != null) {
            // The text editor sees the key first; Enter commits only if the editor did not consume
            // it.
            if (nameDraft.key(key.name, key.control, AllavelClient.platform().clipboard())) return true;
            if (key.is("key.keyboard.enter") || key.is("key.keyboard.keypad.enter")) {
                commitRename();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        return renaming != null && nameDraft.type(codepoint);
    }

    @Override
    public void tick() {
    }

    @Override
    public void removed() {
        // Covers the screen being replaced by other means than close, still saving the typed name.
        if (renaming != null) commitRename();
    }
}
