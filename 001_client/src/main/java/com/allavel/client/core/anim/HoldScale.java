package com.allavel.client.core.anim;

/**
 * The "magnify while held" behaviour: bind a key, hold it, the overlay grows; let go and it eases
 * back to 1.
 *
 * <p>One eased transition sampled against the frame's timestamp, so it behaves the same at any
 * frame rate.
 */
public final class HoldScale {
    private final Animation anim = new Animation(1.0, 160L);
    private double scale = 1.0;
    private boolean held;

    /** The factor applied while held; clamped to at least 1 so holding never shrinks the view. */
    public void setScale(double scale) {
        // A new scale takes effect at the next update().
        this.scale = Math.max(1.0, scale);
    }

    /** Re-samples the key and advances the transition. Call once per frame. */
    public void update(boolean enabled, boolean down, long nowNanos) {
        held = enabled && down;
        // Called every frame. animateTo ignores an unchanged target, so holding the key does not
        // restart the ease.
        anim.animateTo(held ? scale : 1.0, nowNanos);
    }

    public boolean held() {
        return held;
    }

    /** The current magnification, easing in and out between 1 and {@code scale}. */
    public double factor(long nowNanos) {
        return anim.value(nowNanos);
    }

    /** {@code true} while the factor is meaningfully above 1. */
    public boolean enlarged(long nowNanos) {
        // The small margin treats the last sliver of the ease back toward 1 as not enlarged.
        return held || anim.value(nowNanos) > 1.001;
    }
}
