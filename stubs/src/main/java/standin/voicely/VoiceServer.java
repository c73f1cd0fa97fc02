// Stand-in for a Voicely voice server on one UDP port: login, players per Minecraft server,
// groups, positions, badge preferences and voice relayed to the other players on the port.
package standin.voicely;

import io.netty.buffer.Unpooled;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;

final class VoiceServer {
    private static final byte MAGIC = (byte) 0xFE;
    private static final byte HELLO = 0x01, KICKED = 0x02, GROUP_CREATE = 0x03, GROUP_JOIN = 0x04,
            GROUP_LEAVE = 0x05, GROUP_LIST = 0x06, GROUP_JOINED = 0x07, PLAYER_STATES = 0x08, POSITION = 0x09,
            AUTH_START = 0x0A, AUTH_CHALLENGE = 0x0B, AUTH_RESPONSE = 0x0C, AUTH_RESULT = 0x0D,
            BADGE_PREF = 0x10, BYE = 0x11;

    private static final class Client {
        String name;
        String minecraftServer;
        SocketAddress address;
        UUID group;
        String position = "unknown";
        boolean hidden;
    }

    private record Group(UUID id, String name, String password, int type, String minecraftServer) {
    }

    private final DatagramSocket socket;
    private final int port;
    private final Map<UUID, Client> clients = new ConcurrentHashMap<>();
    private final Map<UUID, Group> groups = new ConcurrentHashMap<>();
    private final Map<UUID, String> challenges = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    VoiceServer(String host, int port) throws SocketException {
        this.port = port;
        this.socket = new DatagramSocket(new InetSocketAddress(host, port));
    }

