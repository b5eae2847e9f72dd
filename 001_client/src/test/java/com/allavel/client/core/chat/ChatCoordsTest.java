package com.allavel.client.core.chat;

import com.allavel.client.core.chat.ChatCoords.Coords;
import org.junit.jupiter.api.Test;

import static com.allavel.client.core.chat.ChatCoords.*;
import static org.junit.jupiter.api.Assertions.*;

/** Which chat texts count as coordinates, and the waypoint link read back from a click. */
class ChatCoordsTest {

    @Test
    void eachFormIsFoundAndImplausibleNumbersAreNot() {
        assertEquals(new Coords(12, 70, -5, "Base: 2"),
                find("xaero-waypoint:Base^col^ 2:B:12:70:-5:6:false:0:Internal-overworld-waypoints"));
        // Fractions are floored; the F3 form wins over the plain numbers after it.
        assertEquals(new Coords(-13, 72, 40, null), find("XYZ: -12.5 / 72.0 / 40.2 then 1, 2, 3"));
        assertEquals(new Coords(5, null, 9, null), find("x=5 z=9"));
        assertEquals(new Coords(10, 70, -30, null), find("base [10 70 -30]"));
        assertEquals(new Coords(10, 70, -30, null), find("at 10, 70, -30 now"));
        // A quantity, a y beyond the build limits, a point past the world border, no y at all.
        assertNull(find("sold 1,234,567 items"));
        assertNull(find("[10 400 20]"));
        assertNull(find("x: 30000001 z: 0"));
        assertNull(find("10, 20"));
        assertNull(find(null));
    }

    @Test
    void linksReadBackOnlyTheirOwnValues() {
        Coords named = new Coords(100, null, -200, "Base, east");
        assertEquals("allavel:waypoint:100,~,-200,Base, east", link(named));
        assertEquals(named, parseLink(link(named)));
        assertNull(parseLink("https://example.org/100,64,-200"));
        assertNull(parseLink("allavel:waypoint:a,64,b"));
        assertNull(parseLink("allavel:waypoint:1,2"));
    }
}
