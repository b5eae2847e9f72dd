package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.anim.HoldScale;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.Palette;
import com.allavel.client.core.map.MapMarker;
import com.allavel.client.core.map.MapMath;
import com.allavel.client.core.map.RadarLayout;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.feature.MapCache;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.MapTextures;
import com.allavel.client.platform.VanillaKey;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.T;

import java.util.ArrayList;
import java.util.List;

/**
 * HUD minimap that draws cached terrain as one texture, plus the player arrow, north marker,
 * waypoints and either entity dots or named markers, with a cave view and a temporary enlargement
 * while the player list key is held.
 */
public final class MinimapModule extends HudModule {
    private final NumberSetting size = setting(new NumberSetting("mapSize", 96, 64, 160, 8, "px"));
    private final NumberSetting zoom = setting(new NumberSetting("mapZoom", 2, 1, 4, 1, ""));
    private final BoolSetting rotate = setting(new BoolSetting("rotateMap", false));
    private final BoolSetting north = setting(new BoolSetting("northMarker", true));
    private final BoolSetting entities = setting(new BoolSetting("entityDots", true));
    private final BoolSetting showWaypoints = setting(new BoolSetting("mapWaypoints", true));
    private final ChoiceSetting caveView = setting(new ChoiceSetting("caveView", "caveOff", "caveOff", "caveAuto", "caveAlways"));

    //enlarge the map while the player list key is held
    private final BoolSetting tabEnlarge = setting(new BoolSetting("tabEnlarge", true));
    private final NumberSetting tabScale = setting(new NumberSetting("tabScale", 150, 110, 200, 10, "%"));
    private final HoldScale tab = new HoldScale();
    private List<MapMarker> markers = new ArrayList<>();
    private static final int MAX_MARKERS = 32;
    //label scale, and its pixel budget in screen space
    private static final float LABEL_SCALE = 0.75f;
    private static final int LABEL_MAX_PX = 64;

    //cave view engages at or below this sky light and drops out at the leave level
    private static final int CAVE_ENTER_SKY = 6;
    private static final int CAVE_LEAVE_SKY = 9;

    private final MapCache cache = new MapCache();
    private final MapCache caveCache = new MapCache();
    private boolean cave;

    private List<double[]> entityDots = new ArrayList<>();
    private boolean blocked;

    //self timing: accumulated tick time vs ticks run, render time vs frames drawn
    public static long tickNanos, renderNanos;
    public static int ticksMeasured, renderFrames;

    private static final int FRAME = 0xFF101010;
    private static final int UNKNOWN = 0xFF1A1A1A;
    private static final int DATA_REFRESH_TICKS = 5;

    public MinimapModule() {
        super("minimap", Category.HUD, "minimap", false, false, Anchor.TOP_RIGHT, -4, 4);
    }

    @Override public boolean beta() { return true; }

    /**
     * Pixels per block, doubling with each zoom step: zoom 1, 2, 3 and 4 give 0.5, 1, 2 and 4.
     */
    private double ppb() { return 0.5 * (1 << (zoom.intValue() - 1)); }

    @Override
    public void tick(Game game) {
        tickCount++;
        // With the module off or no player, both caches are emptied and the texture released;
        // texSize 0 makes the next draw allocate a new texture.
        if (!enabled() || !game.hasPlayer()) {
            if (cache.size() > 0) cache.clear();
            if (caveCache.size() > 0) caveCache.clear();
            cave = false;
            if (texture != null && AllavelClient.platform().mapTextures() != null) {
                AllavelClient.platform().mapTextures().release(texture);
                texture = null;
                texSize = 0;
            }
            return;
        }
        // The policy is re-read every tick, and a blocked tick returns before timing, so tickNanos
        // only counts ticks that ran.
        blocked = !FairPlayManager.policy().minimapAllowed();
        if (blocked) return;
        long start = System.nanoTime();
        tab.setScale(tabScale.get().doubleValue() / 100.0);
        tab.update(tabEnlarge.on(), game.keyDown(VanillaKey.PLAYER_LIST), start);
        // Data is fetched for the largest size the map can grow to. With size 96, tab scale 150%
        // and zoom 2 (ppb 1), maxSize is 144, the radius is 72 * 1.5 = 108 blocks and radiusChunks
        // is ceil(108 / 16) + 1 = 8.
        double maxSize = size.get().doubleValue() * (tabEnlarge.on() ? Math.max(1.0, tabScale.get().doubleValue() / 100.0) : 1);
        // The factor 1.5 is above the square root of 2, so the radius reaches the corners of the
        // square view.
        double radiusBlocks = maxSize / 2 / ppb() * 1.5;
        int radiusChunks = (int) Math.ceil(radiusBlocks / 16) + 1;
        // Only the cache for the current mode is ticked; the other keeps its last data until the
        // mode switches back.
        cave = caveWanted(game);
        if (cave) caveCache.tick(game, radiusChunks, MapMath.caveTop((int) Math.floor(game.playerY())));
        else cache.tick(game, radiusChunks);
        // Both lists are replaced every tick, so when dots are off or radar is not allowed they
        // stay empty.
        entityDots = new ArrayList<>();
        markers = new ArrayList<>();
        if (entities.on() && FairPlayManager.policy().radarAllowed()) {
            //named markers only while the map is enlarged, plain dots otherwise
            if (tab.enlarged(start)) markers = game.visibleMarkers(radiusBlocks, !game.singleplayer());
            else entityDots = game.visibleEntities(radiusBlocks, !game.singleplayer());
        }
        tickNanos += System.nanoTime() - start;
        ticksMeasured++;
    }

