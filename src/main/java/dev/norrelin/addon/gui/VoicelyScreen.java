/*
 * Builds the main settings screen from the config returned by NorreLinConfig.active(), read once
 * in the constructor. The voice distance and activation delay are copied into fields, and the
 * sliders change only those copies. saveConfig writes them back and saves when Reconnect, Done or
 * close is used. The enable toggle instead writes the backend choice straight into the config
 * object, and that change reaches storage on the next save. render recomputes the connection
 * status line on every frame, and the server and cosmetic buttons open child screens that return
 * here.
 */
package dev.norrelin.addon.gui;

import dev.norrelin.addon.BackendActivator;
import dev.norrelin.addon.NorreLinConfig;
import dev.norrelin.addon.SvcBridge;
import dev.norrelin.addon.VoicelyDiscovery;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The Voicely settings screen.
 */
public class VoicelyScreen extends Screen {

    private static final int WIDTH = 250;
    private static final int ROW = 24;

    private final Screen parent;
    private final NorreLinConfig config;

    private Button enabledButton;
    /**
     * Working copy of the voice distance in blocks; it holds the config value until the slider is
     * first moved, even if that value lies outside the slider's range.
     */
    private double distance;
    /**
     * Working copy of the activation fallback in milliseconds, written back to the config only by
     * saveConfig.
     */
    private int activationMillis;

    /**
     * NorreLinConfig.active() may return null. Then distance and activationMillis stay 0,
     * init() adds no widgets, and render shows only the "unavailable" message.
     */
    public VoicelyScreen(Screen parent) {
        super(Component.literal("Voicely"));
        this.parent = parent;
        this.config = NorreLinConfig.active();
        if (config != null) {
            this.distance = config.voiceDistance;
            this.activationMillis = config.activationDelayMillis;
        }
    }

    /**
     * A null result from VoicelyDiscovery.selected is shown as the default server, so the label
     * never has an empty name.
     */
    private Component serverLabel() {
        VoicelyDiscovery.Server picked = VoicelyDiscovery.selected(config);
        String name = picked != null ? picked.name : "Official (default)";
        return Component.literal("Voice server: " + name);
    }

