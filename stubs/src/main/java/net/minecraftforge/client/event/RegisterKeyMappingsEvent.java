// Stand-in for Forge's key registration event: a registered key joins the game's bindings.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();

    public void register(KeyMapping key) {
        Minecraft.getInstance().keyMappings.add(key);
    }
}
