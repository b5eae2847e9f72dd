package com.allavel.client.core.config;

import com.google.gson.JsonElement;

import java.util.Objects;

/**
 * A single persisted, typed configuration value. A setting knows its own default,
 * serializes itself and exposes a {@link #reset}.
 *
 * <p>Value handling is plain Java with no Minecraft dependencies, so settings are
 * constructible without a running game.
 *
 * @param <T> the value type - must be immutable (String, Boolean, Double, immutable enum)
 */
public abstract class Setting<T> {

    private final T defaultValue;
    private final String key;
    private final boolean hidden;
    private T value;

    /** A normal, UI-visible setting. */
    protected Setting(String key, T defaultValue) {
        this(key, defaultValue, false);
    }

    /**
     * @param hidden true for machine-managed state that is persisted and read back like
     *               any other setting but is not meant to be shown in the config UI.
     */
    protected Setting(String key, T defaultValue, boolean hidden) {
        this.key = Objects.requireNonNull(key, "key");
        // With a non-null default and set() rejecting null, value is never null, so get() and
        // isDefault never see null.
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.value = defaultValue;
        this.hidden = hidden;
    }

    public final String key() {
        return key;
    }

    public final boolean hidden() {
        return hidden;
    }

    public final T defaultValue() {
        return defaultValue;
    }

    public final T get() {
        return value;
    }

    /** Set a new value, clamped/normalized by the implementation. */
    public final T set(T newValue) {
        // normalize always receives a non-null value; NumberSetting relies on this when unboxing.
        this.value = normalize(Objects.requireNonNull(newValue, "value"));
        return this.value;
    }

    /** Reset to this setting's own default. */
    public final void reset() {
        // Assigns the default directly, bypassing normalize.
        this.value = defaultValue;
    }

    public final boolean isDefault() {
        // Relies on equals, so T needs value equality.
        return value.equals(defaultValue);
    }

    /** Hook to clamp/sanitize an incoming value. Default is identity. */
    protected T normalize(T candidate) {
        return candidate;
    }

    /** Serialize the current value. */
    public abstract JsonElement write();

    /**
     * Load a value from config JSON. Malformed, missing, or out-of-type input falls back
     * to the default and returns {@code false} - never throws, so one corrupt value can't
     * brick the config.
     */
    public final boolean read(JsonElement element) {
        final T parsed;
        try {
            // A missing or JSON-null element skips parse and counts as invalid.
            parsed = (element == null || element.isJsonNull()) ? null : parse(element);
        } catch (RuntimeException e) {
            reset();
            return false;
        }
        if (parsed == null) {
            reset();
            return false;
        }
        set(parsed);
        return true;
    }

    /** Parse and coerce raw JSON, or return {@code null} if it isn't a valid value. */
    protected abstract T parse(JsonElement element);
}
