package dev.norrelin.addon.compat;

import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft API helpers, kept in one place so the rest of the code does not depend on
 * version-specific calls.
 */
public final class McCompat {

    private McCompat() {
    }

    /** Identifier creation. */
    public static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /** Plain literal text. */
    public static MutableComponent text(String value) {
        return Component.literal(value);
    }

    /** The signed-in account's id. */
    public static UUID profileId(Minecraft minecraft) {
        // Uses the session user rather than a game profile, so it works before joining a world.
        return minecraft.getUser().getProfileId();
    }

    /**
     * Attaches a tooltip.
     */
    public static MutableComponent withHover(MutableComponent text, Component tooltip) {
        // The tooltip shows while the whole text is hovered.
        return text.withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(tooltip)));
    }

    /** Makes the whole text open a URL when clicked. */
    public static MutableComponent withLink(MutableComponent text, String url) {
        // A malformed url makes URI.create throw IllegalArgumentException, which is not caught
        // here.
        return text.withStyle(
                style -> style.withClickEvent(new ClickEvent.OpenUrl(URI.create(url))).withUnderlined(true)
        );
    }

    public static UUID profileId(GameProfile profile) {
        // A null profile gives a null id instead of throwing.
        return profile == null ? null : profile.id();
    }

    /** Renders text in the given font instead of the vanilla default. */
    public static MutableComponent withFont(MutableComponent text, String namespace, String path) {
        // The font is looked up as a resource under namespace:path.
        return text.withStyle(style -> style.withFont(new FontDescription.Resource(id(namespace, path))));
    }
}
