/*
 * Lists the voice servers known to VoicelyDiscovery and lets the player pick one, prompting for a
 * password when a server is locked. Every change of state goes through rebuild, which clears the
 * widgets and runs init again. init rereads the server list, clamps the scroll position and sets
 * the status text again, so callers that want a message to survive set it after rebuild.
 * awaitingPassword switches init between the list and the password prompt. Refresh and unlock run
 * on daemon threads and post their results back through minecraft.execute so widgets change only
 * on the client thread.
 */
package dev.norrelin.addon.gui;

import dev.norrelin.addon.AddonLog;
import dev.norrelin.addon.BackendActivator;
import dev.norrelin.addon.NorreLinConfig;
import dev.norrelin.addon.Voicely;
import dev.norrelin.addon.VoicelyDiscovery;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picks which Voicely voice server to use.
 *
 * Locked servers ask for their password inline in a single field.
 *
 * Selecting a server or unlocking one saves immediately and, if Voicely is currently the active
 * backend, reconnects at once.
 */
public class VoicelyServerScreen extends Screen {

    private static final int WIDTH = 260;
    private static final int ROW = 22;
    /**
     * Number of server rows shown at once; longer lists scroll one row at a time.
     */
    private static final int VISIBLE = 6;

    private final Screen parent;
    private final NorreLinConfig config;

    private List<VoicelyDiscovery.Server> servers = List.of();
    private int scroll;
    /**
     * One-line message drawn under the buttons; an empty string draws nothing.
     */
    private String status = "";
    /**
     * Limits the automatic refresh on an empty list to once per screen instance.
     */
    private boolean refreshStarted;

    // When choosing a locked server we swap the list out for a password prompt.
    private VoicelyDiscovery.Server awaitingPassword;
    private EditBox passwordBox;

    public VoicelyServerScreen(Screen parent) {
        super(Component.literal("Voice server"));
        this.parent = parent;
        this.config = NorreLinConfig.active();
    }

