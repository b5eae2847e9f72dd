// Stand-in for the game's chat text component (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.List;

/** A text part with siblings; iterating yields this part and then every sibling's parts. */
public interface class_1982 extends Iterable<class_1982> {
    /** This part's own text, without siblings or formatting. */
    String ownText();

    List<class_1982> method_7466();

    /** Appends a sibling; returns this. */
    class_1982 method_7467(class_1982 sibling);

    class_1986 method_7470();

    /** The whole text without formatting codes. */
    String method_7471();

    /** The whole text with each part's formatting codes. */
    String method_7472();
}
