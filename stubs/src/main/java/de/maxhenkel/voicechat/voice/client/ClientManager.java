// Stand-in for Simple Voice Chat's client manager: the voice chat client of the current world.
package de.maxhenkel.voicechat.voice.client;

public final class ClientManager {
    private static volatile ClientVoicechat client;

    private ClientManager() {
    }

    /** The client, or null before the server sent anything for voice chat. */
    public static ClientVoicechat getClient() {
        return client;
    }

    public static synchronized ClientVoicechat client() {
        if (client == null) client = new ClientVoicechat();
        return client;
    }

    /** The world was left: the connection closes. */
    public static synchronized void disconnect() {
        if (client != null) client.close();
        client = null;
    }
}
