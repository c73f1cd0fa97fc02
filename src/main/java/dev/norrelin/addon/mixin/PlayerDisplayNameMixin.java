package dev.norrelin.addon.mixin;

import dev.norrelin.addon.VoicelyBadges;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mirrors {@link PlayerTabOverlayMixin} for the generic {@link Player}: decorates
 * the display name with the Voicely badge. Fail-safe; any exception leaves the
 * original name untouched.
 */
@Mixin(Player.class)
public class PlayerDisplayNameMixin {

    /**
     * Injecting at RETURN sees the name vanilla already built; require = 0 turns a missing
     * getDisplayName target into a silent no-op.
     */
    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true, require = 0)
    private void voicely$badgeDisplayName(CallbackInfoReturnable<Component> cir) {
        try {
            Component name = cir.getReturnValue();
            if (name == null) return;
            // The double cast through Object is needed because the mixin class is not a Player at
            // compile time.
            Player self = (Player) (Object) this;
            Component decorated = VoicelyBadges.decorate(self.getUUID(), name);
            // The return value is replaced only when decorate hands back a different instance.
            if (decorated != name) cir.setReturnValue(decorated);
        } catch (Throwable ignored) {
            // never wreck display-name resolution
        }
    }
}
