// Stand-in for Minecraft's text field: holds what was typed, up to its maximum length.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getValue() {
        return value;
    }

    /**
     * Always appends; Minecraft inserts at the cursor and filters characters.
     */
    public void insertText(String text) {
        String next = value + text;
        value = next.length() > maxLength ? next.substring(0, maxLength) : next;
    }
}
