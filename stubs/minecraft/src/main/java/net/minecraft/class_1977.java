// Stand-in for the game's common text component base (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class class_1977 implements class_1982 {
    protected final List<class_1982> siblings = new ArrayList<>();
    protected class_1986 style;

    @Override
    public List<class_1982> method_7466() {
        return siblings;
    }

    @Override
    public class_1982 method_7467(class_1982 sibling) {
        sibling.method_7470().parent = method_7470();
        siblings.add(sibling);
        return this;
    }

    @Override
    public class_1986 method_7470() {
        if (style == null) style = new class_1986();
        return style;
    }

    /** Sets the style, keeping the siblings' inheritance from it; returns this. */
    public class_1982 method_7468(class_1986 style) {
        this.style = style;
        for (class_1982 sibling : siblings) sibling.method_7470().parent = style;
        return this;
    }

    /**
     * Yields the parts themselves, whereas the game's iterator yields copies of the siblings, so a
     * change to a yielded part here reaches this text.
     */
    @Override
    public Iterator<class_1982> iterator() {
        List<class_1982> parts = new ArrayList<>();
        parts.add(this);
        for (class_1982 sibling : siblings) sibling.forEach(parts::add);
        return parts.iterator();
    }

    @Override
    public String method_7471() {
        StringBuilder sb = new StringBuilder();
        for (class_1982 part : this) sb.append(part.ownText());
        return sb.toString();
    }

    @Override
    public String method_7472() {
        StringBuilder sb = new StringBuilder();
        for (class_1982 part : this) {
            String text = part.ownText();
            if (!text.isEmpty()) sb.append(part.method_7470().formattingCode()).append(text).append("\u00a7r");
        }
        return sb.toString();
    }
}
