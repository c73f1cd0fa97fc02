// Stand-in for Simple Voice Chat's packet telling which group the player is in.
package de.maxhenkel.voicechat.net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class JoinedGroupPacket {
    /** Null when in no group. */
    public UUID group;
    public boolean wrongPassword;

    public void fromBytes(FriendlyByteBuf buf) {
        group = buf.readBoolean() ? buf.readUUID() : null;
        wrongPassword = buf.readBoolean();
    }
}
