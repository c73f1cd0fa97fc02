package dev.norrelin.addon;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Reaches Simple Voice Chat's client internals by name only, so the mod still loads where they
 * differ or are missing.
 */
public final class SvcBridge {

    private static final String CLIENT_MANAGER = "de.maxhenkel.voicechat.voice.client.ClientManager";
    private static final String COMPATIBILITY_MANAGER = "de.maxhenkel.voicechat.intercompatibility.CommonCompatibilityManager";

    private SvcBridge() {
    }

    /** SVC's client, or null when there is none. */
    public static Object getClientVoicechat() throws Exception {
        return Class.forName(CLIENT_MANAGER).getMethod("getClient").invoke(null);
    }

    /** Whether the client has a connection that is up. */
    public static boolean hasActiveConnection(Object client) throws Exception {
        if (client == null) return false;
        Object connection = client.getClass().getMethod("getConnection").invoke(client);
        return connection != null && (Boolean) connection.getClass().getMethod("isInitialized").invoke(connection);
    }

    /** Builds an SVC packet from {@code body} and hands it to the client side of that channel. */
    public static void injectClientPacket(String channelField, String packetClass, FriendlyByteBuf body) throws Exception {
        Class<?> type = Class.forName(packetClass);
        Object packet = type.getConstructor().newInstance();
        type.getMethod("fromBytes", FriendlyByteBuf.class).invoke(packet, body);

        Object manager = Class.forName(COMPATIBILITY_MANAGER).getField("INSTANCE").get(null);
        Object net = manager.getClass().getMethod("getNetManager").invoke(manager);
        Object channel = net.getClass().getField(channelField).get(net);
        channel.getClass().getMethod("onClientPacket", Object.class).invoke(channel, packet);
    }
}
