// Stand-in for Simple Voice Chat's platform manager: holds its network channels.
package de.maxhenkel.voicechat.intercompatibility;

import de.maxhenkel.voicechat.net.NetManager;

public class CommonCompatibilityManager {
    public static final CommonCompatibilityManager INSTANCE = new CommonCompatibilityManager();

    private final NetManager netManager = new NetManager();

    public NetManager getNetManager() {
        return netManager;
    }
}
