package dev.norrelin.addon.fabric;

import dev.norrelin.addon.gui.VoicelyKeys;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

/**
 * Fabric client-side initializer for Voicely.
 *
 * <p>Registers {@link VoicelyKeys#SETTINGS} with Fabric's KeyBindingHelper
 * and calls {@link VoicelyKeys#tick()} once at the end of every client tick.</p>
 */
public class VoicelyFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Registered during client init so the key appears in Controls and its binding is saved
        // with the game options.
        KeyBindingHelper.registerKeyBinding(VoicelyKeys.SETTINGS);

        // Runs once per tick, after that tick's input has been processed.
        ClientTickEvents.END_CLIENT_TICK.register(client -> VoicelyKeys.tick());
    }
}
