/*
 * Produces the text of a HUD clock from the system's current local time. The 12h/24h choice and
 * the seconds and date toggles are read on every call, so changes show up on the next render.
 */
package com.allavel.client.module.impl;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class ClockModule extends TextHudModule {
    private final ChoiceSetting format = setting(new ChoiceSetting("format", "24h", "24h", "12h"));
    private final BoolSetting showSeconds = setting(new BoolSetting("showSeconds", false));
    private final BoolSetting showDate = setting(new BoolSetting("showDate", false));

    public ClockModule() {
        super("clock", "clock", false, Anchor.TOP_RIGHT, -4, 4);
    }

    @Override protected String text(Game game) {
        String pattern = format.is("12h")
                ? (showSeconds.on() ? "h:mm:ss a" : "h:mm a")
                : (showSeconds.on() ? "HH:mm:ss" : "HH:mm");
        // Date goes in front of the time, in year-month-day order.
        if (showDate.on()) pattern = "yyyy-MM-dd " + pattern;
        // Locale.ROOT keeps the AM/PM marker the same whatever the system language;
        // LocalDateTime.now() uses the system default time zone.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern, Locale.ROOT));
    }
}
