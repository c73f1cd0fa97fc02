// Stand-in for Minecraft's player entity: profile, position and display name.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Player {
    private final GameProfile profile;
    private volatile Vec3 position = new Vec3(0, 64, 0);

    public Player(GameProfile profile) {
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    /**
     * Plain profile name; Minecraft adds team formatting and a hover event.
     */
    public Component getDisplayName() {
        return Component.literal(profile.name());
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
