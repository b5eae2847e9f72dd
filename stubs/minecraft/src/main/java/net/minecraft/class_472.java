// Stand-in for the game's connecting screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_472 extends class_388 {
    public class_485 server;

    public class_472(class_388 parent, class_1600 client, class_485 server) {
        this.field_1229 = client;
        this.server = server;
    }
}
