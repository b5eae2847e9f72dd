package com.allavel.client.platform;

import net.minecraft.class_1150;
import net.minecraft.class_1157;
import net.minecraft.class_1600;
import net.minecraft.class_472;
import net.minecraft.class_601;
import net.minecraft.class_795;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The held world as the online features drive it, over the integrated server. */
class LegacyLocalWorldTest {

    private final class_1600 mc = new class_1600();
    private final LocalWorld world = new PlatformImpl().localWorld();

    private class_601 singleplayer() {
        class_601 server = new class_601("world1", "My World");
        server.field_3850 = new class_795[]{new class_795(), new class_795()};
        mc.server = server;
        mc.field_3803 = new class_1150();
        return server;
    }

    @Test
    void publishingOpensLanWithTheGameModeAndReportsTheGamesPort() {
        assertNull(world.folder());
        assertEquals(0, world.publish(0, false));
        class_601 server = singleplayer();
        assertEquals("world1", world.folder());
        assertEquals("My World", world.levelName());
        int port = world.publish(2, true);
        assertTrue(port > 0);
        assertEquals(class_1157.class_1158.ADVENTURE, server.lanGameMode);
        assertTrue(server.lanCheats);
        assertTrue(world.published());
        assertEquals(port, world.publishedPort());
        assertFalse(world.canUnpublish());
    }

    @Test
    void saveAndHoldSavesEveryDimensionThenHoldsSavingUntilReleased() throws Exception {
        class_601 server = singleplayer();
        world.saveAndHold();
        assertEquals(1, server.method_3004().saves);
        for (class_795 w : server.field_3850) {
            assertEquals(1, w.saves);
            assertTrue(w.field_2824);
        }
        world.releaseSaving();
        for (class_795 w : server.field_3850) assertFalse(w.field_2824);
        mc.server = null;
        assertThrows(IllegalStateException.class, world::saveAndHold);
    }

    @Test
    void joiningLeavesTheWorldAndConnectsToTheAddress() {
        singleplayer();
        class_1150 left = mc.field_3803;
        world.leaveAndConnect("127.0.0.1:25580", "Alex");
        assertTrue(left.quit);
        assertNull(mc.server);
        class_472 connecting = (class_472) mc.field_3816;
        assertEquals("127.0.0.1:25580", connecting.server.field_1687);
    }
}
