package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bridge.StreamerMask;
import com.allavel.client.core.hud.Palette;
import com.allavel.client.core.map.MapRegion;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.feature.WorldMapData;
import com.allavel.client.module.impl.MinimapModule;
import com.allavel.client.module.impl.WorldMapModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.UiRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen map of the explored terrain of one dimension, drawn from the {@link WorldMapData}
 * tiles. Drag pans, the wheel zooms around the cursor, and a header switches dimensions and
 * centres on the player. The screen owns no textures; it only asks for the tiles in view.
 */
public final class WorldMapUi implements UiRoot {

    /**
     * The visible tile grid is kept well under what the caches hold (96 loaded tiles, 128
     * textures), so zooming out never evicts tiles that are on screen.
     */
    private static final int MAX_TILES = 80;
    /** Each upload copies 256 KB and feeds the GPU, so only a few happen per frame. */
    private static final int UPLOADS_PER_FRAME = 4;
    /** Zoom is a power of two in pixels per block: 2^-3 to 2^3. */
    private static final int MIN_ZOOM = -3;
    private static final int MAX_ZOOM = 3;
    private static final int HEADER_H = 24;
    private static final int UNKNOWN = 0xFF1A1A1A;

    private final Object parent;
    private final Ui ui = new Ui();
    /** Pixel buffer handed to {@link WorldMapData#texture} for uploads. */
    private final int[] scratch = new int[MapRegion.SIZE * MapRegion.SIZE];
    private int width;
    private int height;

    private String dim;
    /** The block at the screen centre. */
    private double cx;
    private double cz;
    private int zoom;
    /** The point the map was opened on by {@link #centredOn}, marked until another dimension is shown. */
    private final boolean hasTarget;
    private final double targetX;
    private final double targetZ;
    private final String targetDim;

    private boolean panning;
    private double lastX;
    private double lastY;
    private List<String> dimensions = new ArrayList<>();
    private int ticks;

    /** Opens on the player, in the player's dimension. */
    public WorldMapUi(Object parent) {
        this(parent, AllavelClient.game().playerX(), AllavelClient.game().playerZ(), AllavelClient.game().dimension(), false);
    }

    private WorldMapUi(Object parent, double x, double z, String dimension, boolean target) {
        this.parent = parent;
        this.cx = x;
        this.cz = z;
        this.dim = dimension;
        this.hasTarget = target;
        this.targetX = x;
        this.targetZ = z;
        this.targetDim = dimension;
        if (target && dimension != null) {
            // An explicit target overrides a "known missing" mark and looks on disk again.
            WorldMapData.region(dimension, MapRegion.regionOf((int) Math.floor(x)), MapRegion.regionOf((int) Math.floor(z)));
        }
    }

    /** The map opened on a given point, e.g. a death waypoint; closing returns to {@code parent}. */
    public static WorldMapUi centredOn(Object parent, double x, double z, String dimension) {
        return new WorldMapUi(parent, x, z, dimension, true);
    }

    /**
     * Display name of a dimension id such as {@code minecraft:the_nether}: the translation when
     * there is one, else the path in words; ids of other namespaces are shown as they are.
     */
    public static String dimensionName(String dimension) {
        if (dimension == null) return "?";
        int colon = dimension.indexOf(':');
        String path = dimension.substring(colon + 1);
        if (colon >= 0 && !dimension.startsWith("minecraft:")) return dimension;
        String key = "enzonicclient.worldmap.dimension." + path;
        String tr = T.tr(key);
        // T.tr returns the key itself when there is no translation.
        if (!tr.equals(key)) return tr;
        // "dim7" stays as it is; "the_nether" becomes "The Nether".
        if (path.isEmpty() || path.matches("dim-?\\d+")) return path;
        StringBuilder b = new StringBuilder();
        for (String word : path.split("[_/]")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return b.toString();
    }

    @Override
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        dimensions = WorldMapData.dimensions();
    }

