// Stand-in for the game's resource manager (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Resources come from {@code assets/<namespace>/<path>} on the classpath. */
public interface class_1654 {
    default class_1652 method_5893(class_1653 id) throws IOException {
        String path = "assets/" + id.method_5891() + "/" + id.method_5890();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = class_1654.class.getClassLoader();
        if (loader.getResource(path) == null) throw new FileNotFoundException(id.toString());
        ClassLoader from = loader;
        return () -> from.getResourceAsStream(path);
    }
}
