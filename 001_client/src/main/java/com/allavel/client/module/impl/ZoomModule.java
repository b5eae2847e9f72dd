/*
 * Runs a hold-to-zoom state machine: update reads the bind, sets the target factor on press and 1
 * on release, and moves the current factor toward the target. update runs on tick and on every FOV
 * query, so easing follows frame rate; the sensitivity and scroll hooks read the state it leaves.
 * A cinematic smooth-camera value is saved on press and restored on release.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.util.ZoomMath;
import com.allavel.client.input.Keys;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;

/**
 * Optical zoom on a hold-key (default C), with optional smoothing, scroll
 * adjustment of the zoom level, sensitivity reduction and a cinematic
 * smooth-camera toggle that is saved and restored around the zoom.
 * zoom.scroll = false means scrolling no longer changes the zoom.
 */
public final class ZoomModule extends Module
{
    private static final double MIN_ZOOM   = 1.5;
    private static final double MAX_ZOOM   = 50.0;
    private static final double SMOOTH_SPEED = 14.0;

    private final KeySetting  key         = setting(new KeySetting("key", "key.keyboard.c"));
    private final NumberSetting factor     = setting(new NumberSetting("factor", 4.0, MIN_ZOOM, 10.0, 0.5, "x"));
    private final BoolSetting smooth      = setting(new BoolSetting("smooth", true));
    private final BoolSetting scroll      = setting(new BoolSetting("scroll", true));
    private final BoolSetting cinematic   = setting(new BoolSetting("cinematic", false));
    private final BoolSetting reduceSensitivity = setting(new BoolSetting("reduceSensitivity", true));

    private boolean active;
    private double target = 1.0;
    private double current = 1.0;
    private long lastFrame = System.nanoTime();
    /**
     * Null unless cinematic mode turned smooth camera on for this zoom; boxed so null means
     * nothing to restore.
     */
    private Boolean savedSmoothCamera;

    public ZoomModule()
    {
        super("zoom", Category.GAMEPLAY, "zoom", true, null);
    }

    private void update()
    {
        Game g = AllavelClient.game();
        // An open screen counts as a release, so zoom ends and any saved camera value is restored
        // while a screen is up.
        boolean down = enabled() && g.hasPlayer()
            && AllavelClient.platform().currentScreen() == null
            && Keys.held(key.name());
        boolean reducedMotion = AllavelClient.modules().general.reducedMotion();

        if (down && !active)
        {
            target = factor.get().doubleValue();
            // With reduced motion on nothing is saved, so release leaves the smooth camera
            // untouched.
            if (cinematic.on() && !reducedMotion)
            {
                savedSmoothCamera = g.smoothCamera();
                g.setSmoothCamera(true);
            }
        }
        else if (!down && active)
        {
            target = 1.0;
            if (savedSmoothCamera != null)
            {
                g.setSmoothCamera(savedSmoothCamera);
                savedSmoothCamera = null;
            }
        }
        active = down;

        long now = System.nanoTime();
        // Elapsed seconds, capped so a stall feeds at most 0.25 s into one smoothing step; 2 s
        // since the last frame counts as 0.25.
        double dt = Math.min(0.25, (now - lastFrame) / 1.0e9);
        lastFrame = now;
        // With smoothing off or reduced motion on, current snaps to target in the same call.
        current = (smooth.on() && !reducedMotion)
            ? ZoomMath.approach(current, target, dt, SMOOTH_SPEED)
            : target;
    }

    @Override public void tick(Game g)
    {
        update();
    }

    /** Zoom above 1 narrows the field of view; at 1 it passes through. */
    public double modifyFov(double fov)
    {
        update();
        // A factor eased to just above 1 counts as no zoom and returns FOV unchanged; fov 70 at
        // factor 4 gives 17.5.
        if (current <= 1.0001) return fov;
        return fov / current;
    }

    /** Scales mouse sensitivity down while zoomed, when enabled. */
    public double modifySensitivity(double sensitivity)
    {
        // Reads current without calling update, so it uses the factor from the latest tick or FOV
        // query.
        if (!reduceSensitivity.on() || current <= 1.0001) return sensitivity;
        return ZoomMath.sensitivityForZoom(sensitivity, current);
    }

    /** @return true when consumed (scroll-zoom on, zoom-key held). */
    public boolean onScroll(double amount)
    {
        // Consumed only while the zoom key is held; only the scroll's sign reaches the step, so
        // any delta size moves target by one step.
        if (!active || !scroll.on() || amount == 0.0) return false;
        target = ZoomMath.scroll(target, Math.signum(amount), MIN_ZOOM, MAX_ZOOM);
        return true;
    }
}
