/*
 * Runs at the start of class_634's send, offering each class_2817 packet to
 * VoicelyGroups.interceptLegacy; other packet types always pass through unchanged.
 */
package dev.norrelin.addon.mixin;

import dev.norrelin.addon.VoicelyGroups;

import net.minecraft.class_2596;
import net.minecraft.class_2817;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class ClientPacketListenerMixin {
    @Inject(method = "send", at = @At("HEAD"), cancellable = true)
    private void voicely$interceptGroupPackets(class_2596<?> packet, CallbackInfo ci) {
        if (packet instanceof class_2817 custom) {
            // method_36169 is passed as a string along with method_36170; a true result cancels
            // the send, so the packet is not sent.
            if (VoicelyGroups.interceptLegacy(custom.method_36169().toString(), custom.method_36170())) {
                ci.cancel();
            }
        }
    }
}
