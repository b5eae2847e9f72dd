// Stand-in for the game's text style (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

/** Unset values come from the parent style (the style of the text this one was appended to). */
public class class_1986 {
    public class_1442 color;
    public class_1980 clickEvent;
    public class_1986 parent;

    public class_1986 method_7486(class_1442 color) {
        this.color = color;
        return this;
    }

    public class_1986 method_7487(class_1980 clickEvent) {
        this.clickEvent = clickEvent;
        return this;
    }

    /** Sets the hover event, which nothing here shows; returns this. */
    public class_1986 method_7488(class_1984 hoverEvent) {
        return this;
    }

    public class_1980 method_7515() {
        return clickEvent != null ? clickEvent : parent != null ? parent.method_7515() : null;
    }

    public class_1442 color() {
        return color != null ? color : parent != null ? parent.color() : null;
    }

    /** The code that puts text in this style, "" without a colour. */
    public String formattingCode() {
        class_1442 c = color();
        return c == null ? "" : c.toString();
    }
}
