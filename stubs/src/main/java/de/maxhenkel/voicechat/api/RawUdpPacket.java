// Stand-in for Simple Voice Chat's received datagram.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

public interface RawUdpPacket {
    byte[] getData();

    long getTimestamp();

    SocketAddress getSocketAddress();
}
