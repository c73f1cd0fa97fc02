// Stand-in for Minecraft's ChatFormatting: the text colours the mod names.
package net.minecraft;

public enum ChatFormatting {
    AQUA, DARK_GRAY, GRAY, GREEN, RED, WHITE, YELLOW
}