    private double ppb() {
        return Math.scalb(1.0, zoom);
    }

    /** The lowest zoom at which the visible tile grid stays under {@link #MAX_TILES}. */
    private int minZoom() {
        for (int z = MIN_ZOOM; z < MAX_ZOOM; z++) {
            double tile = MapRegion.SIZE * Math.scalb(1.0, z);
            // One extra column and row for tiles cut by the edges.
            if ((Math.ceil(width / tile) + 1) * (Math.ceil(height / tile) + 1) <= MAX_TILES) return z;
        }
        return MAX_ZOOM;
    }

    private int sx(double blockX) {
        return (int) Math.round(width / 2.0 + (blockX - cx) * ppb());
    }

    private int sy(double blockZ) {
        return (int) Math.round(height / 2.0 + (blockZ - cz) * ppb());
    }

    @Override
    public void render(Canvas c, int mouseX, int mouseY, float partialTick) {
        ui.begin(c, mouseX, mouseY);
        if (!WorldMapData.available() || dim == null) {
            // Death recap opens the map without the module's checks; a world may be gone by now.
            c.fill(0, 0, width, height, 0xA0000000);
            header(c);
            Draw.centeredText(c, T.tr("enzonicclient.worldmap.need_world"), width / 2, height / 2, 0xFFA3A3A3, false);
            return;
        }
        // Finished disk loads are installed now rather than on the next tick.
        WorldMapData.pollLoads();
        // A window resize can leave the zoom below what the caches can hold.
        zoom = Math.max(zoom, minZoom());

        c.fill(0, 0, width, height, UNKNOWN);
        tiles(c);
        c.nextLayer();
        if (AllavelClient.modules().worldMap.showWaypoints()) waypoints(c, mouseX, mouseY);
        if (hasTarget && dim.equals(targetDim)) {
            int x = sx(targetX), y = sy(targetZ);
            Draw.outline(c, x - 5, y - 5, x + 6, y + 6, 0xFFF5F5F5);
        }
        Game game = AllavelClient.game();
        if (game.hasPlayer() && dim.equals(game.dimension())) {
            c.push();
            c.translate(sx(game.playerX()), sy(game.playerZ()));
            c.rotate(game.yaw() + 180);
            MinimapModule.arrow(c, -1);
            c.pop();
        }
        header(c);
        if (mouseY > HEADER_H + 8) readout(c, mouseX, mouseY);
    }

    /** Tiles in view, nearest to the centre first, so uploads go to the middle of the screen first. */
    private void tiles(Canvas c) {
        double ppb = ppb();
        int rx0 = MapRegion.regionOf((int) Math.floor(cx - width / 2.0 / ppb));
        int rx1 = MapRegion.regionOf((int) Math.floor(cx + width / 2.0 / ppb));
        int rz0 = MapRegion.regionOf((int) Math.floor(cz - height / 2.0 / ppb));
        int rz1 = MapRegion.regionOf((int) Math.floor(cz + height / 2.0 / ppb));
        int crx = MapRegion.regionOf((int) Math.floor(cx)), crz = MapRegion.regionOf((int) Math.floor(cz));
        List<int[]> order = new ArrayList<>();
        for (int rx = rx0; rx <= rx1; rx++) for (int rz = rz0; rz <= rz1; rz++) order.add(new int[]{rx, rz});
        order.sort((a, b) -> Integer.compare(
                (a[0] - crx) * (a[0] - crx) + (a[1] - crz) * (a[1] - crz),
                (b[0] - crx) * (b[0] - crx) + (b[1] - crz) * (b[1] - crz)));
        int uploads = 0;
        for (int[] t : order) {
            // Null for a tile known to exist nowhere; a tile still loading draws nothing yet.
            WorldMapData.Entry e = WorldMapData.tile(dim, t[0], t[1]);
            if (e == null) continue;
            boolean upload = uploads < UPLOADS_PER_FRAME && WorldMapData.needsUpload(e);
            if (upload) uploads++;
            Object texture = WorldMapData.texture(e, upload, scratch);
            if (texture == null) continue;
            int bx = t[0] * MapRegion.SIZE, bz = t[1] * MapRegion.SIZE;
            // Both edges are rounded the same way, so neighbouring tiles meet without a gap.
            c.mapTexture(texture, sx(bx), sy(bz), sx(bx + MapRegion.SIZE), sy(bz + MapRegion.SIZE), MapRegion.SIZE);
        }
    }

