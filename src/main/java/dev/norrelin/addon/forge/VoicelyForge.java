/*
 * Sets up the addon on Forge. The constructor registers the settings key and polls it after each
 * client tick, and the nested Plugin is the class that Simple Voice Chat finds through its
 * annotation.
 */
package dev.norrelin.addon.forge;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;

import dev.norrelin.addon.VoicelyMod;
import dev.norrelin.addon.gui.VoicelyKeys;

import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("voicely")
public class VoicelyForge {

    public VoicelyForge() {
        // Register the settings key and poll it every client tick.
        RegisterKeyMappingsEvent.BUS.addListener((RegisterKeyMappingsEvent event) -> event.register(VoicelyKeys.SETTINGS));
        TickEvent.ClientTickEvent.Post.BUS.addListener((TickEvent.ClientTickEvent.Post event) -> VoicelyKeys.tick());
    }

    @ForgeVoicechatPlugin
    public static class Plugin extends VoicelyMod {
    }
}
