// Stand-in for Simple Voice Chat's client: its connection, the groups the server announced, the
// group the player is in and the roster; group actions go to the Minecraft server as custom
// payloads.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.net.AddGroupPacket;
import de.maxhenkel.voicechat.net.JoinedGroupPacket;
import de.maxhenkel.voicechat.net.PlayerStatesPacket;
import de.maxhenkel.voicechat.net.SecretPacket;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2817;
import net.minecraft.class_634;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class ClientVoicechat {
    private final Map<UUID, AddGroupPacket> groups = new ConcurrentHashMap<>();
    private volatile ClientVoicechatConnection connection;
    private volatile JoinedGroupPacket joined;
    private volatile PlayerStatesPacket states;

    /** Null until connected. */
    public ClientVoicechatConnection getConnection() {
        return connection;
    }

    /** A new secret: a new connection opens, and only then is the previous one closed. */
    public synchronized void connect(SecretPacket secret) {
        ClientVoicechatConnection previous = connection;
        try {
            connection = new ClientVoicechatConnection(secret);
        } catch (Exception e) {
            System.out.println("[voicechat] could not connect to " + secret.voiceHost + ":" + secret.port + ": " + e);
            return;
        }
        if (previous != null) previous.close();
    }

    public Map<UUID, AddGroupPacket> groups() {
        return groups;
    }

    public JoinedGroupPacket getJoined() {
        return joined;
    }

    public void setJoined(JoinedGroupPacket joined) {
        this.joined = joined;
    }

    public PlayerStatesPacket getStates() {
        return states;
    }

    public void setStates(PlayerStatesPacket states) {
        this.states = states;
    }

    public void createGroup(String name, String password) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeUtf(name, 512);
        writePassword(buf, password);
        buf.writeShort(0); // NORMAL
        send("create_group", buf);
    }

    public void joinGroup(UUID group, String password) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeUUID(group);
        writePassword(buf, password);
        send("set_group", buf);
    }

    public void leaveGroup() {
        send("leave_group", new FriendlyByteBuf(Unpooled.buffer()));
    }

    private static void writePassword(FriendlyByteBuf buf, String password) {
        buf.writeBoolean(password != null);
        if (password != null) buf.writeUtf(password, 512);
    }

    private static void send(String id, FriendlyByteBuf data) {
        class_634 listener = Minecraft.getInstance().getConnection();
        if (listener != null) listener.send(new class_2817(ResourceLocation.fromNamespaceAndPath("voicechat", id), data));
    }

    void close() {
        if (connection != null) connection.close();
    }
}
