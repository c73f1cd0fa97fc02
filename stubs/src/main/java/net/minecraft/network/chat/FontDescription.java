// Stand-in for Minecraft's font choice: a font resource.
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

public interface FontDescription {
    record Resource(ResourceLocation id) implements FontDescription {
    }
}
