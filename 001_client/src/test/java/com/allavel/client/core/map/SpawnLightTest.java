package com.allavel.client.core.map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The verdicts the light-level scan keeps (1 night only, 2 always) and drops (0). */
class SpawnLightTest {

    @Test
    void blockLightDecidesFirstThenSkyLight() {
        // Threshold 7 is inclusive: 7 is dark enough, 8 is not.
        assertEquals(SpawnLight.NONE, SpawnLight.classify(8, 0, 7));
        assertEquals(SpawnLight.NIGHT, SpawnLight.classify(7, 15, 7));
        assertEquals(SpawnLight.NIGHT, SpawnLight.classify(0, 8, 7));
        assertEquals(SpawnLight.ALWAYS, SpawnLight.classify(7, 7, 7));
    }
}
