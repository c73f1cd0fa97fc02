// Stand-in for Simple Voice Chat's roster of the players on voice chat.
package de.maxhenkel.voicechat.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class PlayerStatesPacket {

    /** One player; group is null when in none. */
    public record State(boolean disabled, boolean disconnected, UUID player, String name, UUID group) {
    }

    public final List<State> states = new ArrayList<>();

    public void fromBytes(FriendlyByteBuf buf) {
        int count = buf.readInt();
        for (int i = 0; i < count; i++) {
            boolean disabled = buf.readBoolean();
            boolean disconnected = buf.readBoolean();
            UUID player = buf.readUUID();
            String name = buf.readUtf();
            states.add(new State(disabled, disconnected, player, name, buf.readBoolean() ? buf.readUUID() : null));
        }
    }
}
