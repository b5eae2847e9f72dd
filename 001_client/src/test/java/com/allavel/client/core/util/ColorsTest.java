package com.allavel.client.core.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The colour arithmetic the menus, the HUD and the colour picker rely on. */
class ColorsTest {

    @Test
    void blendsKeepOrScaleAlpha() {
        assertEquals(0x80262626, Colors.lerp(0x00262626, 0xFF262626, 0.5));
        assertEquals(0xFF15803D, Colors.lerp(0xFF262626, 0xFF15803D, 3));
        assertEquals(0x7315803D, Colors.fade(0xFF15803D, 0.45));
        assertEquals(0x0015803D, Colors.withAlpha(0xFF15803D, -4));
    }

    @Test
    void hsvWrapsAndInvertsForThePicker() {
        assertEquals(Colors.hsv(0, 1, 1, 255), Colors.hsv(1.0, 1, 1, 255));
        assertEquals(0xFFFF0000, Colors.hsv(1.0, 1, 1, 255));
        assertEquals(0x8000FF00, Colors.hsv(1 / 3.0, 1, 1, 128));
        for (int c : new int[] {0xFF15803D, 0xFFEF4444, 0xFF7CFC7C, 0xFF808080}) {
            double[] hsv = Colors.toHsv(c);
            assertEquals(c, Colors.hsv(hsv[0], hsv[1], hsv[2], 255));
        }
        assertArrayEquals(new double[] {0, 0, 0.5019607843137255}, Colors.toHsv(0xFF808080), 1e-12);
    }
}
