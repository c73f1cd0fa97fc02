// Stand-in for Simple Voice Chat's event fired before a client connection opens its socket.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;

public interface ClientVoicechatInitializationEvent {
    void setSocketImplementation(ClientVoicechatSocket socket);
}
