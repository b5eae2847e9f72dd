// Stand-in for the game's entity type list under its Calamus name (Minecraft 1.8.9), for building and running the client here.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public class C_72103717 {
    /** The entity names, in registration order. */
    public static List<String> f_96456508 = new ArrayList<>();
}
