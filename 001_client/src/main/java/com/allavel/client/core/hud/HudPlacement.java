/*
 * Holds a widget's anchor, pixel offset and scale as mutable state and converts it to and from a
 * JSON object with the keys anchor, x, y and scale. The constructor and setScale pass the scale
 * through clampScale, and copyFrom takes a value that was already clamped. read turns any missing,
 * mistyped or non-finite field into null so callers can fall back without catching.
 */
package com.allavel.client.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * Where a widget sits on screen. Placement is anchored (a corner/edge/centre)
 * plus a pixel offset from that anchor, so resolution and GUI-scale changes
 * keep a widget snapped to the intended edge. Scale multiplies the widget's
 * natural size, rounded to hundredths and clamped between MIN_SCALE and
 * MAX_SCALE.
 */
public final class HudPlacement {
    public static final double MIN_SCALE = 0.5;
    public static final double MAX_SCALE = 3.0;

    private Anchor anchor;
    private double offsetX;
    private double offsetY;
    private double scale;

    public HudPlacement(Anchor anchor, double offsetX, double offsetY, double scale) {
        this.anchor = Objects.requireNonNull(anchor, "anchor");
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = clampScale(scale);
    }

    public static double clampScale(double scale) {
        // NaN would pass through Math.max and Math.min unchanged, so it is mapped to the neutral
        // scale 1.0.
        if (Double.isNaN(scale)) return 1.0;
        // Rounds to hundredths before clamping, e.g. 0.456 becomes 45.6, rounds to 46, then 0.46;
        // 5.0 clamps to 3.0.
        double rounded = Math.round(scale * 100.0) / 100.0;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, rounded));
    }

    public Anchor anchor() { return anchor; }
    public double offsetX() { return offsetX; }
    public double offsetY() { return offsetY; }
    public double scale() { return scale; }

    public void setScale(double scale) { this.scale = clampScale(scale); }

    /** Copies another placement into this one. */
    public void copyFrom(HudPlacement other) {
        // No clamping is needed because the other placement's scale was clamped when it was set,
        // and its anchor is non-null.
        this.anchor = other.anchor;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.scale = other.scale;
    }

    public HudPlacement copy() {
        return new HudPlacement(anchor, offsetX, offsetY, scale);
    }

    public JsonObject write() {
        JsonObject o = new JsonObject();
        o.addProperty("anchor", anchor.name());
        // Offsets are written rounded to hundredths, so a placement read back may differ slightly
        // from the one written.
        o.addProperty("x", round2(offsetX));
        o.addProperty("y", round2(offsetY));
        o.addProperty("scale", scale);
        return o;
    }

    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** Reads a placement, returning null on any malformed value. */
    public static HudPlacement read(JsonElement element) {
        try {
            if (element == null || !element.isJsonObject()) return null;
            JsonObject o = element.getAsJsonObject();
            Anchor anchor = Anchor.valueOf(o.get("anchor").getAsString());
            double x = o.get("x").getAsDouble();
            double y = o.get("y").getAsDouble();
            double scale = o.get("scale").getAsDouble();
            // Rejected here because NaN offsets would break layout, and a NaN scale would
            // otherwise silently become 1.0.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(scale)) return null;
            return new HudPlacement(anchor, x, y, scale);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HudPlacement)) return false;
        HudPlacement p = (HudPlacement) o;
        return anchor == p.anchor && offsetX == p.offsetX && offsetY == p.offsetY && scale == p.scale;
    }

    @Override
    public int hashCode() { return Objects.hash(anchor, offsetX, offsetY, scale); }

    @Override
    public String toString() {
        return "HudPlacement[" + anchor + " " + offsetX + "," + offsetY + " x" + scale + "]";
    }
}
