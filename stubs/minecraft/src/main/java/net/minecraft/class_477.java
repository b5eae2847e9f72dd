// Stand-in for the game's client interaction manager (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_477 {
    /** Every slot click sent: {syncId, slot, button, action}. */
    public List<int[]> clicks = new ArrayList<>();

    /** Records the click; the stack the game would answer with is not known here (null). */
    public class_1071 method_1224(int syncId, int slot, int button, int action, class_988 player) {
        clicks.add(new int[] {syncId, slot, button, action});
        return null;
    }
}
