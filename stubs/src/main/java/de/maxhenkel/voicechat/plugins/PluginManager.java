// Stand-in for Simple Voice Chat's plugin loading: initialises the plugins, keeps their event
// handlers and asks them for the socket of each new connection.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class PluginManager implements EventRegistration {
    public static final PluginManager INSTANCE = new PluginManager();

    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

    public void load(List<VoicechatPlugin> plugins) {
        // The API handed to plugins here is an empty object with no methods, unlike Simple Voice
        // Chat's, which gives plugins its services through this handle.
        VoicechatApi api = new VoicechatApi() {
        };
        for (VoicechatPlugin plugin : plugins) {
            plugin.initialize(api);
            plugin.registerEvents(this);
            System.out.println("[voicechat] loaded plugin " + plugin.getPluginId());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> handler) {
        handlers.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
    }

    /** The socket a plugin set for a new connection, else a plain UDP socket. */
    public ClientVoicechatSocket createSocket() {
        ClientVoicechatSocket[] chosen = new ClientVoicechatSocket[1];
        ClientVoicechatInitializationEvent event = socket -> chosen[0] = socket;
        handlers.getOrDefault(ClientVoicechatInitializationEvent.class, List.of()).forEach(h -> h.accept(event));
        return chosen[0] != null ? chosen[0] : new PlainSocket();
    }

    private static final class PlainSocket implements ClientVoicechatSocket {
        private DatagramSocket socket;

        @Override
        public void open() throws Exception {
            socket = new DatagramSocket();
        }

        @Override
        public RawUdpPacket read() throws Exception {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            long time = System.currentTimeMillis();
            SocketAddress from = packet.getSocketAddress();
            return new RawUdpPacket() {
                public byte[] getData() {
                    return data;
                }

                public long getTimestamp() {
                    return time;
                }

                public SocketAddress getSocketAddress() {
                    return from;
                }
            };
        }

        @Override
        public void send(byte[] data, SocketAddress address) throws Exception {
            socket.send(new DatagramPacket(data, data.length, address));
        }

        @Override
        public void close() {
            socket.close();
        }

        @Override
        public boolean isClosed() {
            return socket == null || socket.isClosed();
        }
    }
}
