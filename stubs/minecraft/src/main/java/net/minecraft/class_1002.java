// Stand-in for the game's container menu (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1002 {
    /** The menu's slots, in slot-id order; a caller fills it. */
    public List<class_1026> field_4087 = new ArrayList<>();
    /** The sync id the server gave this menu. */
    public int field_4088;
}
