// Stand-in for Fabric API's key binding registration: adds the key to the game's bindings.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static KeyMapping registerKeyBinding(KeyMapping key) {
        Minecraft.getInstance().keyMappings.add(key);
        return key;
    }
}
