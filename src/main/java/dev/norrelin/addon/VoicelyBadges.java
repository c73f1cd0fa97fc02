package dev.norrelin.addon;

import dev.norrelin.addon.compat.McCompat;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The players the voice server flags as using Voicely, and the badge shown by their names. */
public final class VoicelyBadges {

    private static volatile Set<UUID> badged = Set.of();

    private VoicelyBadges() {
    }

    public static void update(List<UUID> ids) {
        badged = Set.copyOf(ids);
    }

    public static void clear() {
        badged = Set.of();
    }

    public static MutableComponent badge() {
        return McCompat.withHover(McCompat.text("[V] ").withStyle(ChatFormatting.AQUA), McCompat.text("Voicely"));
    }

    /** The name with the badge in front, or the same name when it gets none. */
    public static Component decorate(UUID id, Component name) {
        NorreLinConfig config = NorreLinConfig.active();
        if (config == null || !config.showBadges || id == null || !badged.contains(id)) return name;
        return badge().append(name);
    }

    /** Tells the voice server whether to leave this player off the badges. */
    public static void sendPreference() {
        NorreLinConfig config = NorreLinConfig.active();
        if (config == null) return;
        FriendlyByteBuf buf = VoicelyGroups.control(VoicelySocket.CONTROL_BADGE_PREF);
        buf.writeBoolean(config.hideOwnBadge);
        VoicelySocket.sendControl(buf);
    }
}