    /** Visible waypoints of the shown dimension as outlined squares; the hovered one is labelled. */
    private void waypoints(Canvas c, int mouseX, int mouseY) {
        int death = AllavelClient.modules().general.colors().pick(Palette.Role.DEATH, 0xFFEF4444);
        Waypoint hovered = null;
        int hx = 0, hy = 0;
        for (Waypoint w : WaypointManager.in(dim)) {
            int x = sx(w.x + 0.5), y = sy(w.z + 0.5);
            if (x < -4 || y < -4 || x > width + 4 || y > height + 4) continue;
            c.fill(x - 3, y - 3, x + 4, y + 4, w.death ? death : 0xFF000000);
            c.fill(x - 2, y - 2, x + 3, y + 3, 0xFF000000 | w.color);
            if (Math.abs(mouseX - x) <= 4 && Math.abs(mouseY - y) <= 4) {
                hovered = w;
                hx = x;
                hy = y;
            }
        }
        if (hovered == null) return;
        String label = hovered.name;
        int tw = Draw.textWidth(label);
        int lx = Math.max(2, Math.min(width - tw - 8, hx - (tw + 6) / 2));
        c.fill(lx, hy - 17, lx + tw + 6, hy - 6, 0xC0000000);
        c.fill(lx, hy - 7, lx + tw + 6, hy - 6, 0xFF000000 | hovered.color);
        c.text(label, lx + 3, hy - 16, 0xFFFFFFFF, true);
    }

    /** Title, dimension switcher, centre-on-player and close, in one bar over the map. */
    private void header(Canvas c) {
        int x1 = 6, y1 = 6, x2 = width - 6;
        Draw.roundBox(c, x1, y1, x2, y1 + HEADER_H, 6, 0xF20C0C0C, 0xFF262626);
        // A do-nothing click over the whole bar, registered before its controls, so a press on
        // the bar never starts a pan.
        ui.click(x1, y1, x2 - x1, HEADER_H, b -> { });
        c.icon("worldmap", x1 + 6, y1 + 5, 14, 0xFF22C55E);
        String title = T.tr("enzonicclient.module.worldmap");
        c.text(title, x1 + 25, y1 + 8, 0xFFF5F5F5, false);
        Widgets.iconButton(ui, "close", x2 - 18, y1 + 6, 12, "close", this::close);
        if (!WorldMapData.available() || dim == null) return;

        Game game = AllavelClient.game();
        String centre = T.tr("enzonicclient.worldmap.centre");
        int bw = Draw.textWidth(centre) + 14;
        int bx = x2 - 26 - bw;
        Widgets.button(ui, "centre", bx, y1 + 4, bw, 16, centre, null, game.hasPlayer() && game.dimension() != null,
                this::centreOnPlayer);
        // Dimension buttons right to left, stopping before they would run into the title.
        int left = x1 + 35 + Draw.textWidth(title);
        List<String> dims = new ArrayList<>(dimensions);
        if (!dims.contains(dim)) dims.add(dim);
        for (int i = dims.size() - 1; i >= 0; i--) {
            String d = dims.get(i);
            String label = dimensionName(d);
            int w = Draw.textWidth(label) + 10;
            if (bx - 4 - w < left) break;
            bx -= 4 + w;
            Widgets.button(ui, "dim:" + d, bx, y1 + 4, w, 16, label, null, true, () -> show(d));
            if (d.equals(dim)) c.fill(bx + 2, y1 + 19, bx + w - 2, y1 + 20, 0xFF22C55E);
        }
    }

