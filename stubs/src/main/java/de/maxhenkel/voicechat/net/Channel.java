// Stand-in for Simple Voice Chat's network channel: hands a packet from the server to the client.
package de.maxhenkel.voicechat.net;

import java.util.function.Consumer;

public class Channel<T> {
    private final Consumer<T> clientHandler;

    Channel(Consumer<T> clientHandler) {
        this.clientHandler = clientHandler;
    }

    public void onClientPacket(T packet) {
        clientHandler.accept(packet);
    }
}
