// Stand-in for Minecraft's key binding: counts the presses of its key until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.ResourceLocation;

public class KeyMapping {

    public record Category(ResourceLocation id) {
        public static Category register(ResourceLocation id) {
            return new Category(id);
        }
    }

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public boolean isKey(int code) {
        return key == code;
    }

    /** The bound key was pressed. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
