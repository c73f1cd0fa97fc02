package dev.norrelin.addon;

import dev.norrelin.addon.compat.McCompat;

import io.netty.buffer.Unpooled;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;

/** Logs in to the voice server over its control frames, on a socket of its own. */
public final class VoicelyAuth {

    private static final int TIMEOUT_MILLIS = 5_000;

    /** Whether the server verified the account, and the secret it handed out. */
    public record Result(boolean verified, UUID secret) {}

    private VoicelyAuth() {
    }

    public static UUID playerId(Minecraft minecraft) {
        return McCompat.profileId(minecraft);
    }

    /**
     * AUTH_START, the server's challenge, AUTH_RESPONSE, then its result. Returns null when the
     * server can't be reached or answers nothing usable.
     */
    public static Result handshake(String host, int port, UUID playerId, String username) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            InetSocketAddress server = new InetSocketAddress(host, port);

            FriendlyByteBuf start = frame(VoicelySocket.CONTROL_AUTH_START, playerId);
            start.writeUtf(username, 64);
            send(socket, server, start);

            String challenge = await(socket, VoicelySocket.CONTROL_AUTH_CHALLENGE).readUtf(64);
            FriendlyByteBuf response = frame(VoicelySocket.CONTROL_AUTH_RESPONSE, playerId);
            response.writeUtf(challenge, 64);
            send(socket, server, response);

            FriendlyByteBuf result = await(socket, VoicelySocket.CONTROL_AUTH_RESULT);
            return new Result(result.readBoolean(), result.readUUID());
        } catch (Exception e) {
            AddonLog.LOGGER.debug("Voice server login failed", e);
            return null;
        }
    }

    private static FriendlyByteBuf frame(byte type, UUID playerId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(VoicelySocket.VOICELY_MAGIC);
        buf.writeByte(type);
        buf.writeUUID(playerId);
        return buf;
    }

    private static void send(DatagramSocket socket, InetSocketAddress server, FriendlyByteBuf buf) throws Exception {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        socket.send(new DatagramPacket(data, data.length, server));
    }

    /** Waits for a control frame of this type and returns its fields; others are skipped. */
    private static FriendlyByteBuf await(DatagramSocket socket, byte type) throws Exception {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (data.length >= 2 && data[0] == VoicelySocket.VOICELY_MAGIC && data[1] == type) {
                return new FriendlyByteBuf(Unpooled.wrappedBuffer(data, 2, data.length - 2));
            }
        }
    }
}
