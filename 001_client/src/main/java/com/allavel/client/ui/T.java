package com.allavel.client.ui;

import com.allavel.client.AllavelClient;

/** Translation shorthand over the platform's language table. */
public final class T {
    private T() {}

    /**
     * The translation of {@code key} formatted with {@code args}, or {@code key} itself when there is
     * none. Callers such as {@code Online.errorText} rely on getting the key back unchanged.
     */
    public static String tr(String key, Object... args) {
        // Labels can be asked for before the platform exists (module names during start-up).
        if (AllavelClient.platform() == null) return key;
        try {
            String s = AllavelClient.platform().translate(key, args);
            return s == null ? key : s;
        } catch (RuntimeException badArgs) {
            // A format string that does not fit its arguments shows the key rather than failing.
            return key;
        }
    }

    /** The label of a setting, by its key (shared between modules: {@code format}, {@code style}...). */
    public static String setting(String key) {
        return tr("enzonicclient.setting." + key);
    }

    /** The label of a choice option, by its id. */
    public static String option(String id) {
        return tr("enzonicclient.option." + id);
    }
}
