// Stand-in for the game's texture manager (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1532 {
    /** Registered textures by id. */
    public Map<class_1653, class_319> field_6575 = new HashMap<>();

    /** Binds the texture; binding draws nothing. */
    public void method_5847(class_1653 id) {
    }

    /** Registers the texture; true when it loaded (always here). */
    public boolean method_5849(class_1653 id, class_319 texture) {
        field_6575.put(id, texture);
        return true;
    }

    /** Frees the texture's GPU memory (there is none here); the id stays registered, as in the game. */
    public void method_7015(class_1653 id) {
    }
}
