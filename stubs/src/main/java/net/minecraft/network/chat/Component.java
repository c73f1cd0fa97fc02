// Stand-in for Minecraft's chat text: its own text, style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text, siblings included. */
    default String getString() {
        StringBuilder out = new StringBuilder(text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }
}