    void start() {
        Thread thread = new Thread(this::receiveLoop, "voice-server-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        socket.close();
    }

    private void receiveLoop() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                synchronized (this) {
                    if (data.length > 1 && data[0] == MAGIC) {
                        handle(data[1], new FriendlyByteBuf(Unpooled.wrappedBuffer(data, 2, data.length - 2)), packet.getSocketAddress());
                    } else {
                        relay(data, packet.getSocketAddress());
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed()) System.out.println("[voice " + port + "] bad datagram: " + e);
            }
        }
    }

    private void handle(byte type, FriendlyByteBuf in, SocketAddress from) throws Exception {
        UUID id = in.readUUID();
        if (type == AUTH_START) {
            String challenge = HexFormat.of().formatHex(random.generateSeed(16));
            challenges.put(id, challenge);
            FriendlyByteBuf out = frame(AUTH_CHALLENGE);
            out.writeUtf(challenge, 64);
            send(out, from);
            return;
        }
        if (type == AUTH_RESPONSE) {
            if (in.readUtf(64).equals(challenges.remove(id))) {
                FriendlyByteBuf out = frame(AUTH_RESULT);
                out.writeBoolean(false); // no session server to verify the account against
                out.writeUUID(UUID.randomUUID());
                send(out, from);
            }
            return;
        }
        if (type == HELLO) {
            Client client = new Client();
            client.name = in.readUtf(64);
            client.minecraftServer = in.readUtf(128);
            client.address = from;
            Client old = clients.put(id, client);
            if (old != null) client.hidden = old.hidden;
            dropEmptyGroups();
            System.out.println("[voice " + port + "] " + client.name + " connected from " + client.minecraftServer);
            broadcast(client.minecraftServer);
            return;
        }
        Client client = clients.get(id);
        if (client == null) return;
        switch (type) {
            case BYE -> {
                clients.remove(id);
                dropEmptyGroups();
                System.out.println("[voice " + port + "] " + client.name + " left");
            }
            case POSITION -> client.position = in.readUtf(128) + " " + in.readDouble() + " " + in.readDouble() + " " + in.readDouble();
            case BADGE_PREF -> client.hidden = in.readBoolean();
            case GROUP_CREATE -> {
                Group group = new Group(UUID.randomUUID(), in.readUtf(64), in.readUtf(128), in.readInt(), client.minecraftServer);
                groups.put(group.id(), group);
                client.group = group.id();
                dropEmptyGroups();
                joined(client, false);
            }
            case GROUP_JOIN -> {
                Group group = groups.get(in.readUUID());
                String password = in.readUtf(128);
                boolean allowed = group != null && (group.password().isEmpty() || group.password().equals(password));
                if (allowed) client.group = group.id();
                dropEmptyGroups();
                joined(client, group != null && !allowed);
            }
            case GROUP_LEAVE -> {
                client.group = null;
                dropEmptyGroups();
                joined(client, false);
            }
            default -> {
                return;
            }
        }
        if (type != POSITION) broadcast(client.minecraftServer);
    }

    private void joined(Client client, boolean wrongPassword) throws Exception {
        FriendlyByteBuf out = frame(GROUP_JOINED);
        out.writeBoolean(client.group != null);
        if (client.group != null) out.writeUUID(client.group);
        out.writeBoolean(wrongPassword);
        send(out, client.address);
    }

    private void dropEmptyGroups() {
        groups.keySet().removeIf(id -> clients.values().stream().noneMatch(c -> id.equals(c.group)));
    }

    /** Sends the group list and the roster to every player on that Minecraft server. */
    private void broadcast(String minecraftServer) throws Exception {
        List<Group> shown = groups.values().stream().filter(g -> g.minecraftServer().equals(minecraftServer)).toList();
        List<Map.Entry<UUID, Client>> roster = clients.entrySet().stream()
                .filter(e -> e.getValue().minecraftServer.equals(minecraftServer)).toList();
        FriendlyByteBuf list = frame(GROUP_LIST);
        list.writeVarInt(shown.size());
        for (Group group : shown) {
            list.writeUUID(group.id());
            list.writeUtf(group.name(), 64);
            list.writeBoolean(!group.password().isEmpty());
            list.writeInt(group.type());
        }
        FriendlyByteBuf states = frame(PLAYER_STATES);
        states.writeVarInt(roster.size());
        for (Map.Entry<UUID, Client> entry : roster) {
            Client c = entry.getValue();
            states.writeUUID(entry.getKey());
            states.writeUtf(c.name, 64);
            states.writeBoolean(c.group != null);
            if (c.group != null) states.writeUUID(c.group);
            states.writeBoolean(!c.hidden);
        }
        byte[] listBytes = bytes(list);
        byte[] stateBytes = bytes(states);
        for (Map.Entry<UUID, Client> entry : roster) {
            socket.send(new DatagramPacket(listBytes, listBytes.length, entry.getValue().address));
            socket.send(new DatagramPacket(stateBytes, stateBytes.length, entry.getValue().address));
        }
    }

    private void relay(byte[] data, SocketAddress from) throws Exception {
        for (Client client : clients.values()) {
            if (!client.address.equals(from)) socket.send(new DatagramPacket(data, data.length, client.address));
        }
    }

    synchronized boolean kick(String name, int seconds) {
        for (Map.Entry<UUID, Client> entry : clients.entrySet()) {
            Client client = entry.getValue();
            if (!client.name.equals(name)) continue;
            try {
                FriendlyByteBuf out = frame(KICKED);
                out.writeInt(seconds);
                send(out, client.address);
                clients.remove(entry.getKey());
                dropEmptyGroups();
                broadcast(client.minecraftServer);
            } catch (Exception e) {
                System.out.println("[voice " + port + "] kick failed: " + e);
            }
            return true;
        }
        return false;
    }

    synchronized void list(StringBuilder out) {
        for (Client client : clients.values()) {
            Group group = client.group == null ? null : groups.get(client.group);
            out.append(client.name).append(" on ").append(client.minecraftServer).append(" (voice port ").append(port)
                    .append("), group ").append(group == null ? "none" : group.name())
                    .append(", at ").append(client.position).append(client.hidden ? ", badge hidden" : "").append('\n');
        }
    }

    private static FriendlyByteBuf frame(byte type) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(MAGIC);
        buf.writeByte(type);
        return buf;
    }

    private static byte[] bytes(FriendlyByteBuf buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    private void send(FriendlyByteBuf buf, SocketAddress to) throws Exception {
        byte[] data = bytes(buf);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
