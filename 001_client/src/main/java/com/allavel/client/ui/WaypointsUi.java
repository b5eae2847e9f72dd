package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bridge.StreamerMask;
import com.allavel.client.core.hud.Palette;
import com.allavel.client.core.text.TextEdit;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.core.waypoint.WaypointStore;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.module.impl.WorldMapModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.UiRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * Waypoint manager for the current world: lists every waypoint with its colour, place and
 * distance, and adds, renames, recolours, hides, deletes and shows them on the map. Every change
 * is saved through {@link WaypointManager}, so it lands in the world's waypoint file at once.
 */
public final class WaypointsUi implements UiRoot {

    /** Two text lines per row: the name, then coordinates, dimension and distance. */
    private static final int ROW_H = 24;

    private final Object parent;
    private final Ui ui = new Ui();
    private int width;
    private int height;

    private int scroll;
    private int maxScroll;
    private Waypoint renaming;
    private final TextEdit nameDraft = new TextEdit(32);
    private Waypoint confirmDelete;

    public WaypointsUi(Object parent) {
        this.parent = parent;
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

        int pw = Math.min(width - 24, 440);
        int ph = Math.min(height - 24, 280);
        int px = (width - pw) / 2;
        int py = (height - ph) / 2;
        Draw.roundBox(c, px, py, px + pw, py + ph, 6, 0xF20C0C0C, 0xFF262626);
        c.icon("waypoints", px + 10, py + 8, 14, 0xFF22C55E);
        c.text(T.tr("enzonicclient.module.waypoints"), px + 29, py + 11, 0xFFF5F5F5, false);
        Widgets.iconButton(ui, "close", px + pw - 22, py + 9, 12, "close", this::close);

        // No world, or a waypoint file that could not be read: nothing here may be changed.
        if (!WaypointManager.available()) {
            Draw.centeredText(c, T.tr("enzonicclient.waypoints.need_world"), px + pw / 2, py + ph / 2, 0xFFA3A3A3, false);
            return;
        }
        Game game = AllavelClient.game();

        // Drops a waypoint at the player, named like the quick-add key does, and starts renaming
        // it. Disabled at the store's cap and while there is no player to place it at.
        String addLabel = T.tr("enzonicclient.waypoints.add");
        int aw = Draw.textWidth(addLabel) + 24;
        Widgets.button(ui, "add", px + pw - 30 - aw, py + 7, aw, 16, addLabel, null,
                game.hasPlayer() && WaypointManager.all().size() < WaypointStore.MAX_WAYPOINTS, () -> {
                    Waypoint w = WaypointManager.atPlayer(game,
                            T.tr("enzonicclient.waypoints.default_name", WaypointManager.all().size() + 1));
                    if (WaypointManager.add(w)) {
                        Toast.show(T.tr("enzonicclient.waypoints.added", w.name));
                        startRename(w);
                    }
                });

        // A copy, because a delete inside the loop changes the live list.
        List<Waypoint> list = new ArrayList<>(WaypointManager.all());
        c.text(T.tr("enzonicclient.waypoints.count", list.size(), WaypointStore.MAX_WAYPOINTS),
                px + 10, py + 28, 0xFFA3A3A3, false);

        int top = py + 42;
        // The rename bar sits 30 px above the panel bottom and is 24 px tall.
        int bottom = py + ph - (renaming != null ? 34 : 8);
        if (list.isEmpty()) {
            Draw.centeredText(c, T.tr("enzonicclient.waypoints.empty"), px + pw / 2, top + 14, 0xFFA3A3A3, false);
        }

        maxScroll = Math.max(0, list.size() * ROW_H - (bottom - top));
        // Re-clamped every frame: deletes or a taller window can shrink maxScroll below the offset.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        ui.scroll(px, top, pw, bottom - top, amount ->
                scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(amount * ROW_H))));
        c.scissor(px + 4, top, px + pw - 4, bottom);
        // Rows clipped by the scissor are still laid out, so hits are limited to the visible band.
        boolean saved = ui.interactive;
        ui.interactive = saved && ui.my >= top && ui.my < bottom;
        for (int i = 0; i < list.size(); i++) {
            int y = top + i * ROW_H - scroll;
            if (y + ROW_H < top || y > bottom) continue;
            row(c, game, list.get(i), px + 8, y, pw - 16);
        }
        ui.interactive = saved;
        c.endScissor();

        if (renaming != null) HudProfilesUi.renameBar(ui, c, px + 8, py + ph - 30, pw - 16, nameDraft, this::commitRename);
    }

    private void row(Canvas c, Game game, Waypoint w, int x, int y, int w2) {
        if (ui.hover(x, y, w2, ROW_H) || w == renaming) {
            Draw.roundRect(c, x, y + 1, x + w2, y + ROW_H - 1, 3, 0xFF1F1F1F);
        }
        // The colour chip: a left click takes the next palette colour, a right click the previous.
        c.fill(x + 2, y + 7, x + 12, y + 17, 0xFF000000);
        c.fill(x + 3, y + 8, x + 11, y + 16, 0xFF000000 | w.color);
        ui.click(x + 2, y + 7, 10, 10, b -> recolor(w, b == 1 ? -1 : 1));

        int right = x + w2 - 4;
        int textW = w2 - 190;
        String name = w.name;
        if (w.death) {
            // Death waypoints carry a cross before the name, in the palette's death colour.
            c.icon("close", x + 17, y + 4, 8,
                    AllavelClient.modules().general.colors().pick(Palette.Role.DEATH, 0xFFEF4444));
            name = "  " + name;
        }
        c.text(Draw.ellipsize(name, textW), x + 17, y + 4, w.visible ? 0xFFF5F5F5 : 0xFF6B6B6B, false);
        c.text(Draw.ellipsize(details(game, w), textW), x + 17, y + 14, 0xFFA3A3A3, false);

        // While deletion is pending, the row shows only the confirm control, under the same id at
        // the same spot, so a second click in place confirms.
        if (w == confirmDelete) {
            String confirm = T.tr("enzonicclient.waypoints.confirm_delete");
            Widgets.iconButton(ui, "del:" + id(w), right - 10, y + 7, 10, "close", () -> {
                WaypointManager.remove(w);
                confirmDelete = null;
                if (renaming == w) renaming = null;
            });
            c.text(confirm, right - 16 - Draw.textWidth(confirm), y + (ROW_H - 8) / 2, 0xFFEF4444, false);
            return;
        }
        Widgets.iconButton(ui, "del:" + id(w), right - 10, y + 7, 10, "reset", () -> confirmDelete = w);
        Widgets.iconButton(ui, "ren:" + id(w), right - 26, y + 7, 10, "gear", () -> startRename(w));

        // Buttons are laid out right to left; each call returns the next right edge.
        int bx = right - 32;
        bx = rowButton("vis:" + id(w), bx, y, T.tr(w.visible ? "enzonicclient.waypoints.hide" : "enzonicclient.waypoints.show"),
                true, () -> {
                    // Hidden waypoints drop out of the beacons, the minimap and the world map.
                    w.visible = !w.visible;
                    WaypointManager.save();
                });
        rowButton("map:" + id(w), bx, y, T.tr("enzonicclient.waypoints.on_map"), mapAvailable(), () -> showOnMap(w));
    }

    /** Coordinates, dimension, distance when in the player's dimension, and who shared it. */
    private static String details(Game game, Waypoint w) {
        StringBuilder b = new StringBuilder();
        // Streamer mode masks the numbers, as the coordinates HUD does.
        b.append(AllavelClient.modules().streamer.hidesCoordinates() ? StreamerMask.HIDDEN : w.x + " " + w.y + " " + w.z);
        b.append("  ").append(WorldMapUi.dimensionName(w.dimension));
        if (game.hasPlayer() && w.dimension.equals(game.dimension())) {
            b.append("  ").append(Math.round(w.distanceTo(game.playerX(), game.playerY(), game.playerZ()))).append("m");
        }
        if (w.sharedBy != null) {
            b.append("  ").append(T.tr("enzonicclient.waypoints.from", AllavelClient.modules().streamer.name(w.sharedBy)));
        }
        return b.toString();
    }

    /** Widget ids stay with the waypoint object, whatever its name or position in the list. */
    private static String id(Waypoint w) {
        return Integer.toHexString(System.identityHashCode(w));
    }

    private int rowButton(String id, int right, int y, String label, boolean enabled, Runnable action) {
        int w = Draw.textWidth(label) + 10;
        int x = right - w;
        Widgets.button(ui, id, x, y + 5, w, ROW_H - 10, label, null, enabled, action);
        return x - 3;
    }

    /** Steps through the palette's waypoint colours from the current one; unknown colours start over. */
    private static void recolor(Waypoint w, int step) {
        int[] colors = AllavelClient.modules().general.colors().waypointColors();
        int at = -1;
        for (int i = 0; i < colors.length; i++) if ((colors[i] & 0xFFFFFF) == (w.color & 0xFFFFFF)) at = i;
        int next = at < 0 ? 0 : Math.floorMod(at + step, colors.length);
        w.color = colors[next] & 0xFFFFFF;
        WaypointManager.save();
    }

    /** The same gate death recap applies before opening the map. */
    private static boolean mapAvailable() {
        return AllavelClient.modules().worldMap.enabled() && WorldMapModule.allowed()
                && AllavelClient.platform().mapTextures() != null;
    }

    private void showOnMap(Waypoint w) {
        // The map closes back to this list, which closes back to our own parent.
        AllavelClient.platform().setScreen(AllavelClient.platform().wrap(WorldMapUi.centredOn(
                AllavelClient.platform().currentScreen(), w.x + 0.5, w.z + 0.5, w.dimension)));
    }

    /** Starting a rename cancels any pending delete confirmation. */
    private void startRename(Waypoint w) {
        renaming = w;
        nameDraft.set(w.name);
        confirmDelete = null;
    }

    private void commitRename() {
        String to = nameDraft.text().trim();
        // An empty or unchanged draft is discarded, but rename mode always ends.
        if (renaming != null && !to.isEmpty() && !to.equals(renaming.name)) {
            renaming.name = to;
            WaypointManager.save();
        }
        renaming = null;
    }

    private void close() {
        // A pending rename is committed rather than lost when the screen closes.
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
        // Escape backs out one level at a time: delete confirmation, then rename (discarding the
        // draft), then the screen.
        if (key.is("key.keyboard.escape")) {
            if (confirmDelete != null) confirmDelete = null;
            else if (renaming != null) renaming = null;
            else close();
            return true;
        }
        if (renaming != null) {
            // The text field sees keys first. Enter commits only when the field did not consume it.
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
        if (renaming != null) commitRename();
    }
}
