/*
 * Settings screen for badges with two toggles, each saved to the active config as soon as it is
 * clicked. Only the hide toggle also tells the server, through VoicelyBadges.sendPreference.
 * render draws a header and a preview of the badge next to the player's own name above the
 * buttons. Closing saves once more and goes back to the screen that opened this one.
 */
package dev.norrelin.addon.gui;

import dev.norrelin.addon.NorreLinConfig;
import dev.norrelin.addon.VoicelyBadges;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The cosmetic side of the badge. Only the hide option is sent to the server.
 */
public class VoicelyCosmeticScreen extends Screen {

    /**
     * Buttons are 20 high and rows step by 24, which leaves a 4-pixel gap. Done sits a further 10
     * pixels down.
     */
    private static final int WIDTH = 250;
    private static final int ROW = 24;

    private final Screen parent;
    private final NorreLinConfig config;
    private Button showButton;
    private Button hideButton;

    public VoicelyCosmeticScreen(Screen parent) {
        super(Component.literal("Cosmetic"));
        this.parent = parent;
        // active() can return null. In that case init adds no widgets at all, not even Done, and
        // onClose skips the save.
        this.config = NorreLinConfig.active();
    }

    @Override
    protected void init() {
        if (config == null) {
            return;
        }
        // This centres the 250-wide column: on a 400-wide screen, left is 200 - 125 = 75.
        int left = this.width / 2 - WIDTH / 2;
        int y = this.height / 2 - 40;

        showButton = Button.builder(showLabel(), btn -> {
            config.showBadges = !config.showBadges;
            config.save();
            btn.setMessage(showLabel());
        }).bounds(left, y, WIDTH, 20).build();
        showButton.setTooltip(Tooltip.create(Component.literal(
                "Show a badge next to players who are on the same voice server as you.\n\n"
                        + "Turning this off only affects what you see. It does not hide you from anyone else."
        )));
        addRenderableWidget(showButton);
        y += ROW;

        // Unlike the show toggle, which only changes what this client draws, this one also updates
        // the server. The new value is already saved when sendPreference runs.
        hideButton = Button.builder(hideLabel(), btn -> {
            config.hideOwnBadge = !config.hideOwnBadge;
            config.save();
            btn.setMessage(hideLabel());
            VoicelyBadges.sendPreference();
        }).bounds(left, y, WIDTH, 20).build();
        hideButton.setTooltip(Tooltip.create(Component.literal(
                "Ask the voice server to leave you off other people's badges.\n\n"
                        + "Nobody will be able to tell you are using Voicely. You can still hear and be heard exactly as before."
        )));
        addRenderableWidget(hideButton);
        y += ROW + 10;

        addRenderableWidget(Button.builder(Component.literal("Done"), btn -> onClose())
                .bounds(left + WIDTH / 2 - 50, y, 100, 20)
                .build());
    }

    private Component showLabel() {
        boolean on = config.showBadges;
        return Component.literal("Show other players' badges: ")
                .append(Component.literal(on ? "Yes" : "No")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private Component hideLabel() {
        boolean hidden = config.hideOwnBadge;
        return Component.literal("Hide my badge: ")
                .append(Component.literal(hidden ? "Yes" : "No")
                        .withStyle(hidden ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Text is drawn after super.render, so it lands on top of the background and the widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font,
                Component.literal("Voicely").withStyle(ChatFormatting.AQUA), this.width / 2, this.height / 2 - 90, 0xFFFFFF);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 76, 0xFFFFFF);

        // Show the badge as it is worn, so the player can see what they are choosing.
        graphics.drawCenteredString(this.font,
                VoicelyBadges.badge().append(
                        Component.literal(this.minecraft.getUser().getName()).withStyle(ChatFormatting.WHITE)),
                this.width / 2, this.height / 2 - 58, 0xFFFFFF);

        graphics.drawCenteredString(this.font,
                Component.literal("Badges only appear for players on your Minecraft server")
                        .withStyle(ChatFormatting.DARK_GRAY),
                this.width / 2, this.height / 2 + 30, 0x707070);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (config != null) {
            config.save();
        }
        // When parent is null, setScreen(null) drops back to the game.
        this.minecraft.setScreen(parent);
    }
}
