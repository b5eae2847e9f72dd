package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.hud.Palette;
import com.allavel.client.core.map.ViewProjection;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;
import com.allavel.client.ui.WaypointsUi;

import java.util.List;

/**
 * Waypoint management plus the in-world beacon beams. Beam geometry comes
 * from the {@link ViewProjection} projector: a beam is a 2D segment from the
 * waypoint base to base + BEAM_HEIGHT, drawn as a straight screen line with a
 * labelled plate. The death waypoint is recorded only when `deathWaypoints`
 * is on.
 */
public final class WaypointsModule extends Module
{
    private final KeySetting openKey =
        setting(new KeySetting("waypointsKey", "key.keyboard.b"));
    // Unbound by default: one key press drops a waypoint at the player. Kept
    // as a separate bind from the one that opens the manager.
    private final KeySetting quickAddKey = setting(
        new KeySetting("quickWaypointKey", "key.keyboard.unknown"));
    private final BoolSetting beacons = setting(new BoolSetting("beacons", true));
    private final NumberSetting maxDistance =
        setting(new NumberSetting("beaconDistance", 3000, 100, 10000, 100, "m"));
    // Records a death waypoint at every death. Off = the death-waypoint
    // path of this module stays off
    private final BoolSetting deathWaypoints = setting(
        new BoolSetting("deathWaypoints", true));
    // Local opt-out for receiving waypoints shared by friends.
    private final BoolSetting friendWaypoints = setting(
        new BoolSetting("friendWaypoints", true));

    private final KeyTrigger openTrigger = new KeyTrigger(openKey);
    private final KeyTrigger addTrigger = new KeyTrigger(quickAddKey);

    public WaypointsModule()
    {
        super("waypoints", Category.GAMEPLAY, "waypoints", false, null);
    }

    @Override public boolean beta() { return true; }

    /** Receipt gate for the friends channel: master module on AND the local setting. */
    public boolean receiveFromFriends()
    {
        return enabled() && friendWaypoints.on();
    }

    @Override public String actionLabel()
    {
        return T.tr("enzonicclient.waypoints.manage");
    }

    @Override public void action(Object parent)
    {
        // The manager places waypoints at the player, so it needs a world;
        // outside one, say why instead of opening the screen.
        if (!AllavelClient.game().inWorld())
        {
            Toast.show(T.tr("enzonicclient.waypoints.need_world"));
            return;
        }
        AllavelClient.platform().setScreen(
            AllavelClient.platform().wrap(new WaypointsUi(parent)));
    }

    @Override public void tick(Game g)
    {
        WaypointManager.tick(g); // runs even while disabled
        // Both triggers are read before the enabled and player checks so that a press made while
        // the module is off, or with no player, is drained rather than fired later.
        boolean openPressed = openTrigger.pressed();
        boolean addPressed = addTrigger.pressed();
        // Clearing wasDead here means the first tick that finds the player dead after re-enabling
        // or rejoining counts as a new death.
        if (!enabled() || !g.hasPlayer()) { wasDead = false; return; }
        // Open the manager from the bind, only when no other screen is open.
        if (openPressed && AllavelClient.platform().currentScreen() == null)
        {
            action(null);
        }
        // Quick-add: plant a waypoint at the player in one keypress, no screen
        // and no coordinate typing.
        if (addPressed)
        {
            Waypoint w = WaypointManager.atPlayer(g,
                T.tr("enzonicclient.waypoints.default_name",
                    WaypointManager.all().size() + 1));
            // The confirmation toast appears only when the manager accepts the waypoint.
            if (WaypointManager.add(w))
            {
                Toast.show(T.tr("enzonicclient.waypoints.added", w.name));
            }
        }
        boolean dead = g.dead();
        // This is edge-triggered on the alive-to-dead transition, so one death gives one waypoint
        // instead of one per tick spent on the death screen.
        if (dead && !wasDead && deathWaypoints.on())
        {
            Waypoint w = WaypointManager.atPlayer(g, T.tr("enzonicclient.waypoints.death"));
            w.death = true;
            // Death waypoints use the palette's death colour.
            w.color = AllavelClient.modules().general.colors()
                .pick(Palette.Role.DEATH, 0xFFEF4444) & 0xFFFFFF;
            if (WaypointManager.add(w))
            {
                AllavelClient.LOGGER.info("Death waypoint at {} {} {} in {}",
                    w.x, w.y, w.z, w.dimension);
            }
        }
        // This must run after the death check so the next tick compares against this tick's state.
        wasDead = dead;
    }