    @Override
    protected void init() {
        servers = VoicelyDiscovery.servers();
        // The list may have shrunk since the last scroll.
        scroll = Math.max(0, Math.min(scroll, servers.size() - VISIBLE));
        if (servers.isEmpty()) {
            status = VoicelyDiscovery.reachable()
                    ? "No voice servers are available right now."
                    : "Could not reach the server list.";
            // An empty list starts one refresh when the screen opens. Its completion calls rebuild,
            // which runs this method again and keeps the status above; only Refresh starts more.
            if (!refreshStarted) {
                refreshStarted = true;
                refreshInBackground();
            }
        } else {
            status = "";
        }

        // The password prompt replaces the list, but the discovery refresh and status logic above
        // still run first.
        if (awaitingPassword != null) {
            initPasswordPrompt();
            return;
        }

        int left = this.width / 2 - WIDTH / 2;
        int y = this.height / 2 - 70;

        int shown = Math.min(VISIBLE, servers.size());
        for (int i = 0; i < shown; i++) {
            // scroll + i always stays in bounds: with more than 6 servers scroll is at most size -
            // 6, and otherwise scroll is 0 and shown equals size.
            final VoicelyDiscovery.Server server = servers.get(scroll + i);
            addRenderableWidget(Button.builder(label(server), b -> choose(server))
                    .bounds(left, y, WIDTH, 20)
                    .build());
            y += ROW;
        }

        // Scroll buttons appear only when the list is longer than the visible rows.
        if (servers.size() > VISIBLE) {
            int rowY = this.height / 2 + 46;
            addRenderableWidget(Button.builder(Component.literal("Up"), b -> scrollBy(-1))
                    .bounds(left, rowY, 60, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Down"), b -> scrollBy(1))
                    .bounds(left + WIDTH - 60, rowY, 60, 20).build());
        }

        addRenderableWidget(Button.builder(Component.literal("Refresh"),
                        b -> refreshInBackground())
                .bounds(left, this.height / 2 + 72, 80, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(left + WIDTH - 80, this.height / 2 + 72, 80, 20).build());
    }

    private void initPasswordPrompt() {
        int left = this.width / 2 - WIDTH / 2;
        int y = this.height / 2 - 10;

        passwordBox = new EditBox(this.font, left, y, WIDTH, 20, Component.literal("Password"));
        passwordBox.setMaxLength(80);
        addRenderableWidget(passwordBox);
        // Focusing the field lets the player type the password without clicking it first.
        setInitialFocus(passwordBox);

        addRenderableWidget(Button.builder(Component.literal("Connect"), b -> submitPassword())
                .bounds(left, y + 30, WIDTH / 2 - 4, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> {
                    awaitingPassword = null;
                    status = "";
                    rebuild();
                })
                .bounds(left + WIDTH / 2 + 4, y + 30, WIDTH / 2 - 4, 20).build());
    }

    private Component label(VoicelyDiscovery.Server server) {
        StringBuilder text = new StringBuilder();
        // Marks the server VoicelyDiscovery reports as current with a leading "> ".
        if (config != null && server.id.equals(VoicelyDiscovery.currentId(config))) {
            text.append("> ");
        }
        text.append(server.name);
        if (server.locked) {
            text.append("  (password)");
        }
        return Component.literal(text.toString());
    }

    private void choose(VoicelyDiscovery.Server server) {
        // Locked servers are not selected here; they enter the prompt and are selected only after
        // a successful unlock.
        if (server.locked) {
            awaitingPassword = server;
            status = "";
            rebuild();
            return;
        }
        select(server.id);
    }

    private void submitPassword() {
        final VoicelyDiscovery.Server server = awaitingPassword;
        if (server == null || passwordBox == null) {
            return;
        }
        // The password and server are captured here so the background thread does not read the
        // widget or awaitingPassword, which may change meanwhile.
        final String password = passwordBox.getValue();
        status = "Checking...";

        Thread thread = new Thread(() -> {
            // unlock runs off the client thread, so the screen keeps drawing "Checking..." until
            // the result is posted back.
            boolean ok = VoicelyDiscovery.unlock(config, server.id, password);
            if (minecraft == null) {
                return;
            }
            minecraft.execute(() -> {
                if (ok) {
                    awaitingPassword = null;
                    select(server.id);
                } else {
                    // awaitingPassword stays set, so rebuild shows the prompt again with a new,
                    // empty field.
                    rebuild();
                    // Set after rebuild because init would otherwise replace the message.
                    status = "That password was not accepted.";
                }
            });
        }, "voicely-unlock");
        thread.setDaemon(true);
        thread.start();
    }

    private void select(String id) {
        if (config == null) {
            return;
        }
        // The choice is stored and saved at once rather than waiting for Done.
        config.selectedServer = id;
        config.save();
        AddonLog.LOGGER.info("Voice server set to {}", id);

        // Switch now if Voicely is already the active backend.
        if (BackendActivator.isUsingVoicely()) {
            Voicely.announceSwitching(
                    VoicelyDiscovery.currentName(config));
            BackendActivator.requestReconnect();
            status = "Reconnecting...";
        } else {
            status = "Applies when voice next connects.";
        }
        // init resets status, so the message is held across rebuild and restored afterward.
        String message = status;
        rebuild();
        status = message;
    }

    private void scrollBy(int delta) {
        // Example: with 8 servers the scroll stays between 0 and 2; with 6 or fewer it stays at 0.
        int max = Math.max(0, servers.size() - VISIBLE);
        scroll = Math.max(0, Math.min(max, scroll + delta));
        rebuild();
    }

    private void refreshInBackground() {
        status = "Looking for servers...";
        Thread thread = new Thread(() -> {
            // When the refresh finishes, rebuild runs on the client thread and the list is read
            // again through init.
            VoicelyDiscovery.refresh(config);
            if (minecraft != null) {
                minecraft.execute(this::rebuild);
            }
        }, "voicely-server-list");
        thread.setDaemon(true);
        thread.start();
    }

    private void rebuild() {
        clearWidgets();
        init();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(this.font,
                Component.literal("Voicely").withStyle(ChatFormatting.AQUA),
                this.width / 2, this.height / 2 - 100, 0xFFFFFF);

        if (awaitingPassword != null) {
            graphics.drawCenteredString(this.font,
                    Component.literal(awaitingPassword.name),
                    this.width / 2, this.height / 2 - 46, 0xFFFFFF);
            graphics.drawCenteredString(this.font,
                    Component.literal("This server needs a password.")
                            .withStyle(ChatFormatting.GRAY),
                    this.width / 2, this.height / 2 - 32, 0xFFFFFF);
        } else {
            graphics.drawCenteredString(this.font,
                    Component.literal("Voice server").withStyle(ChatFormatting.GRAY),
                    this.width / 2, this.height / 2 - 86, 0xFFFFFF);
        }

        if (!status.isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.literal(status).withStyle(ChatFormatting.DARK_GRAY),
                    this.width / 2, this.height / 2 + 100, 0x909090);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Saving again on close is harmless because select has already stored any new choice.
        if (config != null) {
            config.save();
        }
        this.minecraft.setScreen(parent);
    }
}
