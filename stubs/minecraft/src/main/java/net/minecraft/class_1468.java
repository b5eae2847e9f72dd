// Stand-in for the game's scoreboard team (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1468 extends class_1599 {
    public String prefix = "";
    public String suffix = "";

    /** The name between the team's prefix and suffix. */
    @Override
    public String method_5567(String name) {
        return prefix + name + suffix;
    }

    /** The name as the team shows it; without a team, the name as is. */
    public static String method_5565(class_1599 team, String name) {
        return team == null ? name : team.method_5567(name);
    }
}
