package com.allavel.client.platform;

/**
 * One key press: the key's name and the modifier state. Names are in their stable
 * {@code key.keyboard.*} form and compared against the named-key constants below, so the core never
 * carries a key code.
 */
public final class KeyInput {
    /** Named-key constants to compare names against. */
    public static final String ESCAPE = "key.keyboard.escape";
    public static final String BACKSPACE = "key.keyboard.backspace";
    public static final String DELETE = "key.keyboard.delete";
    public static final String LEFT = "key.keyboard.left";
    public static final String RIGHT = "key.keyboard.right";
    public static final String UP = "key.keyboard.up";
    public static final String DOWN = "key.keyboard.down";

    /** Key name, e.g. {@code "key.keyboard.escape"} — matched against {@link #ESCAPE} et al. */
    public final String name;
    /**
     * BridgeScreen fills both from the modifier state at the moment of the press.
     */
    public final boolean shift;
    public final boolean control;

    public KeyInput(String name, boolean shift, boolean control) {
        this.name = name;
        this.shift = shift;
        this.control = control;
    }

    /** True when pressing the named key, by its stable name. */
    public boolean is(String keyName) {
        // An exact string match, so a name outside the key.keyboard form never equals a constant;
        // a null argument returns false.
        return name.equals(keyName);
    }
}
