/*
 * Defines the settings key, bound to K by default in its own category. tick() is polled once per
 * client tick; it updates positions first and then opens the settings screen for each press.
 */
package dev.norrelin.addon.gui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.norrelin.addon.VoicelyPositions;
import dev.norrelin.addon.compat.McCompat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class VoicelyKeys {

    public static final String OPEN_SETTINGS = "key.voicely.settings";

    /** Voicely's key category. */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(McCompat.id("voicely", "general"));

    public static final KeyMapping SETTINGS = new KeyMapping(
            OPEN_SETTINGS,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            CATEGORY
    );

    private VoicelyKeys() {
    }

    public static void tick() {
        // Positions are updated every tick, whether or not a screen is open.
        VoicelyPositions.tick();

        Minecraft minecraft = Minecraft.getInstance();
        // The loop drains every click queued since the last tick. It opens the screen only when no
        // other screen is showing, so presses made inside a menu are used up and dropped.
        while (SETTINGS.consumeClick()) {
            if (minecraft.screen == null) {
                minecraft.setScreen(new VoicelyScreen(null));
            }
        }
    }
}
