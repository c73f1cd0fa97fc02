// Stand-in for Minecraft's client packet listener, under its intermediary name
// (ClientPacketListener). No Minecraft server runs here, so a sent packet is only printed.
package net.minecraft;

public class class_634 {

    public void send(class_2596<?> packet) {
        if (packet instanceof class_2817 payload) {
            System.out.println("[server] <- " + payload.method_36169() + " (" + payload.method_36170().readableBytes() + " bytes)");
        }
    }
}
