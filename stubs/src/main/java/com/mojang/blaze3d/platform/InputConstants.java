// Stand-in for Minecraft's input constants: key codes (GLFW's, where a letter is its capital's code).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_K = 75;

    public enum Type {
        KEYSYM
    }

    private InputConstants() {
    }
}