    /** Block X Z under the cursor and its recorded surface height, masked in streamer mode. */
    private void readout(Canvas c, int mouseX, int mouseY) {
        int bx = (int) Math.floor(cx + (mouseX - width / 2.0) / ppb());
        int bz = (int) Math.floor(cz + (mouseY - height / 2.0) / ppb());
        String text;
        if (AllavelClient.modules().streamer.hidesCoordinates()) {
            text = "X " + StreamerMask.HIDDEN + "  Z " + StreamerMask.HIDDEN;
        } else {
            int h = WorldMapData.surfaceHeight(dim, bx, bz);
            text = "X " + bx + "  Z " + bz + (h == Integer.MIN_VALUE ? "" : "  Y " + h);
        }
        int tw = Draw.textWidth(text);
        Draw.roundBox(c, 6, height - 22, 18 + tw, height - 6, 4, 0xF20C0C0C, 0xFF262626);
        c.text(text, 12, height - 18, 0xFFF5F5F5, false);
    }

    /** Another dimension opens on the player when the player is in it, else on its origin. */
    private void show(String d) {
        if (d.equals(dim)) return;
        Game game = AllavelClient.game();
        dim = d;
        boolean here = game.hasPlayer() && d.equals(game.dimension());
        cx = here ? game.playerX() : 0;
        cz = here ? game.playerZ() : 0;
    }

    private void centreOnPlayer() {
        Game game = AllavelClient.game();
        dim = game.dimension();
        cx = game.playerX();
        cz = game.playerZ();
    }

    private void close() {
        AllavelClient.platform().setScreen(parent);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (ui.dispatchPress(x, y, button)) return true;
        if (button != 0) return false;
        // A press on the map itself starts a pan.
        panning = true;
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean was = panning;
        panning = false;
        return ui.dispatchRelease() || was;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button) {
        if (ui.dispatchDrag(x, y)) return true;
        if (!panning) return false;
        // The map follows the cursor: moving right by one block's width shows one block further west.
        cx -= (x - lastX) / ppb();
        cz -= (y - lastY) / ppb();
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amount) {
        if (ui.dispatchScroll(x, y, amount)) return true;
        if (amount == 0) return false;
        // The block under the cursor stays under the cursor.
        double bx = cx + (x - width / 2.0) / ppb();
        double bz = cz + (y - height / 2.0) / ppb();
        zoom = Math.max(minZoom(), Math.min(MAX_ZOOM, zoom + (amount > 0 ? 1 : -1)));
        cx = bx - (x - width / 2.0) / ppb();
        cz = bz - (y - height / 2.0) / ppb();
        return true;
    }

    @Override
    public boolean keyPressed(KeyInput key) {
        // Escape or the open key closes, as the menu key closes the menu.
        if (key.is("key.keyboard.escape") || key.is(AllavelClient.modules().worldMap.openKeyName())) {
            close();
            return true;
        }
        // Arrow keys pan by 32 screen pixels.
        double step = 32 / ppb();
        if (key.is(KeyInput.LEFT)) cx -= step;
        else if (key.is(KeyInput.RIGHT)) cx += step;
        else if (key.is(KeyInput.UP)) cz -= step;
        else if (key.is(KeyInput.DOWN)) cz += step;
        else return false;
        return true;
    }

    @Override
    public boolean charTyped(int codepoint) {
        return false;
    }

    @Override
    public void tick() {
        // A server may revoke the map while it is open.
        if (!WorldMapModule.allowed()) {
            Toast.show(T.tr("enzonicclient.worldmap.disabled"));
            close();
            return;
        }
        // Listing dimensions reads the disk, so it is refreshed every two seconds, not per frame.
        if (++ticks % 40 == 0) dimensions = WorldMapData.dimensions();
    }

    @Override
    public void removed() {
    }
}