    /**
     * Whether the cave view should show. It needs the server policy to allow it; "always"
     * or a ceiling overhead turns it on, otherwise the sky light at head height decides,
     * with a hysteresis band so the view does not flicker at the threshold.
     */
    private boolean caveWanted(Game game) {
        // Off, or not allowed by policy, always ends cave mode, even in the middle of a cave.
        if (caveView.is("caveOff") || !FairPlayManager.policy().caveAllowed(game.singleplayer())) return false;
        if (caveView.is("caveAlways") || game.hasCeiling()) return true;
        int sky = game.skyLightAtHead();
        // Enter at sky light 6 or less and leave at 9 or more; at 7 or 8 the current state is
        // kept.
        return cave ? sky < CAVE_LEAVE_SKY : sky <= CAVE_ENTER_SKY;
    }

    @Override
    public boolean layout(Game game) {
        if (!game.hasPlayer()) return false;
        int s = size.intValue();
        if (!blocked && tabEnlarge.on()) {
            //quantize to 8px so the texture reallocates a handful of times, not every frame
            s = Math.max(s, (int) Math.round(s * tab.factor(System.nanoTime()) / 8) * 8);
        }
        width = s;
        // A blocked map shrinks to a single 14px text line.
        height = blocked ? 14 : s;
        return true;
    }

    @Override
    public void render(Canvas c, Game game) {
        long start = System.nanoTime();
        // The finally block counts the frame even if drawing throws.
        try {
            renderMap(c, game);
        } finally {
            renderNanos += System.nanoTime() - start;
            renderFrames++;
        }
    }

    private void renderMap(Canvas c, Game game) {
        int s = width;
        if (blocked) {
            c.fill(0, 0, width, height, backgroundColor.argb());
            String msg = Draw.ellipsize(T.tr("enzonicclient.minimap.disabled"), width - 6);
            text(c, msg, 3, 3);
            return;
        }
        double ppb = ppb();
        boolean round = rotate.on();
        float yaw = game.yaw();
        double px = game.playerX(), pz = game.playerZ();
        int r = s / 2;
        // The text colour is forced opaque here; the square outline later cuts its alpha to 0x80.
        int border = 0xFF000000 | (textColor.argb() & 0xFFFFFF);
        Object tex = terrainTexture(px, pz, ppb, r, round);
        if (tex != null) {
            c.push();
            c.translate(r, r);
            if (round) c.rotate(180 - yaw);
            // The texture is 2r+2 wide and drawn centred, one pixel past the radius on each side
            // to leave room for the frame.
            c.mapTexture(tex, -r - 1, -r - 1, r + 1, r + 1, texSize);
            c.pop();
        } else {
            c.fill(-1, -1, s + 1, s + 1, FRAME); //backend without map support
        }
        if (cave) {
            //cave mode tag in the bottom-left corner
            String label = T.tr("enzonicclient.minimap.cave");
            int lw = Draw.textWidth(label);
            c.fill(2, s - 12, lw + 6, s - 2, 0xB0000000);
            c.text(label, 4, s - 11, 0xFFB0B0B0, false);
        }
        //north marker near the edge, following the map rotation
        if (north.on()) {
            // A point r-6 pixels north of the player (negative z) keeps the N inside the edge and
            // turns with the map.
            double[] np = MapMath.toMap(0d, -(r - 6) / ppb, ppb, round, yaw);
            int nx = r + (int) Math.round(np[0]), ny = r + (int) Math.round(np[1]);
            c.fill(nx - 4, ny - 5, nx + 5, ny + 5, 0xB0000000);
            c.text("N", nx - 2, ny - 4, 0xFFFF5555, false);
        }
        //overlays go on a new layer above the terrain
        c.nextLayer();
        c.batch(() -> {
            c.push();
            c.translate(r, r);
            if (round) c.rotate(180 - yaw);
            if (!entityDots.isEmpty()) drawEntities(c, px, pz, ppb, r, round);
            if (showWaypoints.on()) drawWaypoints(c, game, px, pz, ppb, r, round);
            c.pop();
            //the rotating map keeps the arrow fixed; the north-up map turns the arrow instead
            c.push();
            c.translate(r, r);
            if (!round) c.rotate(yaw + 180);
            arrow(c, -1);
            c.pop();
            if (!round) Draw.outline(c, -1, -1, s + 1, s + 1, border & 0x80FFFFFF);
        });
        // Markers are drawn after the batch, on layers of their own above the overlays.
        if (markers.isEmpty()) return;
        drawMarkers(c, px, pz, ppb, r, round, yaw);
    }