    private boolean wasDead;

    public void renderBeacons(Canvas c)
    {
        if (!enabled() || !beacons.on()) return;
        Game g = AllavelClient.game();
        if (!g.hasPlayer()) return;
        List<Waypoint> list = WaypointManager.in(g.dimension());
        if (list.isEmpty()) return;
        ViewProjection vp = g.worldView();
        if (vp == null) return;
        // Camera eye height, used to place each label on its beam at eye level.
        double eyeY = g.cameraPose()[1];
        // Screen rect of the local player's own nametag; beacon plates dodge it.
        double[] ownTag = ownNametag(g, vp);
        c.nextLayer();
        for (Waypoint w : list)
        {
            double dist = w.distanceTo(g.playerX(), g.playerY(), g.playerZ());
            // The distance is compared in metres against the beaconDistance setting, which ranges
            // from 100 to 10000.
            if (dist > maxDistance.get().doubleValue()) continue;
            drawBeacon(c, vp, w, dist, eyeY, ownTag);
        }
    }

    /**
     * Screen-space rectangle {x0,y0,x1,y1} the local player's own nametag
     * projects to this frame, or null when the own nametag is off, the camera
     * mode is 0, or the tag doesn't project. The width follows the name's text
     * width at 0.025 scale; the vertical extent runs from the tag's top to
     * 0.25 below its anchor.
     */
    private static double[] ownNametag(Game g, ViewProjection vp)
    {
        if (!AllavelClient.modules().nametags.showOwnNametag()
            || g.cameraMode() == 0)
        {
            return null;
        }
        double x = g.playerX(), z = g.playerZ();
        // The sneaking player's head sits lower, so the tag anchor drops from 2.3 to 2.0 above the
        // feet.
        double yHead = g.playerY() + (g.sneaking() ? 2.0 : 2.3);
        double[] top = vp.project(x, yHead + 0.025, z);   // tag top edge
        double[] bottom = vp.project(x, yHead - 0.25, z); // lower edge of the covered area
        if (top == null || bottom == null) return null;
        // Half the tag width in screen px.
        double pxPerM = Math.abs(bottom[1] - top[1]) / 0.275;
        // For example, a name 40 px wide gives (40 + 2) * 0.025 = 1.05 m, which is 210 px at 200
        // px/m, so halfW is 105.
        double halfW = (Draw.textWidth(g.playerName()) + 2) * 0.025 * pxPerM / 2.0;
        double pad = 2;
        // Min and max are used because the projected top can land below the projected bottom on
        // screen.
        return new double[] { top[0] - halfW - pad, Math.min(top[1], bottom[1]) - pad,
            top[0] + halfW + pad, Math.max(top[1], bottom[1]) + pad };
    }

    /** Running count of labels moved off the player's own nametag. */
    public static int tagDodges;

    // A beam's height above its own base block, in world metres.
    private static final double BEAM_HEIGHT = 256.0;

