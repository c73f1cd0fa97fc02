package dev.norrelin.addon;

/** Holds the result of the voice-server login, attempted once per launch. */
public final class VoicelySession {

    /**
     * Null until a handshake succeeds. A failed attempt leaves it null.
     */
    private static volatile VoicelyAuth.Result result;
    private static volatile boolean attempted;

    private VoicelySession() {
    }

    public static VoicelyAuth.Result current() {
        return result;
    }

    public static boolean verified() {
        VoicelyAuth.Result r = result;
        return r != null && r.verified();
    }

    /**
     * Attempts the login. Blocking, so it must be called off the main thread. Returns null if the
     * voice server could not be reached.
     */
    public static synchronized VoicelyAuth.Result establish(NorreLinConfig config) {
        if (result != null) return result;

        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // Returns without marking the attempt when there is no user yet.
        if (minecraft == null || minecraft.getUser() == null) return null;

        java.util.UUID playerId = VoicelyAuth.playerId(minecraft);
        String username = minecraft.getUser().getName();

        // Set before any network work, so it stays true even when the login fails.
        attempted = true;
        // Resolve the voice server before logging in to it.
        VoicelyDiscovery.refresh(config);

        // Host and port are read after refresh so they reflect the newly resolved server.
        VoicelyAuth.Result agreed = VoicelyAuth.handshake(
                VoicelyDiscovery.host(config), VoicelyDiscovery.port(config),
                playerId, username);

        if (agreed == null) {
            // No automatic retry.
            AddonLog.LOGGER.warn("Could not reach the voice server to authenticate");
            VoicelyVersion.onConnectionFailed();
            return null;
        }
        result = agreed;
        AddonLog.LOGGER.info("Voice session established for {} ({})", username,
                agreed.verified() ? "verified with Mojang" : "unverified");
        VoicelyVersion.onConnected();
        return agreed;
    }

    /** Whether {@link #establish} has been tried for this launch. */
    public static boolean attempted() {
        return attempted;
    }

    public static void reset() {
        // Allows establish to log in again instead of returning the stored result.
        result = null;
        attempted = false;
    }
}
