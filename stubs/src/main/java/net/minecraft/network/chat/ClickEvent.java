// Stand-in for Minecraft's click event: a link to open.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
