package dev.norrelin.addon;

/**
 * Reports the player's position and dimension to Voicely while the backend is active, and starts
 * the voice session once.
 */
public final class VoicelyPositions {

    /**
     * At most one report every 200 ms, about five per second.
     */
    private static final long INTERVAL_MILLIS = 200;

    /**
     * Starts at 0, so the first active tick reports at once.
     */
    private static long lastSent;

    /** Whether the session thread has been started. */
    private static boolean sessionStarted;

    private static void establishSessionOnce() {
        // Runs every tick and returns early until the config is enabled and a user exists, so the
        // start is retried on later ticks.
        if (sessionStarted) return;
        NorreLinConfig config = NorreLinConfig.active();
        if (config == null || !config.isEnabled()) return;
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.getUser() == null) return;
        // Marked before the thread starts so it only ever runs once.
        sessionStarted = true;
        Thread thread = new Thread(() -> VoicelySession.establish(config), "voicely-auth");
        // Daemon, so a pending login does not keep the game from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private VoicelyPositions() {
    }

    /** Called once per client tick. */
    public static void tick() {
        establishSessionOnce();
        // Positions are only reported while the backend is active.
        if (!VoicelyGroups.isActive()) return;

        long now = System.currentTimeMillis();
        if (now - lastSent < INTERVAL_MILLIS) return;
        // Stamped before the player checks, so a tick without a player or level still uses up the
        // interval.
        lastSent = now;

        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;

        try {
            net.minecraft.world.phys.Vec3 pos = minecraft.player.position();

            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            buf.writeByte(VoicelySocket.VOICELY_MAGIC);
            buf.writeByte(VoicelySocket.CONTROL_POSITION);
            buf.writeUUID(VoicelySocket.localPlayerId());
            // The dimension id is capped at 128 characters.
            buf.writeUtf(minecraft.level.dimension().location().toString(), 128);
            buf.writeDouble(pos.x);
            buf.writeDouble(pos.y);
            buf.writeDouble(pos.z);
            VoicelySocket.sendControl(buf);
        } catch (Throwable t) {
            // One missed update is harmless, whatever the game throws this tick.
            AddonLog.LOGGER.debug("Could not report position", t);
        }
    }

}
