// Stand-in for Minecraft's text style: colour, underline, hover and click events, font.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Boolean underlined, HoverEvent hoverEvent, ClickEvent clickEvent,
                    FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    /**
     * Any format becomes the colour; Minecraft sets bold, underline and such for non-colour
     * formats.
     */
    public Style applyFormat(ChatFormatting format) {
        return new Style(format, underlined, hoverEvent, clickEvent, font);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, value, hoverEvent, clickEvent, font);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, underlined, event, clickEvent, font);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, underlined, hoverEvent, event, font);
    }

    public Style withFont(FontDescription value) {
        return new Style(color, underlined, hoverEvent, clickEvent, value);
    }
}