    /**
     * Big-map pass: player heads or dots with scaled labels. Each label is placed
     * collision-free (see {@link RadarLayout}) next to its marker; labels that cannot
     * be placed are dropped rather than drawn on top of a neighbour.
     */
    private void drawMarkers(Canvas c, double px, double pz, double ppb, int r, boolean round, float yaw) {
        // At most MAX_MARKERS markers, taken from within r-4 pixels of the centre, expressed in
        // blocks.
        List<MapMarker> sel = RadarLayout.select(markers, px, pz, (r - 4) / ppb, round, MAX_MARKERS);
        int n = sel.size();
        if (n == 0) return;
        Palette p = AllavelClient.modules().general.colors();
        int playerCol = p.pick(Palette.Role.PLAYER, 0xFFFFFFFF);
        int hostileCol = p.pick(Palette.Role.HOSTILE, 0xFFFF4040);
        int otherCol = p.pick(Palette.Role.NEUTRAL, 0xFF7CFC7C);
        int[] mx = new int[n], my = new int[n], lw = new int[n];
        String[] labels = new String[n];
        //height of the scaled 8px text line plus padding
        int lh = Math.round(8 * LABEL_SCALE) + 1;
        c.nextLayer();
        //reverse order, so earlier entries end up drawn on top
        for (int i = n - 1; i >= 0; i--) {
            MapMarker m = sel.get(i);
            double[] o = MapMath.toMap(m.x - px, m.z - pz, ppb, round, yaw);
            mx[i] = (int) Math.round(o[0]);
            my[i] = (int) Math.round(o[1]);
            int x = r + mx[i], y = r + my[i];
            int col = m.kind == 0 ? playerCol : m.kind == 1 ? hostileCol : otherCol;
            if (m.kind == 0 && !m.id.isEmpty()) {
                //black backing square keeps the head legible on bright terrain
                c.fill(x - 5, y - 5, x + 5, y + 5, 0xFF000000);
                // If the head was drawn, the plain dot is skipped; otherwise the dot is drawn over
                // the black square.
                if (c.playerHead(m.id, x - 4, y - 4, 8)) continue;
            }
            c.fill(x - 3, y - 3, x + 3, y + 3, 0xFF000000);
            c.fill(x - 2, y - 2, x + 2, y + 2, col);
        }
        for (int i = 0; i < n; i++) {
            String name = sel.get(i).name;
            if (name.isEmpty()) continue;
            // The limit is in unscaled pixels: 64 / 0.75 = 85, so the scaled label fits within 64
            // px.
            labels[i] = Draw.ellipsize(name, (int) (LABEL_MAX_PX / LABEL_SCALE));
            // Scaled width plus 1px padding on each side; the backing fill uses this width.
            lw[i] = Math.round(Draw.textWidth(labels[i]) * LABEL_SCALE) + 2;
        }
        int[][] pos = RadarLayout.placeLabels(mx, my, lw, lh, r - 1, 5);
        c.nextLayer();
        for (int i = 0; i < n; i++) {
            // A label with no position is not drawn.
            if (pos[i] == null) continue;
            int x = r + pos[i][0], y = r + pos[i][1];
            c.fill(x, y, x + lw[i], y + lh, 0x90000000);
            c.push(); c.translate(x + 1, y + 1); c.scale(LABEL_SCALE);
            c.text(labels[i], 0, 0, 0xFFFFFFFF, false);
            c.pop();
        }
    }