    @Override
    protected void init() {
        // Returning here leaves the screen with no widgets, so the only way out is the close key,
        // whose onClose skips saving because the config is null.
        if (config == null) {
            return;
        }

        int left = this.width / 2 - WIDTH / 2;
        int y = this.height / 2 - 76;

        enabledButton = Button.builder(enabledLabel(), b -> {
                    // Flips the backend between "off" and "local" on the live config; the label is
                    // then rebuilt from isEnabled, so it shows whatever isEnabled reports for the
                    // new value.
                    config.voiceBackend = config.isEnabled() ? "off" : "local";
                    b.setMessage(enabledLabel());
                })
                .bounds(left, y, WIDTH, 20)
                .build();
        enabledButton.setTooltip(Tooltip.create(Component.literal(
                "When enabled, Voicely connects you to its own voice server on Minecraft "
                        + "servers that don't run Simple Voice Chat.\n\n"
                        + "Servers that do run it are left alone either way.")));
        addRenderableWidget(enabledButton);

        y += ROW;

        Button serverButton = Button.builder(serverLabel(),
                        b -> this.minecraft.setScreen(new VoicelyServerScreen(this)))
                .bounds(left, y, WIDTH, 20)
                .build();
        serverButton.setTooltip(Tooltip.create(Component.literal(
                "Choose which voice server to use.\n\n"
                        + "Only servers that responded recently are listed, so anything you "
                        + "cannot see here is currently down.")));
        addRenderableWidget(serverButton);

        y += ROW;

        Button cosmetic = Button.builder(Component.literal("Cosmetic"),
                        b -> this.minecraft.setScreen(new VoicelyCosmeticScreen(this)))
                .bounds(left, y, WIDTH, 20)
                .build();
        cosmetic.setTooltip(Tooltip.create(Component.literal(
                "Badges shown next to players using Voicely, and whether anyone can see yours.")));
        addRenderableWidget(cosmetic);

        y += ROW + 6;

        AbstractSliderButton distanceSlider = new AbstractSliderButton(
                left, y, WIDTH, 20, distanceLabel(),
                Mth.clamp((distance - 8) / 120d, 0, 1)) {
            @Override
            protected void updateMessage() {
                setMessage(distanceLabel());
            }

            @Override
            protected void applyValue() {
                // Inverse of the mapping above, rounded to whole blocks: a slider value of 0.25
                // gives 8 + 30 = 38 blocks.
                distance = Math.round(8 + value * 120);
            }
        };
        distanceSlider.setTooltip(Tooltip.create(Component.literal(
                "How far your voice carries, in blocks.\n\n"
                        + "Voices fade with distance up to this range. Everyone should use the "
                        + "same value, so only change it if the server operator asks you to.")));
        addRenderableWidget(distanceSlider);

        y += ROW;

        AbstractSliderButton activationSlider = new AbstractSliderButton(
                left, y, WIDTH, 20, activationLabel(),
                Mth.clamp((activationMillis - 200) / 4800d, 0, 1)) {
            @Override
            protected void updateMessage() {
                setMessage(activationLabel());
            }

            @Override
            protected void applyValue() {
                // The first rounding gives whole milliseconds and the second snaps them: 0.4947
                // gives 200 + 2374.6, rounded to 2575, then 25.75 rounds to 26 and becomes 2600
                // ms.
                activationMillis = (int) Math.round(200 + value * 4800);
                // Snap to 100ms so the slider does not read as 2647 ms.
                activationMillis = Math.round(activationMillis / 100f) * 100;
            }
        };
        activationSlider.setTooltip(Tooltip.create(Component.literal(
                "How long to wait before deciding a server has no voice chat of its own.\n\n"
                        + "Only used as a fallback. Voicely normally detects this instantly and "
                        + "connects straight away. Raise it if you join a server with its own "
                        + "voice chat and Voicely connects first.")));
        addRenderableWidget(activationSlider);

        y += ROW + 12;

        Button reconnect = Button.builder(Component.literal("Reconnect now"), b -> {
                    // Saving first means the reconnect finds the slider values already stored
                    // rather than the ones loaded when the screen opened.
                    saveConfig();
                    BackendActivator.requestReconnect();
                })
                .bounds(left, y, (WIDTH - 4) / 2, 20)
                .build();
        reconnect.setTooltip(Tooltip.create(Component.literal(
                "Drops the voice connection and builds it again, so a changed server or "
                        + "distance takes effect without rejoining the world.")));
        addRenderableWidget(reconnect);

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
                    // Done saves and returns to the parent, the same as onClose.
                    saveConfig();
                    this.minecraft.setScreen(parent);
                })
                .bounds(left + WIDTH / 2 + 2, y, (WIDTH - 4) / 2, 20)
                .build());
    }

    private Component enabledLabel() {
        boolean on = config.isEnabled();
        return Component.literal("Voicely: ")
                .append(Component.literal(on ? "Enabled" : "Disabled")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private Component distanceLabel() {
        return Component.literal("Voice distance: " + (int) distance + " blocks");
    }

    private Component activationLabel() {
        return Component.literal("Activation fallback: " + activationMillis + " ms");
    }

    /**
     * Copies both slider values into the config and saves it; with no config there is nothing to
     * write.
     */
    private void saveConfig() {
        if (config == null) {
            return;
        }
        config.voiceDistance = distance;
        config.activationDelayMillis = activationMillis;
        config.save();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(this.font, this.title, this.width / 2,
                this.height / 2 - 100, 0xFFFFFF);
        graphics.drawCenteredString(this.font,
                Component.literal("by Northwind Labs & Sable")
                        .withStyle(ChatFormatting.DARK_GRAY),
                this.width / 2, this.height / 2 - 90, 0x808080);

        // Without a config no status is computed and the bridge is never asked.
        if (config == null) {
            graphics.drawCenteredString(this.font,
                    Component.literal("Configuration unavailable").withStyle(ChatFormatting.RED),
                    this.width / 2, this.height / 2, 0xFF5555);
            return;
        }

        Component status;
        try {
            // Any Throwable from the bridge, including a missing voice chat mod, leads to the "not
            // detected" line. Because it is caught before the enabled check, that line wins even
            // when Voicely is disabled.
            Object client = SvcBridge.getClientVoicechat();
            boolean connected = SvcBridge.hasActiveConnection(client);
            if (!config.isEnabled()) {
                status = Component.literal("Disabled - Simple Voice Chat behaves normally")
                        .withStyle(ChatFormatting.GRAY);
            } else if (connected && BackendActivator.isUsingVoicely()) {
                status = Component.literal("Connected through Voicely")
                        .withStyle(ChatFormatting.GREEN);
            } else if (connected) {
                status = Component.literal("Connected to this server's own voice chat")
                        .withStyle(ChatFormatting.YELLOW);
            } else {
                status = Component.literal("Not connected").withStyle(ChatFormatting.GRAY);
            }
        } catch (Throwable t) {
            status = Component.literal("Simple Voice Chat not detected")
                    .withStyle(ChatFormatting.RED);
        }

        graphics.drawCenteredString(this.font, status,
                this.width / 2, this.height / 2 + 88, 0xFFFFFF);
        graphics.drawCenteredString(this.font,
                Component.literal("Secret and distance apply on reconnect")
                        .withStyle(ChatFormatting.DARK_GRAY),
                this.width / 2, this.height / 2 + 102, 0x707070);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Closing with the escape key saves just as Done does, so slider changes are kept either
        // way.
        saveConfig();
        this.minecraft.setScreen(parent);
    }
}
