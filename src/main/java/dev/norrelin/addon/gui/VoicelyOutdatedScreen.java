/*
 * Popup telling the player that voice chat could not connect and that a newer version exists. It
 * is opened through the static show, which VoicelyVersion looks up by class name. It draws the
 * versions, and Continue hands control back to whatever screen was open before.
 */
package dev.norrelin.addon.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shown when voice chat could not start and a newer version is known.
 */
public class VoicelyOutdatedScreen extends Screen {

    private static final int WIDTH = 200;

    private final Screen parent;
    private final String current;
    private final String latest;

    public VoicelyOutdatedScreen(Screen parent, String current, String latest) {
        super(Component.literal("Voicely"));
        this.parent = parent;
        this.current = current;
        this.latest = latest;
    }

    /**
     * Opens on the render thread over the screen that is open at that moment,
     * which is restored when this one closes.
     */
    public static void show(String current, String latest) {
        Minecraft minecraft = Minecraft.getInstance();
        // The work is queued onto the client thread, so show can be called from any thread. The
        // parent is taken when the task runs, not when show is called.
        minecraft.execute(() -> {
            Screen parent = minecraft.screen;
            minecraft.setScreen(new VoicelyOutdatedScreen(parent, current, latest));
        });
    }

    @Override
    protected void init() {
        int centre = this.width / 2;
        // Text lines are drawn at height/2 - 60, -36, -22, 0 and +18, so the button at +40 sits 22
        // pixels below the last line.
        int y = this.height / 2 + 40;
        addRenderableWidget(Button.builder(Component.literal("Continue"), btn -> onClose())
                .bounds(centre - WIDTH / 2, y, WIDTH, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int centre = this.width / 2;
        int y = this.height / 2 - 60;

        graphics.drawCenteredString(this.font,
                Component.literal("Voicely").withStyle(ChatFormatting.AQUA), centre, y, 0xFFFFFF);
        y += 24;

        graphics.drawCenteredString(this.font,
                Component.literal("Voice chat could not connect.").withStyle(ChatFormatting.RED), centre, y, 0xFFFFFF);
        y += 14;
        graphics.drawCenteredString(this.font,
                Component.literal("You are probably outdated.").withStyle(ChatFormatting.GRAY), centre, y, 0xFFFFFF);
        y += 22;
        graphics.drawCenteredString(this.font,
                Component.literal("You are running " + current + " and the newest is " + latest + ".")
                        .withStyle(ChatFormatting.GRAY), centre, y, 0xFFFFFF);
        y += 18;

        graphics.drawCenteredString(this.font,
                Component.literal("https://modrinth.com/mod/voicely").withStyle(ChatFormatting.DARK_GRAY),
                centre, y, 0x707070);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means the game keeps running while the popup is open.
        return false;
    }

    @Override
    public void onClose() {
        // A null parent here returns the player to the game.
        minecraft.setScreen(parent);
    }
}
