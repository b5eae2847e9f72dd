// Stand-in for the game's resource identifier (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.Locale;

public class class_1653 {
    private final String namespace;
    private final String path;

    /** "namespace:path", or a bare path in the "minecraft" namespace. */
    public class_1653(String id) {
        this(id.indexOf(':') < 0 ? "" : id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
    }

    public class_1653(String namespace, String path) {
        this.namespace = namespace == null || namespace.isEmpty() ? "minecraft" : namespace.toLowerCase(Locale.ROOT);
        this.path = path.toLowerCase(Locale.ROOT);
    }

    public String method_5890() {
        return path;
    }

    public String method_5891() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1653 && namespace.equals(((class_1653) o).namespace)
                && path.equals(((class_1653) o).path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
