package dev.norrelin.addon;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.nio.file.Path;

/**
 * Simple Voice Chat plugin entry point. Starts the Voicely backend on the client and installs its
 * socket implementation.
 */
public class VoicelyMod implements VoicechatPlugin {

    /** The backend activator, set once started on the client. */
    private static BackendActivator activator;

    @Override
    public String getPluginId() {
        return "external_voice_addon";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // The api argument is unused.
        AddonLog.LOGGER.info("{} loading - by {}", "Voicely", "Sample Studio");

        try {
            // Only start the backend on the client.
            if (!isClient()) return;

            // Resolved against the process's working directory.
            Path configDir = Path.of("config");
            NorreLinConfig config = NorreLinConfig.load(configDir);
            activator = new BackendActivator(config);
            activator.start();
        } catch (Throwable t) {
            // Never let this take Simple Voice Chat down with us, whatever else happens.
            AddonLog.LOGGER.error("Failed to start {}", "Voicely", t);
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(
                ClientVoicechatInitializationEvent.class,
                event -> event.setSocketImplementation(new VoicelySocket()));
    }

    /** True if the client {@code Minecraft} class can be loaded. */
    private static boolean isClient() {
        try {
            // The class literal forces a load. Where client classes are absent this throws
            // NoClassDefFoundError, a LinkageError.
            return net.minecraft.client.Minecraft.class != null;
        } catch (LinkageError e) {
            return false;
        }
    }
}
