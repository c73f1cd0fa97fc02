// Stand-in for Simple Voice Chat's packet removing a group.
package de.maxhenkel.voicechat.net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class RemoveGroupPacket {
    public UUID id;

    public void fromBytes(FriendlyByteBuf buf) {
        id = buf.readUUID();
    }
}
