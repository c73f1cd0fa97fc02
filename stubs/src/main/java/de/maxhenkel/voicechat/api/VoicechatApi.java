// Stand-in for Simple Voice Chat's plugin API handle; the mod calls nothing on it.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
