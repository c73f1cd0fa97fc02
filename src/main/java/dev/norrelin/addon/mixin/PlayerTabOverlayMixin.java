package dev.norrelin.addon.mixin;

import dev.norrelin.addon.VoicelyBadges;
import dev.norrelin.addon.compat.McCompat;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws the Voicely role badge next to players in the tab player-list.
 * Injects at {@code getNameForDisplay} RETURN and swaps in a decorated copy
 * via {@link McCompat}/{@link VoicelyBadges}.
 *
 * <ul>
 *   <li>{@code require = 0}: an absent/renamed target is a silent no-op rather
 *       than a crash.</li>
 *   <li>Fail-safe: the body is wrapped and keeps the original vanilla name
 *       untouched on any exception.</li>
 * </ul>
 */
@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"),
            cancellable = true, require = 0)
    private void voicely$badgeTabListName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        // Catching Throwable rather than Exception means errors also fall through and leave the
        // vanilla name.
        try {
            Component name = cir.getReturnValue();
            // With no name or PlayerInfo there is nothing to decorate, so vanilla's value stands.
            if (name == null || info == null) return;
            // The badge lookup keys on the profile's id, read through McCompat.
            Component decorated = VoicelyBadges.decorate(McCompat.profileId(info.getProfile()), name);
            // This is an identity check, so the return value is swapped only when decorate returns
            // a new Component.
            if (decorated != name) cir.setReturnValue(decorated);
        } catch (Throwable ignored) {
            // never wreck tab-list rendering
        }
    }
}
