// Stand-in for the game's client (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

/**
 * The client singleton: the last one constructed is {@link #method_2965()}. A caller sets the state
 * it needs (player, world, options, screen, server); the managers without game content start out
 * made.
 */
public class class_1600 implements class_2605 {
    private static class_1600 instance;
    /** Frames drawn in the last second. */
    public static int currentFps;

    public class_518 field_10310;
    public class_477 field_3800;
    /** Window size in pixels. */
    public int field_3801 = 854;
    public int field_3802 = 480;
    public class_478 field_3803;
    public class_370 field_3814 = new class_370();
    public class_388 field_3816;
    public class_371 field_3820 = new class_371();
    public class_347 field_3823 = new class_347();
    public class_354 field_3778 = new class_354();
    /** The entity the camera follows; usually the player. */
    public class_864 cameraEntity;
    /** The singleplayer server, null in multiplayer or on the menus. */
    public class_601 server;
    /** The server joined from the server list, null in singleplayer. */
    public class_485 serverInfo;
    public class_1845 networkHandler;
    public boolean paused;
    /** The kind of music the current situation plays. */
    public class_1904.class_1905 musicType;
    public class_1532 textureManager = new class_1532();
    public class_1654 resourceManager = new class_1654() {};
    public class_1657 resourcePackLoader = new class_1657();
    public class_1909 soundManager = new class_1909();
    public class_1904 musicTracker = new class_1904(this);
    public class_560 itemRenderer = new class_560();

    public class_1600() {
        instance = this;
    }

    public static class_1600 method_2965() {
        return instance;
    }

    public static int method_9393() {
        return currentFps;
    }

    public boolean method_2907() {
        return server != null;
    }

    public class_601 method_2909() {
        return server;
    }

    /**
     * Shows a screen (null closes it): the old one is told it was removed, the new one gets the
     * client and the scaled window size, then its init runs.
     */
    public void method_2928(class_388 screen) {
        if (field_3816 != null) field_3816.method_1030();
        field_3816 = screen;
        if (screen != null) {
            class_389 window = new class_389(this);
            screen.field_1229 = this;
            screen.field_1230 = window.method_1045();
            screen.field_1231 = window.method_1046();
            screen.method_1044();
        }
    }

    /** Switches to a world; null leaves it, dropping the player, connection and singleplayer server. */
    public void method_2929(class_478 world) {
        field_3803 = world;
        if (world == null) {
            field_10310 = null;
            cameraEntity = null;
            networkHandler = null;
            server = null;
        }
    }

    public class_1845 method_2960() {
        return networkHandler;
    }

    public class_1532 method_5570() {
        return textureManager;
    }

    public class_1654 method_5571() {
        return resourceManager;
    }

    public class_1657 method_5572() {
        return resourcePackLoader;
    }

    public class_485 method_6625() {
        return serverInfo;
    }

    public boolean method_6629() {
        return paused;
    }

    public class_1909 method_6630() {
        return soundManager;
    }

    public class_1904.class_1905 method_6631() {
        return musicType;
    }

    public class_864 method_9388() {
        return cameraEntity;
    }

    public class_560 method_9391() {
        return itemRenderer;
    }

    public class_1904 method_9405() {
        return musicTracker;
    }
}
