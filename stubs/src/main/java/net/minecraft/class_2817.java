// Stand-in for Minecraft's custom payload packet, under its intermediary names: method_36169 is the
// payload id, method_36170 its data.
package net.minecraft;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record class_2817(ResourceLocation method_36169, FriendlyByteBuf method_36170) implements class_2596<Object> {
}
