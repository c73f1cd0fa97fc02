/*
 * Runs Simple Voice Chat's client UDP traffic over a plain DatagramSocket and shares that socket
 * with the addon's control messages. open() makes the socket live and announces the pending
 * identity with a HELLO. read() hands datagrams that start with the magic byte to handleControl
 * and returns all other datagrams as voice packets. Two statics link it all: pendingIdentity gives
 * the player and the destination for control packets, and current lets static senders reach the
 * live socket.
 */
package dev.norrelin.addon;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;

import dev.norrelin.addon.compat.McCompat;

import io.netty.buffer.Unpooled;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;

public class VoicelySocket implements ClientVoicechatSocket {

    /**
     * First byte of every control packet, so control packets are never passed on as voice.
     */
    public static final byte VOICELY_MAGIC = (byte) 0xFE;

    /**
     * The type goes in the second byte, after VOICELY_MAGIC. Only KICKED, GROUP_LIST, GROUP_JOINED
     * and PLAYER_STATES are acted on when they arrive; any other type falls into handleControl's
     * empty default.
     */
    public static final byte CONTROL_HELLO = 0x01;
    public static final byte CONTROL_KICKED = 0x02;
    public static final byte CONTROL_GROUP_CREATE = 0x03;
    public static final byte CONTROL_GROUP_JOIN = 0x04;
    public static final byte CONTROL_GROUP_LEAVE = 0x05;
    public static final byte CONTROL_GROUP_LIST = 0x06;
    public static final byte CONTROL_GROUP_JOINED = 0x07;
    public static final byte CONTROL_PLAYER_STATES = 0x08;
    public static final byte CONTROL_POSITION = 0x09;
    /** Client toggles whether the badge shows to others. */
    public static final byte CONTROL_BADGE_PREF = 0x10;

    /** Sent when leaving. */
    public static final byte CONTROL_BYE = 0x11;

    public static final byte CONTROL_AUTH_START = 0x0A;
    public static final byte CONTROL_AUTH_CHALLENGE = 0x0B;
    public static final byte CONTROL_AUTH_RESPONSE = 0x0C;
    public static final byte CONTROL_AUTH_RESULT = 0x0D;

    /**
     * playerId goes into both HELLO and BYE, name and minecraftServer go only into HELLO, and host
     * with port is the destination of every control send.
     */
    public record Identity(UUID playerId, String name, String minecraftServer, String host, int port) {}

    /** Read when the socket opens. */
    private static volatile Identity pendingIdentity;

    /** The socket that is currently live, if any. */
    private static volatile VoicelySocket current;

    private DatagramSocket socket;

    /**
     * open() reads the identity only once, so it must be set before open() for a HELLO to go out.
     * If it is set later, control packets and goodbyes still use it.
     */
    public static void setPendingIdentity(Identity identity) {
        pendingIdentity = identity;
    }

    public static void clearPendingIdentity() {
        pendingIdentity = null;
    }

    /**
     * The account the current session signs in as.
     */
    public static UUID localPlayerId() {
        Identity identity = pendingIdentity;
        return identity != null
                ? identity.playerId()
                : McCompat.profileId(Minecraft.getInstance());
    }

    /**
     * Sends a control packet to the Voicely server, if voice chat is currently connected.
     */
    public static void sendControl(FriendlyByteBuf buf) {
        // The buffer is sent as it is: it must already start with VOICELY_MAGIC and a type, and
        // reading it drains it. A missing socket or identity turns group management off, the same
        // as a socket error.
        VoicelySocket socket = current;
        Identity identity = pendingIdentity;
        if (socket == null || socket.socket == null || socket.socket.isClosed() || identity == null) {
            VoicelyGroups.setActive(false);
            return;
        }
        try {
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            socket.socket.send(new DatagramPacket(
                    data,
                    data.length,
                    new InetSocketAddress(identity.host(), identity.port())
            ));
        } catch (SocketException e) {
            // Only a socket error switches group management off; other failures are just logged.
            VoicelyGroups.setActive(false);
        } catch (Exception e) {
            AddonLog.LOGGER.debug("Could not send control packet: {}", e.toString());
        }
    }

    /**
     * Tells the server we are leaving, from wherever we are.
     */
    public static void sendGoodbye() {
        VoicelySocket socket = current;
        if (socket != null) {
            socket.sendGoodbyeFromHere();
        }
    }

    /**
     * This must run before the socket closes, because a closed socket makes the check below return
     * without sending.
     */
    private void sendGoodbyeFromHere() {
        Identity identity = pendingIdentity;
        if (socket == null || socket.isClosed() || identity == null) {
            return;
        }
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // The BYE is 18 bytes: the magic byte, the type byte, and 16 bytes for the UUID. Three
            // copies send 54 bytes of payload.
            buf.writeByte(VOICELY_MAGIC);
            buf.writeByte(CONTROL_BYE);
            buf.writeUUID(identity.playerId());
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);

