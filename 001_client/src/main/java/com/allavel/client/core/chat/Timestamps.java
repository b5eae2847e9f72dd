package com.allavel.client.core.chat;

import java.util.Calendar;
import java.util.TimeZone;

/** Timestamp formatting for the history ring. Pure. */
public final class Timestamps {
    /** Format ids in picker order. */
    public static final String[] FORMATS = {"24h", "24h_seconds", "12h", "12h_seconds"};

    private Timestamps() {}

    /** Renders epochMillis in the given style in the given zone. Unknown styles = 24h. */
    public static String format(long epochMillis, String style, TimeZone zone) {
        // The calendar in the given zone supplies the local hour, including any daylight-saving
        // offset.
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(epochMillis);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        // A null or unknown style produces 24-hour time without seconds.
        boolean twelve = style != null && style.startsWith("12h");
        boolean seconds = style != null && style.endsWith("_seconds");

        StringBuilder sb = new StringBuilder();
        if (twelve) {
            // Hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM. The 12-hour form is not
            // zero-padded.
            int h12 = h % 12;
            if (h12 == 0) h12 = 12;
            sb.append(h12);
        } else {
            sb.append(two(h));
        }
        sb.append(':').append(two(m));
        if (seconds) sb.append(':').append(two(s));
        if (twelve) sb.append(h < 12 ? " AM" : " PM");
        return sb.toString();
    }

    private static String two(int v) { return v < 10 ? "0" + v : Integer.toString(v); }
}
