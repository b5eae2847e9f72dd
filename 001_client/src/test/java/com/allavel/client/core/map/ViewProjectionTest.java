package com.allavel.client.core.map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The waypoint beacon's beam cut to what the view can show. */
class ViewProjectionTest {

    /** A 90-degree, square perspective looking down -z (the GL default), near 0.05, far 100. */
    private static final float[] PERSPECTIVE = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, -100.05f / 99.95f, -1,
            0, 0, -2 * 100 * 0.05f / 99.95f, 0};

    @Test
    void segmentIsCutAtTheNearPlaneAndKeepsItsOrder() {
        // The camera 10 blocks east of the entity position (model-view translates by -10 on x).
        float[] modelView = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -10, 0, 0, 1};
        ViewProjection vp = new ViewProjection(ViewProjection.mul(PERSPECTIVE, modelView), 100, 64, 100, 400, 200);
        // From ahead of the camera to behind it: the first end stays where project puts it.
        double[] seg = vp.projectSegment(110, 63, 90, 110, 63, 110);
        assertNotNull(seg);
        assertArrayEquals(vp.project(110, 63, 90), new double[] {seg[0], seg[1]}, 1e-6);
        assertTrue(seg[3] > seg[1]); // the cut end lies further down the screen
        assertNull(vp.projectSegment(110, 63, 105, 110, 70, 110)); // entirely behind
        assertNull(vp.projectSegment(50, 0, 90, 50, 256, 90)); // entirely left of the view
    }
}
