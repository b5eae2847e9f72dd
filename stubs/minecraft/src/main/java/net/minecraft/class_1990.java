// Stand-in for the game's translatable text (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1990 extends class_1977 {
    public final String key;
    public final Object[] args;

    public class_1990(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String method_7531() {
        return key;
    }

    public Object[] method_7532() {
        return args;
    }

    /** The translation, with text arguments given as their plain text. */
    @Override
    public String ownText() {
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof class_1982 ? ((class_1982) args[i]).method_7471() : args[i];
        }
        return class_1664.method_5934(key, plain);
    }
}
