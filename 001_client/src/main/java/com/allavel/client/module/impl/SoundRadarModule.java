/*
 * Turns played sounds into directional chevrons on a ring around the screen center, with optional
 * labels. `tick` registers the platform sound listener and clears the shared `SoundRadar` when the
 * player is out of a world or the server policy forbids sounds. `onSound` feeds timestamped
 * entries into the radar. `render` asks `visible` for the current indicators, which are computed
 * from the camera pose, the range setting and the danger filter. It then draws one shadowed
 * chevron and an optional label for each indicator.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.hud.Palette;
import com.allavel.client.core.info.SoundRadar;
import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.T;

import java.util.Collections;
import java.util.List;

/**
 * Sound indicator radar: directional outward-pointing chevrons on a ring around the screen
 * center, with optional labels. Off by default; gated by the FairPlayManager sound policy.
 */
public final class SoundRadarModule extends Module {
    private final NumberSetting range = setting(new NumberSetting("soundRange", 16, 4, 48, 1, "m"));
    private final NumberSetting radius = setting(new NumberSetting("soundRadius", 36, 20, 100, 2, "px"));
    private final ChoiceSetting filter = setting(new ChoiceSetting("soundFilter", "all", "all", "danger"));
    private final BoolSetting labels = setting(new BoolSetting("soundLabels", true));

    /**
     * Shared by all paths: `onSound` adds entries, `tick` and `onToggle` clear them, and `visible`
     * reads them.
     */
    private final SoundRadar radar = new SoundRadar();
    private boolean listening;
    /**
     * Set after the first blocked message while in a world and reset once sounds are allowed
     * again, so each blocked stretch logs only once.
     */
    private boolean blockedLogged;

    public SoundRadarModule() {
        super("soundradar", Category.VISUAL, "ping", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    private static boolean allowed() {
        return FairPlayManager.policy().soundsAllowed();
    }

    @Override
    protected void onToggle(boolean enabled) {
        this.radar.clear();
    }

    @Override
    public void tick(Game game) {
        if (!enabled()) return;
        // Retried each enabled tick until the platform reports that the listener is registered.
        if (!this.listening) this.listening = AllavelClient.platform().listenSounds();
        // Dropping entries on leaving a world keeps old sounds from appearing in the next one.
        if (!game.inWorld()) this.radar.clear();
        if (!allowed()) {
            this.radar.clear();
            if (game.inWorld() && !this.blockedLogged) {
                this.blockedLogged = true;
                AllavelClient.LOGGER.info("Sound indicators are disabled on this server ({})", FairPlayManager.policy());
            }
        } else {
            this.blockedLogged = false;
        }
    }

    /** Records a played sound; no-op unless the module is enabled and the policy allows it. */
    public void onSound(double x, double y, double z, SoundRadar.Kind kind, String label) {
        // A null label falls back to a translated name built from the kind's id.
        if (enabled() && allowed())
            this.radar.add(x, y, z, label != null ? label : T.tr("enzonicclient.sound." + kind.id()), kind, System.currentTimeMillis());
    }

    private static int color(SoundRadar.Kind kind) {
        Palette p = AllavelClient.modules().general.colors();
        return switch (kind) {
            case HOSTILE -> p.pick(Palette.Role.HOSTILE, 0xFFFF5555);
            case EXPLOSION -> p.pick(Palette.Role.CAUTION, 0xFFFFAA00);
            case PLAYER -> p.pick(Palette.Role.PLAYER, 0xFFFFFFFF);
            case FOOTSTEPS -> 0xFFE0E0E0;
            default -> 0xFFB0B0B0; // everything else: neutral gray
        };
    }

    public List<SoundRadar.Indicator> visible() {
        Game game = AllavelClient.game();
        if (!enabled() || !allowed() || !game.hasPlayer()) return Collections.emptyList();
        double[] cam = game.cameraPose();
        // The first four camera values, the current time, the range in metres and whether only
        // danger sounds pass are all handed to the radar, which does the filtering.
        return this.radar.indicators(cam[0], cam[1], cam[2], cam[3], System.currentTimeMillis(),
                this.range.get().doubleValue(), this.filter.is("danger"));
    }

    public void render(Canvas c) {
        List<SoundRadar.Indicator> list = visible();
        if (list.isEmpty()) return;
        int cx = c.width() / 2, cy = c.height() / 2;
        int r = this.radius.intValue();
        c.nextLayer();
        for (SoundRadar.Indicator s : list) {
            int argb = color(s.kind);
            // Closer sources read brighter.
            double strength = Math.max(0.35, 1.0 - s.distance / this.range.get().doubleValue());
            int alpha = (int) Math.round(255 * s.alpha * strength);
            // With indicator alpha 1.0 and strength 0.35, alpha is 89; fades that round below 8
            // are skipped entirely.
            if (alpha < 8) continue;
            int col = (alpha << 24) | (argb & 0xFFFFFF);
            // The shadow is black with two-thirds of the colour's alpha, so 89 becomes 59.
            int shadow = ((alpha * 2 / 3) << 24);

            // Outward-pointing chevron at the ring, shadow drawn first.
            c.push();
            c.translate(cx, cy);
            c.rotate((float) s.angle);
            // Moving up by r after rotating places the chevron on the ring in the sound's
            // direction, matching the label math below, where angle 0 is straight up.
            c.translate(0, -r);
            // The shadow is offset one pixel and drawn before the coloured chevron so it sits
            // underneath.
            chevron(c, shadow, 1);
            chevron(c, col, 0);
            c.pop();

            if (this.labels.on()) {
                double rad = java.lang.Math.toRadians(s.angle);
                int lr = r + 12;
                int lx = cx + (int) java.lang.Math.round(java.lang.Math.sin(rad) * lr);
                int ly = cy - (int) java.lang.Math.round(java.lang.Math.cos(rad) * lr);
                String label = Draw.ellipsize(s.label, 90);
                // Vertical offsets of 3 or more in either direction switch to the above/below
                // wording.
                if (java.lang.Math.abs(s.above) >= 3) {
                    label = T.tr(s.above > 0 ? "enzonicclient.sound.above" : "enzonicclient.sound.below", label);
                }
                int tw = Draw.textWidth(label);
                c.fill(lx - tw / 2 - 2, ly - 5, lx + tw / 2 + 2, ly + 5, (alpha / 2) << 24);
                c.text(label, lx - tw / 2, ly - 4, Draw.textAlpha(col), false);
            }
        }
    }

    /** A small solid triangle in local coordinates, tip at the origin, widening toward positive y. */
    private static void chevron(Canvas c, int argb, int offset) {
        // Each row spans from -half to half+1, so the width grows from 3 px at the tip to 11 px at
        // row 4; the tip lies on the ring and the base faces the center.
        for (int row = 0; row < 5; row++) {
            int half = row + 1;
            c.fill(-half + offset, row + offset, half + 1 + offset, row + 1 + offset, argb);
        }
    }
}
