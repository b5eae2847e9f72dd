// Stand-in for the game's sound system (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_622 {
    /** The sound file playing for each sound instance. */
    public Map<class_1900, class_621> field_8197 = new HashMap<>();
}
