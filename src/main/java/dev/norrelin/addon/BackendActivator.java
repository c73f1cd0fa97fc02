/*
 * Runs a background loop every 250 ms that decides whether Simple Voice Chat should talk to a
 * Voicely server. check looks at the world and player, the config switch and whether SVC already
 * holds a live connection of its own. When none does and the activation delay has passed, activate
 * builds a secret packet from the current VoicelySession and injects it into SVC through
 * SvcBridge. Two static volatile flags are shared between threads: usingVoicely marks a finished
 * injection, and reconnectRequested lets any thread ask the next check to rebuild the session and
 * inject again.
 */
package dev.norrelin.addon;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Watches the world the player is in and, where the server runs no voice chat of its own, makes
 * Simple Voice Chat connect to Voicely.
 */
public final class BackendActivator {

    private static final long CHECK_MILLIS = 250;

    /**
     * Static and volatile so any thread reads it without locking; it turns true only at the end of
     * activate and false only when the world is left.
     */
    private static volatile boolean usingVoicely;
    private static volatile boolean reconnectRequested;

    private final NorreLinConfig config;
    /** When the player entered the current world, or 0 while in none. */
    private long joinedAt;

    public BackendActivator(NorreLinConfig config) {
        this.config = config;
    }

    public void start() {
        // Every Throwable from a check is logged and the loop goes on; only an interrupt ends the
        // thread.
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    check();
                } catch (Throwable t) {
                    AddonLog.LOGGER.warn("Voicely activation check failed", t);
                }
                try {
                    Thread.sleep(CHECK_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "voicely-activator");
        // A daemon thread, so the loop does not hold the JVM open at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** Drops the voice connection and builds it again on the next check. */
    public static void requestReconnect() {
        reconnectRequested = true;
    }

    public static boolean isUsingVoicely() {
        return usingVoicely;
    }

    void check() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            if (usingVoicely) {
                VoicelySocket.sendGoodbye();
                VoicelySocket.clearPendingIdentity();
                usingVoicely = false;
            }
            joinedAt = 0;
            return;
        }
        if (joinedAt == 0) joinedAt = System.currentTimeMillis();
        if (!config.isEnabled()) return;

        boolean ownVoiceChat = SvcBridge.hasActiveConnection(SvcBridge.getClientVoicechat());
        // The request is consumed even when refused: if SVC has its own live connection and
        // Voicely is unused, it is dropped and the normal rules below apply.
        if (reconnectRequested) {
            reconnectRequested = false;
            if (usingVoicely || !ownVoiceChat) {
                VoicelySession.reset();
                VoicelySession.establish(config);
                activate(minecraft);
                return;
            }
        }
        if (usingVoicely || ownVoiceChat) return;
        // With the default delay 1500, joining at 10000 ms and checking at 11200 ms gives 1200 <
        // 1500, so activation waits for a later pass.
        if (System.currentTimeMillis() - joinedAt < config.activationDelayMillis) return;
        activate(minecraft);
    }

    /** Hands SVC a secret for the Voicely server, as a server running SVC would. */
    private void activate(Minecraft minecraft) throws Exception {
        VoicelyAuth.Result session = VoicelySession.current();
        // Without a session nothing is injected and usingVoicely stays false, so the next pass
        // tries again.
        if (session == null) return;
        UUID playerId = VoicelyAuth.playerId(minecraft);
        String host = VoicelyDiscovery.host(config);
        int port = VoicelyDiscovery.port(config);
        ServerData server = minecraft.getCurrentServer();
        // The pending identity is set before SVC receives the secret; the game server's address is
        // null when there is no current server.
        VoicelySocket.setPendingIdentity(new VoicelySocket.Identity(playerId, minecraft.getUser().getName(),
                server == null ? null : server.ip, host, port));

        // The fields must stay in the order SVC's SecretPacket.fromBytes reads them, since
        // injectClientPacket parses this buffer with it.
        FriendlyByteBuf secret = new FriendlyByteBuf(Unpooled.buffer());
        secret.writeUUID(session.secret());
        secret.writeInt(port);
        secret.writeUUID(playerId);
        secret.writeByte(0);        // codec: voice
        secret.writeInt(1024);      // mtu
        secret.writeDouble(config.voiceDistance);
        secret.writeInt(1000);      // keep-alive, ms
        secret.writeBoolean(true);  // groups enabled
        secret.writeUtf(host);
        secret.writeBoolean(false); // recording
        SvcBridge.injectClientPacket("secretChannel", "de.maxhenkel.voicechat.net.SecretPacket", secret);
        usingVoicely = true;
        AddonLog.LOGGER.info("Voice chat connected through Voicely at {}:{}", host, port);
    }
}
