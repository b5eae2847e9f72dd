// Stand-in for the game's server entry (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_485 {
    /** Address. */
    public String field_1687;
    /** Message of the day. */
    public String field_1689;

    public class_485(String name, String address, boolean local) {
        this.field_1687 = address;
    }
}