            // UDP drops packets. Sending a few times covers that without needing an ack.
            SocketAddress target = new InetSocketAddress(identity.host(), identity.port());
            for (int sent = 0; sent < 3; sent++) {
                socket.send(new DatagramPacket(data, data.length, target));
            }
        } catch (Exception e) {
            AddonLog.LOGGER.debug("Could not send goodbye: {}", e.toString());
        }
    }

    @Override
    public void open() throws Exception {
        socket = new DatagramSocket();
        // From this point static senders such as sendControl use this socket, even before the
        // HELLO has gone out.
        current = this;
        Identity identity = pendingIdentity;
        // With no identity, no HELLO is sent and groups stay off. With an identity, groups are
        // switched on and reset for the new session.
        if (identity != null) {
            sendHello(identity);
            VoicelyGroups.setActive(true);
            VoicelyGroups.reset();
        } else {
            VoicelyGroups.setActive(false);
        }
    }

    private void sendHello(Identity identity) {
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeByte(VOICELY_MAGIC);
            buf.writeByte(CONTROL_HELLO);
            buf.writeUUID(identity.playerId());
            // writeUtf caps the name at 64 characters and the server at 128. A longer string makes
            // it throw, the catch logs a warning, and no HELLO is sent.
            buf.writeUtf(identity.name() == null ? "" : identity.name(), 64);
            buf.writeUtf(identity.minecraftServer() == null ? "" : identity.minecraftServer(), 128);

            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);

            // Sent a few times because UDP can drop it.
            SocketAddress target = new InetSocketAddress(identity.host(), identity.port());
            for (int sent = 0; sent < 3; sent++) {
                socket.send(new DatagramPacket(data, data.length, target));
            }
        } catch (Exception e) {
            AddonLog.LOGGER.warn("Failed to announce identity", e);
        }
    }

    @Override
    public RawUdpPacket read() throws Exception {
        if (socket == null) {
            throw new IllegalStateException("Socket not opened yet");
        }
        while (true) {
            // The payload is copied out at its exact length, so each returned packet owns its
            // array.
            byte[] buffer = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);

            byte[] data = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());

            // Control packets never reach the voice player.
            if (data.length > 0 && data[0] == VOICELY_MAGIC) {
                // handleControl catches its own errors, so a bad control packet never ends the
                // loop, and receive blocks again. An empty datagram fails the length test and is
                // returned as voice.
                handleControl(data);
                continue;
            }
            return new Packet(data, packet.getSocketAddress(), System.currentTimeMillis());
        }
    }

    private void handleControl(byte[] data) {
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
            buf.readByte(); // magic
            byte type = buf.readByte();
            switch (type) {
                case CONTROL_KICKED -> {
                    // A KICKED packet carries a 4-byte int after the type: FE 02 00 00 00 3C means
                    // 60 seconds. A packet cut short throws here and is dropped with a debug log.
                    int seconds = buf.readInt();
                    AddonLog.LOGGER.info("Kicked from voice chat for {}s", seconds);
                    Voicely.announceKicked(seconds);
                }
                case CONTROL_GROUP_LIST -> VoicelyGroups.onGroupList(buf);
                case CONTROL_GROUP_JOINED -> VoicelyGroups.onGroupJoined(buf);
                case CONTROL_PLAYER_STATES -> VoicelyGroups.onPlayerStates(buf);
                default -> {
                    // Unknown packet types are ignored.
                }
            }
        } catch (Exception e) {
            AddonLog.LOGGER.debug("Bad control packet", e);
        }
    }

    @Override
    public void send(byte[] data, SocketAddress address) throws Exception {
        // Before open(), outgoing voice is dropped silently, while read() throws in the same case.
        if (socket == null) {
            return;
        }
        socket.send(new DatagramPacket(data, data.length, address));
    }

    @Override
    public void close() {
        // A socket that a later open() has replaced must not clear current or send a BYE, or the
        // newer session would be reported as leaving.
        if (this == current) {
            AddonLog.LOGGER.info("Voice socket closed by Simple Voice Chat, telling the server");
            sendGoodbyeFromHere();
            current = null;
        } else {
            // A socket that is no longer the live one. No BYE is sent for it.
            AddonLog.LOGGER.info("Stale voice socket closed, staying quiet");
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public boolean isClosed() {
        return socket == null || socket.isClosed();
    }

    private record Packet(byte[] data, SocketAddress address, long timestamp) implements RawUdpPacket {

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public SocketAddress getSocketAddress() {
            return address;
        }
    }
}
