/*
 * Posts lines into the player's chat, each prefixed with an aqua [Voicely] tag. Every message
 * passes through post, which hands addMessage to minecraft.execute so the chat is changed on the
 * client thread whichever thread calls.
 */
package dev.norrelin.addon;

import dev.norrelin.addon.compat.McCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.MutableComponent;

/** Voicely's messages in the player's chat. */
public final class Voicely {

    private static final String DOWNLOAD_URL = "https://modrinth.com/mod/voicely";

    private Voicely() {
    }

    public static void announceKicked(int seconds) {
        post(McCompat.text("You were removed from voice chat for " + seconds + " seconds."));
    }

    public static void announceSwitching(String serverName) {
        post(McCompat.text("Switching voice server to " + serverName + "..."));
    }

    /** A newer version is out. */
    public static void announceServerChangeNotice() {
        // The version shown is whatever VoicelyDiscovery.latest() returns at call time.
        post(McCompat.text("Voicely " + VoicelyDiscovery.latest() + " is out. ")
                .append(download()));
    }

    /** Blocks until a player is in a world, so call it from a background thread. */
    public static void announceOutdatedBlocking(String current, String latest) {
        Minecraft minecraft = Minecraft.getInstance();
        // Polls every 500 ms; an interrupt restores the thread's flag and returns without posting.
        while (minecraft.level == null || minecraft.player == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        post(McCompat.text("Voice chat could not connect. You are running " + current
                + " and the newest is " + latest + ". ").append(download()));
    }

    /**
     * The aqua Download text opens the download page when clicked.
     */
    private static MutableComponent download() {
        return McCompat.withLink(McCompat.text("Download").withStyle(ChatFormatting.AQUA), DOWNLOAD_URL);
    }

    private static void post(MutableComponent message) {
        Minecraft minecraft = Minecraft.getInstance();
        MutableComponent line = McCompat.text("[Voicely] ").withStyle(ChatFormatting.AQUA).append(message);
        // The line is built on the caller's thread; only the addMessage call waits for the client
        // thread.
        minecraft.execute(() -> minecraft.gui.getChat().addMessage(line));
    }
}
