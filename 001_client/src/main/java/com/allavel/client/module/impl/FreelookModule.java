package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.input.Keys;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;

/**
 * Free camera look without turning the character. While held (hold mode) or
 * toggled (toggle mode), the camera yaw/pitch is redirected to a virtual view
 * that mouse input steers. On release the view can ease back to the real
 * heading. Refused where the fair-play policy disallows it.
 */
public final class FreelookModule extends Module {

    /** Duration of the ease-out return to the body heading. */
    private static final long RETURN_MS = 180;

    private final KeySetting key = setting(new KeySetting("freelookKey", "key.keyboard.left.alt"));

    private final ChoiceSetting mode = setting(new ChoiceSetting("freelookMode", "hold", "hold", "toggle"));

    private final BoolSetting smoothReturn = setting(new BoolSetting("smoothReturn", true));

    private final BoolSetting invertPitch = setting(new BoolSetting("invertPitch", false));

    private final KeyTrigger trigger = new KeyTrigger(key);

    private boolean active;
    private boolean toggled;
    // Return animation after release: the view eases back to the body heading
    // instead of snapping (polish toggle, off = instant).
    private boolean returning;
    private long returnStart;
    private float yaw, pitch;
    private float returnFromYaw, returnFromPitch;
    /** Camera mode before freelook changed it (restored when we end). */
    private int savedCameraMode = -1;
    /**
     * Ensures a refused key press is logged once per refused stretch; cleared once the policy
     * allows freelook again.
     */
    private boolean blockedLogged;

    public FreelookModule() {
        super("freelook", Category.GAMEPLAY, "freelook", false, null);
    }

    /** Marked as beta. */
    @Override
    public boolean beta() {
        return true;
    }

    @Override
    protected void onToggle(boolean enabled) {
        if (!enabled) stop(AllavelClient.game(), false);
    }

    /** Evaluated live from the current fair-play policy. */
    private boolean allowed() {
        return FairPlayManager.policy().freelookAllowed();
    }

    @Override
    public void tick(Game game) {
        boolean pressed = trigger.pressed();
        if (!enabled() || !game.hasPlayer()) {
            if (active || returning) stop(game, false);
            toggled = false; // don't resume freelook on the next server join
            return;
        }

        if (!allowed()) {
            // Refused by the fair-play policy: end any freelook and log once.
            if (active || returning) stop(game, false);
            toggled = false;
            // Either a fresh press or a held key counts as an attempt.
            if ((pressed || Keys.isDown(key.name())) && !blockedLogged) {
                blockedLogged = true;
                AllavelClient.LOGGER.info("Freelook is disabled on this server ({})", FairPlayManager.policy());
            }
            return;
        }
        blockedLogged = false;

        boolean want;
        if (mode.is("toggle")) {
            if (pressed) toggled = !toggled;
            want = toggled;
        } else {
            // Hold mode ignores the key while any screen is open.
            want = Keys.held(key.name()) && AllavelClient.platform().currentScreen() == null;
        }

        // Reduced motion forces an instant return even when smooth return is on.
        if (want && !active) start(game);
        else if (!want && active) stop(game, smoothReturn.on()
                && !AllavelClient.modules().general.reducedMotion());

        // End the return animation once its duration has passed.
        if (returning && System.currentTimeMillis() - returnStart >= RETURN_MS) {
            finishReturn(game);
        }
    }

    private void start(Game game) {
        active = true;
        // Starting again cancels any running return; the view restarts from the current body
        // heading.
        returning = false;
        yaw = game.yaw();
        pitch = game.pitch();
        // Saved only when empty, so restarting during a return keeps the mode from before the
        // first start rather than mode 1.
        if (savedCameraMode < 0) savedCameraMode = game.cameraMode();
        // Camera mode 1 while freelook is active.
        if (game.cameraMode() != 1) game.setCameraMode(1);
    }

    private void stop(Game game, boolean smooth) {
        active = false;
        // Without a player there is nothing to animate, so the camera mode is restored at once.
        if (smooth && game.hasPlayer()) {
            returning = true;
            returnStart = System.currentTimeMillis();
            returnFromYaw = yaw;
            returnFromPitch = pitch;
        } else finishReturn(game);
    }

    private void finishReturn(Game game) {
        returning = false;
        // Restored only here, after the return, so the camera stays in mode 1 while easing back.
        if (savedCameraMode >= 0) game.setCameraMode(savedCameraMode);
        savedCameraMode = -1;
    }

    public boolean active() {
        return active;
    }

    /** True while the camera is detached from the body, including the
     *  ease-out return. */
    public boolean cameraDetached() {
        return active || returning;
    }

    /** Steers the virtual view while active; returns whether the turn was consumed. */
    public boolean onTurn(double dx, double dy) {
        if (!active) return false;
        yaw += (float) dx;
        pitch += (float) (invertPitch.on() ? -dy : dy);
        // Pitch is clamped to straight up or down; yaw is left unbounded.
        pitch = Math.max(-90f, Math.min(90f, pitch));
        return true;
    }

    /** 0→1 progress of the return animation, ease-out cubic, derived from the
     *  timestamp rather than ticked. */
    private float returnProgress() {
        double t = Math.min(1.0, (System.currentTimeMillis() - returnStart) / (double) RETURN_MS);
        // Ease-out cubic, e.g. halfway through time (t 0.5) gives 0.875 of the way back.
        return (float) (1 - Math.pow(1 - t, 3));
    }

    /** Camera yaw override: virtual while active, eased back to the original
     *  heading for {@link #RETURN_MS} after release, untouched otherwise. */
    public float cameraYaw(float original) {
        if (active) return yaw;
        // Yaw eases along the shortest arc; pitch below eases linearly since it stays within ±90.
        if (returning) return lerpAngle(returnFromYaw, original, returnProgress());
        return original;
    }

    public float cameraPitch(float original) {
        if (active) return pitch;
        if (returning) return returnFromPitch + (original - returnFromPitch) * returnProgress();
        return original;
    }

    /** Shortest-arc interpolation between two degree angles. */
    private static float lerpAngle(float from, float to, float t) {
        // Wraps the difference into -180 to 180, e.g. from 350 to 10 gives +20 rather than -340.
        float diff = (((to - from) % 360) + 540) % 360 - 180;
        return from + diff * t;
    }
}
