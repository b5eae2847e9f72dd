package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.hud.Palette;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;

/**
 * Nametag and tab list tweaks: the local player's own tag outside first person,
 * forced player heads, and a colour-coded numeric ping in place of latency bars.
 *
 * <p>Colours come from {@code general.colors}, so both the reserved ping strip
 * and the drawn number read the same {@code pick(...)} call.
 */
public final class NametagsModule extends Module {
    private final BoolSetting ownNametag = setting(new BoolSetting("ownNametag", true));
    private final BoolSetting numericPing = setting(new BoolSetting("numericPing", true));
    private final BoolSetting playerHeads = setting(new BoolSetting("playerHeads", true));

    /** The width of vanilla's latency bars. */
    public static final int VANILLA_PING_WIDTH = 10;

    public NametagsModule() {
        super("nametags", Category.VISUAL, "nametags", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    /** Whether the local player's own tag should be shown. */
    public boolean showOwnNametag() {
        return enabled() && ownNametag.on() && AllavelClient.game().hasPlayer()
                && !AllavelClient.game().firstPerson();
    }

    /** Whether player heads should always be shown. */
    public boolean forceHeads() {
        return enabled() && playerHeads.on();
    }

    /**
     * Negative latency means unknown and is drawn grey without consulting the palette. Otherwise
     * the bands are: below 150 ms good, 150 to 299 warning, 300 to 599 caution, and 600 or more
     * danger.
     */
    public static int pingColor(int ms) {
        if (ms < 0) return 0xFFAAAAAA; // unknown latency
        var p = AllavelClient.modules().general.colors();
        if (ms < 150) return p.pick(Palette.Role.GOOD, 0xFF55FF55);
        if (ms < 300) return p.pick(Palette.Role.WARNING, 0xFFFFFF55);
        if (ms < 600) return p.pick(Palette.Role.CAUTION, 0xFFFFAA00);
        return p.pick(Palette.Role.DANGER, 0xFFFF5555);
    }

    /**
     * Unknown latency becomes "?", so pingReserve and drawPing measure and draw the same string
     * for it.
     */
    private static String pingText(int latency) {
        return latency < 0 ? "?" : Integer.toString(latency);
    }

    /**
     * The extra width the ping column must reserve beyond vanilla's strip - 0 unless
     * the module and the numeric ping are both on. {@code maxLatency} lets the
     * caller reserve for the widest number in the list, not this row's own.
     */
    public int pingReserve(int maxLatency) {
        if (!enabled() || !numericPing.on()) return 0;
        // Also measures "?" so that a row with unknown latency still fits when every known number
        // is narrower.
        int widest = Math.max(AllavelClient.platform().textWidth(pingText(maxLatency)),
                AllavelClient.platform().textWidth("?"));
        // Reserves only the overflow past vanilla's 10 px strip plus 2 px of gap. A 20 px number
        // reserves 20 - 10 + 2 = 12, and a narrow number never gives a negative reserve.
        return Math.max(0, widest - VANILLA_PING_WIDTH + 2);
    }

    /**
     * Draws the ping number right-aligned in the slot. Returns false when the
     * numeric ping is off, so the caller can draw vanilla's bars instead.
     */
    public boolean drawPing(Canvas c, int slotWidth, int x, int y, int latency) {
        if (!enabled() || !numericPing.on()) return false;
        String text = pingText(latency);
        // The text ends on the slot's last pixel column, so numbers of different widths share one
        // right edge.
        int right = x + slotWidth - 1;
        c.text(text, right - AllavelClient.platform().textWidth(text), y, pingColor(latency), true);
        return true;
    }
}
