// Stand-in for Simple Voice Chat's packet announcing a group.
package de.maxhenkel.voicechat.net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class AddGroupPacket {
    public UUID id;
    public String name;
    public boolean hasPassword;
    public boolean persistent;
    public boolean hidden;
    public short type;

    public void fromBytes(FriendlyByteBuf buf) {
        id = buf.readUUID();
        name = buf.readUtf(512);
        hasPassword = buf.readBoolean();
        persistent = buf.readBoolean();
        hidden = buf.readBoolean();
        type = buf.readShort();
    }
}
