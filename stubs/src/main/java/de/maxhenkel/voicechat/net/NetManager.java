// Stand-in for Simple Voice Chat's channels from the server, each applied to the client.
package de.maxhenkel.voicechat.net;

import de.maxhenkel.voicechat.voice.client.ClientManager;

public class NetManager {
    public final Channel<SecretPacket> secretChannel = new Channel<>(p -> ClientManager.client().connect(p));
    public final Channel<AddGroupPacket> addGroupChannel = new Channel<>(p -> ClientManager.client().groups().put(p.id, p));
    public final Channel<RemoveGroupPacket> removeGroupChannel = new Channel<>(p -> ClientManager.client().groups().remove(p.id));
    public final Channel<JoinedGroupPacket> joinedGroupChannel = new Channel<>(p -> ClientManager.client().setJoined(p));
    public final Channel<PlayerStatesPacket> playerStatesChannel = new Channel<>(p -> ClientManager.client().setStates(p));
}
