// Stand-in for Simple Voice Chat's voice connection: opens the socket, reads it on its own thread
// and prints the voice it receives; voice sent is the raw bytes given.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.net.SecretPacket;
import de.maxhenkel.voicechat.plugins.PluginManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ClientVoicechatConnection {
    private final SecretPacket secret;
    private final ClientVoicechatSocket socket;
    private final InetSocketAddress address;
    private volatile boolean initialized;

    ClientVoicechatConnection(SecretPacket secret) throws Exception {
        this.secret = secret;
        this.address = new InetSocketAddress(secret.voiceHost, secret.port);
        this.socket = PluginManager.INSTANCE.createSocket();
        socket.open();
        Thread reader = new Thread(this::readLoop, "voicechat-reader");
        reader.setDaemon(true);
        reader.start();
        initialized = true;
    }

    private void readLoop() {
        while (!socket.isClosed()) {
            try {
                RawUdpPacket packet = socket.read();
                // Received bytes are printed as text, unlike Simple Voice Chat, which decrypts
                // them with the secret and decodes the voice.
                System.out.println("[voice] " + new String(packet.getData(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                if (!socket.isClosed()) System.out.println("[voicechat] read failed: " + e);
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public SecretPacket getSecret() {
        return secret;
    }

    public void sendVoice(byte[] data) throws Exception {
        // Bytes go out as given, without the encryption Simple Voice Chat applies.
        socket.send(data, address);
    }

    void close() {
        initialized = false;
        socket.close();
    }
}
