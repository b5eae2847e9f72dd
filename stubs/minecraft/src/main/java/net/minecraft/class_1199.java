// Stand-in for the game's chunk storage (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.io.IOException;

public interface class_1199 {
    /** Loads a chunk, or null when none is stored there. */
    class_1196 method_3951(class_1150 world, int chunkX, int chunkZ) throws IOException;

    void method_3952(class_1150 world, class_1196 chunk) throws IOException;
}
