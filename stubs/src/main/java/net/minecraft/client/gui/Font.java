// Stand-in for Minecraft's font: text is recorded, not drawn, so it carries nothing.
package net.minecraft.client.gui;

public class Font {
}
