package com.allavel.client.core.waypoint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Waypoints written to their file and read back by a fresh store. */
class WaypointStoreTest {

    @TempDir
    Path dir;

    @Test
    void savedWaypointsLoadBackWithTheirFlags() throws Exception {
        WaypointStore store = new WaypointStore(dir, "server:example.org");
        // A colour with a stray alpha byte is kept as 24-bit RGB.
        Waypoint home = new Waypoint("Home", 12, 64, -30, "minecraft:overworld", 0xFF22C55E);
        home.created = 1_700_000_000_000L;
        home.sharedBy = "Alex";
        Waypoint hidden = new Waypoint("Hidden", 0, 70, 0, "minecraft:overworld", 0xFFFFFF);
        hidden.visible = false;
        Waypoint died = new Waypoint("Death", -5, 20, 9, "minecraft:the_nether", 0xEF4444);
        died.death = true;
        assertTrue(store.add(home) && store.add(hidden) && store.add(died));
        store.save();

        WaypointStore loaded = new WaypointStore(dir, "server:example.org");
        loaded.load();
        assertEquals(3, loaded.all().size());
        Waypoint h = loaded.all().get(0);
        assertEquals(List.of("Home", 12, 64, -30, "minecraft:overworld", 0x22C55E, 1_700_000_000_000L, "Alex", false),
                List.of(h.name, h.x, h.y, h.z, h.dimension, h.color, h.created, h.sharedBy, h.death));
        assertTrue(loaded.all().get(2).death);
        assertNull(loaded.all().get(2).sharedBy);
        // Hidden waypoints stay stored but are not listed for the dimension.
        assertEquals(List.of("Home"), loaded.in("minecraft:overworld").stream().map(w -> w.name).toList());
    }

    @Test
    void brokenRecordsAreDroppedAndOptionalFieldsDefault() throws Exception {
        WaypointStore store = new WaypointStore(dir, "world");
        Files.writeString(store.file(), "{\"waypoints\":[{\"name\":\"A\",\"x\":1,\"y\":2,\"z\":3,"
                + "\"dimension\":\"minecraft:overworld\"},{\"name\":\"B\",\"x\":\"far\"}]}");
        store.load();
        assertEquals(1, store.all().size());
        Waypoint a = store.all().get(0);
        assertTrue(a.visible);
        assertEquals(0xFFFFFF, a.color);
        assertEquals(0, a.created);
        // Distance is measured from the centre of the block column at the waypoint's y.
        assertEquals(5.0, a.distanceTo(1.5 + 3, 2 + 4, 3.5), 1e-9);
    }
}
