// Stand-in for the game's resource (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.io.InputStream;

public interface class_1652 {
    InputStream method_5888();
}