    private void drawBeacon(Canvas c, ViewProjection vp, Waypoint w,
        double dist, double eyeY, double[] ownTag)
    {
        // Project the whole segment, not endpoint-by-endpoint. The two endpoints of
        // a beam are directly above one another, so the drawn beam shares the
        // label's projector and stays a straight screen line.
        double bx = w.x + 0.5, bz = w.z + 0.5;
        double[] seg = vp.projectSegment(bx, w.y, bz, bx, w.y + BEAM_HEIGHT, bz);
        if (seg == null) return; // beam entirely behind / off the camera cone
        double ax = seg[0], ay = seg[1], tx = seg[2], ty = seg[3];
        double W = vp.screenW, H = vp.screenH;
        int rgb = w.color & 0xFFFFFF;
        // Fades out approaching the waypoint so it doesn't block the view.
        double fade = dist < 4.0 ? Math.max(0.15, dist / 4.0) : 1.0;
        // The alpha scales 0x90 by fade, e.g. fade 0.5 gives about 0x48.
        int beamCol = ((int) (0x90 * fade)) << 24 | rgb;

        // The beam: each step of the segment is filled as its own short 2px
        // column, skipping steps that fall off screen.
        int STEPS = 48;
        for (int s = 0; s < STEPS; s++)
        {
            double fa = (double) s / STEPS, fb = (double) (s + 1) / STEPS;
            double sxA = ax + (tx - ax) * fa, syA = ay + (ty - ay) * fa;
            double sxB = ax + (tx - ax) * fb, syB = ay + (ty - ay) * fb;
            int top0_ = (int) Math.floor(Math.min(syA, syB));
            int top1_ = (int) Math.ceil(Math.max(syA, syB));
            // Skip steps lying wholly above or below the screen.
            if (top1_ < 0 || top0_ > H) continue;
            int cx = (int) Math.round((sxA + sxB) / 2);
            if (cx < -2 || cx > W + 2) continue;
            // The height is forced to at least 1 px so a step with no vertical extent still draws.
            c.fill(cx - 1, top0_, cx + 1, Math.max(top1_, top0_ + 1), beamCol);
        }

        // Anchor the label on the beam at eye height, clamped between one block
        // above the base and the beam top. Where that point leaves the frame
        // the plate rides the screen edge instead of vanishing.
        double[] l = vp.project(bx, Math.max(w.y + 1.0, Math.min(w.y + BEAM_HEIGHT, eyeY)), bz);
        if (l == null) return;
        double lxF = l[0], lyF = l[1];
        double edge = 8.0, botLim = H - edge;
        // Skipped for a beam with no vertical extent on screen, which would divide by zero below.
        if ((lyF < edge || lyF > botLim) && Math.abs(ty - ay) > 1e-6)
        {
            // Edge handoff: take the segment's own crossing of the clamped y.
            double targetY = Math.max(edge, Math.min(botLim, lyF));
            double fT = (targetY - ay) / (ty - ay);
            // If the clamped edge y is not on the drawn segment, no label is shown.
            if (fT < 0.0 || fT > 1.0) return;
            lxF = ax + (tx - ax) * fT;
            lyF = targetY;
        }
        if (!vp.onScreen(lxF, lyF, 0)) return; // no label is better than a garbage one
        String label = w.name + " (" + Math.round(dist) + "m)";
        int tw = Draw.textWidth(label);
        // The plate is tw + 6 wide, centred on the anchor and kept between x = 1 and the right
        // edge.
        int cx = (int) Math.max(1, Math.min(W - tw - 7.0, Math.round(lxF) - (tw + 6) / 2));
        // The plate is 11 px tall, roughly centred on the anchor, with its top kept between 1 and
        // H - 12.
        int ly = (int) Math.max(1, Math.min(H - 12.0, Math.round(lyF) - 6));

        // Dodge the local player's own nametag: whenever the plates would
        // collide, the label moves above the tag, or below it when there is
        // no room above.
        if (ownTag != null && cx < ownTag[2] && cx + tw + 6 > ownTag[0]
            && ly < ownTag[3] && ly + 11 > ownTag[1])
        {
            double up = ownTag[1] - 12;
            // The plate goes 12 px above the tag top when that stays at y >= 1. Otherwise it goes
            // 1 px below the tag bottom.
            ly = up >= 1 ? (int) Math.floor(ownTag[1]) - 12 : (int) Math.ceil(ownTag[3]) + 1;
            tagDodges++;
        }
        // Label plate: translucent dark box + coloured underline.
        c.fill(cx, ly, cx + tw + 6, ly + 11, ((int) (0x90 * fade)) << 24);
        c.fill(cx, ly + 10, cx + tw + 6, ly + 11, 0xFF000000 | rgb);
        c.text(label, cx + 3, ly + 1, 0xFFFFFFFF, true);
    }
}
