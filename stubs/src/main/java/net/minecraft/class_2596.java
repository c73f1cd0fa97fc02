// Stand-in for Minecraft's network packet type, under its intermediary name (Packet).
package net.minecraft;

public interface class_2596<T> {
}