    /**
     * The map as one texture, composed off the cached chunk colours and re-uploaded
     * only when the view moved a pixel, the zoom, rotation or cave mode changed, or fresh
     * surface data arrived. Null when the backend lacks map support (the frame fill stands in).
     */
    private Object terrainTexture(double px, double pz, double ppb, int r, boolean round) {
        MapTextures textures = AllavelClient.platform().mapTextures();
        if (textures == null) return null;
        int size = 2 * r + 2;
        // A size change reallocates the texture and pixel array; MIN_VALUE makes the next check
        // always recompose.
        if (texture == null || texSize != size) {
            if (texture != null) textures.release(texture);
            texture = textures.create(size);
            texSize = size;
            pixels = new int[size * size];
            composedKey = Long.MIN_VALUE;
        }
        /* Pixel i covers map offset (-r-1 + i + 0.5) = (i - centre); its world block is the
           view origin plus the whole blocks below it, computed per axis against that axis's rate. */
        int mx0 = (int) Math.floor(px * ppb), mz0 = (int) Math.floor(pz * ppb);
        // Map-pixel origin in the high and low 32 bits, with zoom, rotation and cave mode XORed in
        // at bits 60, 59 and 58, so any of them changing counts as a move.
        long key = ((long) mx0) << 32 ^ (mz0 & 0xFFFFFFFFL)
            ^ (((long) zoom.intValue()) << 60) ^ (round ? 1L << 59 : 0L) ^ (cave ? 1L << 58 : 0L);
        MapCache shown = cave ? caveCache : cache;
        boolean moved = key != composedKey;
        // Fresh chunk data triggers a recompose at most once every DATA_REFRESH_TICKS ticks; a
        // move recomposes at once.
        boolean newData = shown.generation() != composedGeneration && tickCount - composedTick >= DATA_REFRESH_TICKS;
        if (moved || newData) {
            long start = System.nanoTime();
            compose(shown, mx0, mz0, ppb, r, round);
            textures.upload(texture, pixels);
            composeNanos += System.nanoTime() - start;
            composedKey = key;
            composedGeneration = shown.generation();
            composedTick = tickCount;
            composes++;
        }
        return texture;
    }

    /** Compose every pixel: the round mask, or a square with a 1px frame on the edge. */
    private void compose(MapCache cache, int mx0, int mz0, double ppb, int r, boolean round) {
        int size = texSize;
        // For ppb of 1, 2 or 4 the cast is exact; 0 marks the below-one case.
        int ippb = ppb >= 1 ? (int) ppb : 0;
        //below 1 pixel per block, each pixel steps round(1/ppb) blocks
        int blocksPerPixel = ppb >= 1 ? 1 : (int) Math.round(1 / ppb);
        double centre = size / 2d;
        // Squared radii: pixels beyond r+1 are transparent and the ring between r and r+1 is the
        // frame.
        double inner = (double) r * r, outer = (double) (r + 1) * (r + 1);
        for (int j = 0; j < size; j++) {
            // Pixel 0 sits at map offset -r-1, matching where the texture is drawn.
            int mz = mz0 + j - 1 - r;
            // floorDiv rounds negative coordinates down: at ppb 2, mz -3 gives block -2 where
            // plain division would give -1. At ppb 0.5 each pixel samples every second block.
            int wz = ippb > 0 ? Math.floorDiv(mz, ippb) : mz * blocksPerPixel;
            double dy = j + 0.5 - centre;
            int row = j * size;
            for (int i = 0; i < size; i++) {
                double dx = i + 0.5 - centre;
                if (round) {
                    double d = dx * dx + dy * dy;
                    if (d > outer) { pixels[row + i] = 0; continue; }
                    if (d > inner) { pixels[row + i] = FRAME; continue; }
                } else if (i == 0 || j == 0 || i == size - 1 || j == size - 1) {
                    //the square's 1px frame on the texture edge
                    pixels[row + i] = FRAME;
                    continue;
                }
                int mx = mx0 + i - 1 - r;
                int wx = ippb > 0 ? Math.floorDiv(mx, ippb) : mx * blocksPerPixel;
                int argb = cache.color(wx, wz);
                // Colour 0 marks a block with no data.
                pixels[row + i] = argb == 0 ? UNKNOWN : argb;
            }
        }
    }

