package com.allavel.client.core.waypoint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A waypoint file as a store reads it: each record's fields, defaults for what it lacks, broken records dropped. */
class WaypointStoreTest {

    @TempDir
    Path dir;

    @Test
    void recordsReadBackWithTheirFlagsAndBrokenOnesAreDropped() throws Exception {
        WaypointStore store = new WaypointStore(dir, "world");
        Files.writeString(store.file(), "{\"waypoints\":[{\"name\":\"A\",\"x\":1,\"y\":2,\"z\":3,"
                + "\"dimension\":\"minecraft:overworld\"},{\"name\":\"B\",\"x\":\"far\"},"
                + "{\"name\":\"Home\",\"x\":12,\"y\":64,\"z\":-30,\"dimension\":\"minecraft:overworld\",\"color\":-14498466,"
                + "\"visible\":false,\"death\":true,\"created\":1700000000000,\"sharedBy\":\"Alex\"}]}");
        store.load();
        assertEquals(2, store.all().size());
        Waypoint a = store.all().get(0), home = store.all().get(1);
        assertEquals(List.of(true, 0xFFFFFF, 0L, false), List.of(a.visible, a.color, a.created, a.death));
        assertNull(a.sharedBy);
        // A colour with a stray alpha byte is kept as 24-bit RGB.
        assertEquals(List.of(0x22C55E, 1_700_000_000_000L, "Alex", true), List.of(home.color, home.created, home.sharedBy, home.death));
        // Hidden waypoints stay stored but are not listed for the dimension.
        assertEquals(List.of(a), store.in("minecraft:overworld"));
        // Distance is measured from the centre of the block column at the waypoint's y.
        assertEquals(5.0, a.distanceTo(1.5 + 3, 2 + 4, 3.5), 1e-9);
    }
}
