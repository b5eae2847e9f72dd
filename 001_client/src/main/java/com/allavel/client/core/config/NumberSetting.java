package com.allavel.client.core.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/**
 * A numeric setting held as an IEEE double with declared bounds and step. Normalisation
 * snaps to the step and clamps, so a hand-edited config can never produce an unstepped
 * value or an out-of-range one. The step also controls displayed precision.
 */
public final class NumberSetting extends Setting<Double> {
    private final double min;
    private final double max;
    private final double step;
    /** Suffix shown after the value in settings UI (eg {@code "m"}). Presentation only. */
    private final String suffix;

    public NumberSetting(String key, double defaultValue, double min, double max, double step, String suffix) {
        // The default is stored as-is without normalize, so a default off the step grid stays
        // unsnapped until the next set().
        super(key, defaultValue);
        // Written as a negated test so NaN bounds also fail.
        if (!(min < max)) throw new IllegalArgumentException("min must be < max for " + key);
        // Also rejects NaN; a zero step would divide by zero in normalize.
        if (!(step > 0)) throw new IllegalArgumentException("step must be > 0 for " + key);
        if (defaultValue < min || defaultValue > max)
            throw new IllegalArgumentException("default out of range for " + key);
        this.min = min;
        this.max = max;
        this.step = step;
        this.suffix = suffix == null ? "" : suffix;
    }

    public NumberSetting(String key, double defaultValue, double min, double max, double step) {
        this(key, defaultValue, min, max, step, "");
    }

    public double min() { return min; }

    public double max() { return max; }

    public double step() { return step; }

    public String suffix() { return suffix; }

    public int intValue() { return (int) Math.round(get()); }

    public float floatValue() { return get().floatValue(); }

    /** Position of the value as a 0..1 fraction (for drawing a slider). */
    public double fraction() { return (get() - min) / (max - min); }

    /** Set from a 0..1 fraction, snapping to the step and clamping to range. */
    public void setFraction(double fraction) {
        // Clamped first, then set() snaps: min 0, max 10, step 0.5, fraction 0.33 gives 3.3,
        // stored as 3.5.
        double clamped = Math.max(0.0, Math.min(1.0, fraction));
        set(min + clamped * (max - min));
    }

    /** Display the value at the precision implied by the step. */
    public String format() {
        double v = get();
        // Step 0.25 shows two decimals; step 5 shows none and rounds the value.
        int decimals = decimalsOf(step);
        String text = decimals == 0 ? Long.toString(Math.round(v))
                : String.format(Locale.ROOT, "%." + decimals + "f", v);
        return text + suffix;
    }

    static int decimalsOf(double step) {
        int decimals = 0;
        double s = step;
        // Scales by ten until whole, capped at four: 0.1 gives 1, 0.05 gives 2, and 1/3 stops at
        // 4.
        while (decimals < 4 && Math.abs(s - Math.rint(s)) > 1e-9) { s *= 10.0; decimals++; }
        return decimals;
    }

    @Override
    protected Double normalize(Double candidate) {
        // Infinities get through here but end up clamped to max or min below.
        if (Double.isNaN(candidate)) return defaultValue();
        // The grid starts at min, not zero: min 1, step 2 snaps 4.2 to 1 + round(1.6) * 2 = 5.
        double snapped = min + Math.round((candidate - min) / step) * step;
        // Clamping after snapping makes max reachable even when it is off the step grid.
        double clamped = Math.max(min, Math.min(max, snapped));
        // Round to kill cumulative floating-point drift from repeated steps.
        return Math.round(clamped * 1_000_000.0) / 1_000_000.0;
    }

    @Override public JsonElement write() { return new JsonPrimitive(get()); }

    @Override
    protected Double parse(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            double v = element.getAsDouble();
            // Non-finite numbers return null so read() falls back to the default.
            return Double.isFinite(v) ? v : null;
        }
        return null;
    }
}
