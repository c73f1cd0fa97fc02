// Stand-in for Simple Voice Chat's secret packet: where and how to connect for voice.
package de.maxhenkel.voicechat.net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class SecretPacket {
    public UUID secret;
    public int port;
    public UUID playerId;
    public byte codec;
    public int mtu;
    public double distance;
    public int keepAlive;
    public boolean groupsEnabled;
    public String voiceHost;
    public boolean allowRecording;

    public void fromBytes(FriendlyByteBuf buf) {
        secret = buf.readUUID();
        port = buf.readInt();
        playerId = buf.readUUID();
        codec = buf.readByte();
        mtu = buf.readInt();
        distance = buf.readDouble();
        keepAlive = buf.readInt();
        groupsEnabled = buf.readBoolean();
        voiceHost = buf.readUtf();
        allowRecording = buf.readBoolean();
    }
}