    /** Composed terrain image, its size, pixels, composed key and upload counter. */
    private Object texture;
    private int texSize;
    private int[] pixels = new int[0];
    private long composedKey = Long.MIN_VALUE;
    private int composedGeneration = -1;
    private int composedTick;
    private int tickCount;
    public static int composes;
    public static long composeNanos;

    /** Most entity dots drawn per frame. */
    private static final int MAX_DOTS = 200;

    /** Off-map waypoints sit on the edge as an arrowhead, in-range ones as a dot. */
    private void drawWaypoints(Canvas c, Game game, double px, double pz, double ppb, int r, boolean round) {
        // Only waypoints of the current dimension are shown.
        for (Waypoint w : WaypointManager.in(game.dimension())) {
            // The +0.5 aims at the centre of the waypoint's block.
            double dx = w.x + 0.5 - px, dz = w.z + 0.5 - pz;
            double[] p = MapMath.clampToEdge(dx * ppb, dz * ppb, r - 4, round);
            int x = (int) Math.round(p[0]), y = (int) Math.round(p[1]);
            int rgb = 0xFF000000 | w.color;
            // A non-zero third value means the point was clamped to the edge, r-4 px in.
            if (p[2] != 0) {
                c.push();
                c.translate(x, y);
                c.rotate((float) MapMath.screenAngle(MapMath.bearing(dx, dz), false, 0));
                edgeArrow(c, rgb);
                c.pop();
            } else {
                c.fill(x - 2, y - 2, x + 3, y + 3, 0xFF000000);
                c.fill(x - 1, y - 1, x + 2, y + 2, rgb);
            }
        }
    }

    /** An outlined edge arrowhead with its tip up, rotated into place by the caller. */
    private static void edgeArrow(Canvas c, int argb) {
        // The black outline rows sit one pixel above the fill rows and are one pixel wider on each
        // side, framing the fill.
        for (int row = 0; row < 6; row++)
            c.fill(-row / 2 - 1, row - 1, row / 2 + 2, row, 0xFF000000);
        for (int row = 0; row < 4; row++)
            c.fill(-row / 2, row, row / 2 + 1, row + 1, argb);
    }

    private void drawEntities(Canvas c, double px, double pz, double ppb, int r, boolean round) {
        int drawn = 0;
        Palette p = AllavelClient.modules().general.colors();
        int playerCol = p.pick(Palette.Role.PLAYER, 0xFFFFFFFF);
        int hostileCol = p.pick(Palette.Role.HOSTILE, 0xFFFF4040);
        int otherCol = p.pick(Palette.Role.NEUTRAL, 0xFF7CFC7C);
        for (double[] e : entityDots) {
            // The cap is counted before the range check, so off-map entities also use up the 200.
            if (++drawn > MAX_DOTS) break;
            // Each entry is world x, world z and a kind: 0 player, 1 hostile, anything else
            // neutral.
            double mx = (e[0] - px) * ppb, my = (e[1] - pz) * ppb;
            // The same shape as the map, two pixels inside the edge.
            if (round ? (mx * mx + my * my) > (r - 2) * (r - 2) : (Math.abs(mx) > r - 2 || Math.abs(my) > r - 2)) continue;
            int x = (int) Math.round(mx), y = (int) Math.round(my);
            int kind = (int) e[2];
            int col = kind == 0 ? playerCol : kind == 1 ? hostileCol : otherCol;
            c.fill(x - 1, y - 1, x + 1, y + 1, col);
        }
    }

    public static void arrow(Canvas c, int argb) {
        //outlined player arrow pointing up; the caller rotates it where needed
        for (int row = 0; row < 8; row++) {
            int half = row / 2 + 1;
            c.fill(-half, row - 5, half + 1, row - 4, 0xFF000000);
        }
        for (int row = 0; row < 6; row++) {
            int half = row / 2;
            c.fill(-half, row - 4, half + 1, row - 3, argb);
        }
    }
}
