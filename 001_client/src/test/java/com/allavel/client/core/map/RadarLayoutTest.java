package com.allavel.client.core.map;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Which minimap markers are drawn, and where their labels may go. */
class RadarLayoutTest {

    @Test
    void nearestMarkersWithinReachComeFirst() {
        MapMarker far = new MapMarker(9, 9, MapMarker.PLAYER, "far", "a");
        MapMarker near = new MapMarker(1, 0, MapMarker.HOSTILE, "", "b");
        MapMarker corner = new MapMarker(-10, 10, MapMarker.OTHER, "", "c");
        List<MapMarker> in = List.of(far, corner, near);
        // The square map reaches its corners; the round map does not.
        assertEquals(List.of(near, far, corner), RadarLayout.select(in, 0, 0, 10, false, 32));
        assertEquals(List.of(near), RadarLayout.select(in, 0, 0, 10, true, 32));
        assertEquals(List.of(near, far), RadarLayout.select(in, 0, 0, 10, false, 2));
    }

    @Test
    void labelsAvoidMarkersAndEachOtherOrAreDropped() {
        int[] mx = {10, 10, 56, 0};
        int[] my = {0, 4, 20, 40};
        int[][] pos = RadarLayout.placeLabels(mx, my, new int[] {20, 20, 20, 0}, 7, 64, 5);
        assertArrayEquals(new int[] {16, -3}, pos[0]); // right of its marker
        assertArrayEquals(new int[] {-16, 1}, pos[1]); // the right spot is taken, so left
        assertArrayEquals(new int[] {30, 17}, pos[2]); // the map edge sends it left
        assertNull(pos[3]); // no name, no label
        // A marker walled in by the map edge on every side gets no label at all.
        assertNull(RadarLayout.placeLabels(new int[] {0}, new int[] {0}, new int[] {60}, 7, 20, 5)[0]);
    }
}
