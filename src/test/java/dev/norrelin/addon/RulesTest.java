/*
 * Runs in-process checks on single pieces of the mod: config load, save and bad values, the off
 * switch, badge decoration, chat announcements, the server picker when its list is unreachable,
 * version comparison and the JSON helpers used by discovery. Each call to load replaces the shared
 * NorreLinConfig.active(). Badge state is static too, so the test that sets badges clears them at
 * the end.
 */
package dev.norrelin.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norrelin.addon.gui.VoicelyServerScreen;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path dir;

    @Test
    void missingConfigIsWrittenWithDefaultsAndSavedValuesReadBack() throws Exception {
        // The temporary directory starts empty, so load writes a defaults file and returns the
        // defaults.
        NorreLinConfig config = NorreLinConfig.load(dir);
        assertTrue(Files.exists(dir.resolve("voicely.properties")));
        assertEquals("local", config.voiceBackend);
        assertEquals(24454, config.voicePort);
        assertEquals("http://localhost:8765/servers", config.discoveryUrl);
        assertSame(config, NorreLinConfig.active());

        // The int 68 widens to a double and reads back as 68.0.
        config.voiceDistance = 68;
        config.selectedServer = "friends";
        config.hideOwnBadge = true;
        config.save();
        // This second load replaces the active config with a new instance read from the saved
        // file.
        NorreLinConfig again = NorreLinConfig.load(dir);
        assertEquals(68.0, again.voiceDistance);
        assertEquals("friends", again.selectedServer);
        assertTrue(again.hideOwnBadge);
    }

    @Test
    void badValueKeepsItsDefault() throws Exception {
        // A non-numeric port and a non-boolean flag keep their defaults, while the valid delay
        // still applies.
        Files.writeString(dir.resolve("voicely.properties"), "voicePort=many\nshowBadges=perhaps\nactivationDelayMillis=900\n");
        NorreLinConfig config = NorreLinConfig.load(dir);
        assertEquals(24454, config.voicePort);
        assertTrue(config.showBadges);
        assertEquals(900, config.activationDelayMillis);
    }

    @Test
    void onlyOffDisables() {
        NorreLinConfig config = NorreLinConfig.load(dir);
        assertTrue(config.isEnabled());
        // Upper-case OFF disables too, through the case-insensitive comparison.
        config.voiceBackend = "OFF";
        assertFalse(config.isEnabled());
    }

    @Test
    void badgeDecoratesOnlyBadgedPlayersWhileShown() {
        // Loading makes active() non-null with showBadges true; without an active config decorate
        // returns the name unchanged.
        NorreLinConfig config = NorreLinConfig.load(dir);
        UUID badged = UUID.randomUUID();
        VoicelyBadges.update(List.of(badged));
        Component name = Component.literal("Alice");

        Component decorated = VoicelyBadges.decorate(badged, name);
        assertNotSame(name, decorated);
        assertEquals(VoicelyBadges.badge().getString() + "Alice", decorated.getString());
        // An unbadged id and a null id both get the same instance back, not a copy.
        assertSame(name, VoicelyBadges.decorate(UUID.randomUUID(), name));
        assertSame(name, VoicelyBadges.decorate(null, name));

        // decorate reads the active config on each call, so changing this instance takes effect at
        // once.
        config.showBadges = false;
        assertSame(name, VoicelyBadges.decorate(badged, name));
        // Clears the static badge set so later tests start with none.
        VoicelyBadges.clear();
    }

    @Test
    void announcementsReachTheChatOnTheClientThread() throws Exception {
        Minecraft minecraft = new Minecraft(new User("Alice", UUID.randomUUID()));
        // post only queues the message, so the chat stays empty until runTasks runs the queue.
        Voicely.announceKicked(30);
        assertTrue(minecraft.gui.getChat().messages().isEmpty());
        minecraft.runTasks();
        assertTrue(minecraft.gui.getChat().messages().get(0).getString().contains("30 seconds"));

        // announceOutdatedBlocking runs on its own thread because it waits for a world; after 700
        // ms it must still be waiting.
        Thread outdated = new Thread(() -> Voicely.announceOutdatedBlocking("0.2.0", "0.3.0"));
        outdated.start();
        outdated.join(700);
        assertTrue(outdated.isAlive(), "waits for a world");
        // Setting level and player lets its 500 ms poll end and queue the message.
        minecraft.level = new Level(null);
        minecraft.player = new Player(null);
        outdated.join(5000);
        minecraft.runTasks();
        Component message = minecraft.gui.getChat().messages().get(1);
        assertTrue(message.getString().contains("running 0.2.0 and the newest is 0.3.0"));
        // The posted line's first sibling is the message, and the message's first sibling is the
        // Download link.
        Component link = message.getSiblings().get(0).getSiblings().get(0);
        assertEquals("https://modrinth.com/mod/voicely",
                ((ClickEvent.OpenUrl) link.getStyle().clickEvent()).uri().toString());
    }

    @Test
    void emptyServerPickerRefreshesOnceThenSaysTheListIsUnreachable() throws Exception {
        NorreLinConfig config = NorreLinConfig.load(dir);
        // Binding a port and closing it leaves a discovery URL where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            config.discoveryUrl = "http://localhost:" + closed.getLocalPort() + "/servers";
        }
        Minecraft minecraft = new Minecraft(new User("Alice", UUID.randomUUID()));
        VoicelyServerScreen picker = new VoicelyServerScreen(null);
        minecraft.setScreen(picker);
        GuiGraphics graphics = new GuiGraphics();
        // Up to 100 rounds of 50 ms, about 5 s, each running queued tasks and rendering into a
        // fresh GuiGraphics.
        for (int i = 0; i < 100 && !graphics.drawn().contains("Could not reach the server list."); i++) {
            Thread.sleep(50);
            minecraft.runTasks();
            graphics = new GuiGraphics();
            picker.render(graphics, 0, 0, 0);
        }
        assertTrue(graphics.drawn().contains("Could not reach the server list."), graphics.drawn().toString());
        // After a further 200 ms no voicely-server-list thread exists, so the picker did not start
        // another refresh.
        Thread.sleep(200);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("voicely-server-list")),
                "no further refresh");
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        assertTrue(VoicelyVersion.isOlder("1.9.0", "2.0.0"));
        // Parts compare as numbers: 2 < 10 makes 0.2.0 older than 0.10.0, where a text comparison
        // would not.
        assertTrue(VoicelyVersion.isOlder("0.2.0", "0.10.0"));
        // Here 1.2 does not count as older than 1.2.0, an empty latest does not mark 0.2.0 older,
        // and a -beta suffix still lets 1.10.0 compare below 1.11.
        assertFalse(VoicelyVersion.isOlder("1.2", "1.2.0"));
        assertFalse(VoicelyVersion.isOlder("0.3.0", "0.2.9"));
        assertFalse(VoicelyVersion.isOlder("0.2.0", ""));
        assertTrue(VoicelyVersion.isOlder("1.10.0-beta", "1.11"));
    }

    @Test
    void jsonHelpersReadTheDiscoveryReply() {
        // The reply mixes whitespace, nested objects and an empty trailing object.
        String json = "{\"latest\": \" 0.3.0 \",\"primary\":{\"id\":\"eu\",\"port\": 24454,\"x\":{\"y\":1}},"
                + "\"community\":[{\"id\":\"a\",\"meta\":{\"k\":2}},{\"id\":\"b\",\"protected\":true}],\"after\":{}}";
        // The padded " 0.3.0 " comes back trimmed.
        assertEquals("0.3.0", VoicelyDiscovery.stringField(json, "latest"));
        // object returns the whole value as text, nested braces included.
        assertEquals("{\"id\":\"eu\",\"port\": 24454,\"x\":{\"y\":1}}", VoicelyDiscovery.object(json, "primary"));
        assertEquals(24454, VoicelyDiscovery.intField(json, "port"));
        // A non-numeric value gives -1.
        assertEquals(-1, VoicelyDiscovery.intField(json, "id"));
        assertEquals(null, VoicelyDiscovery.stringField(json, "missing"));
        // A JSON null gives null, as a missing key does.
        assertEquals(null, VoicelyDiscovery.stringField("{\"host\": null,\"port\":1,\"name\":\"x\"}", "host"));
        // objects returns each array element as text, keeping the nested meta object inside the
        // first.
        assertEquals(List.of("{\"id\":\"a\",\"meta\":{\"k\":2}}", "{\"id\":\"b\",\"protected\":true}"),
                VoicelyDiscovery.objects(json, "community"));
        // A key with no array gives an empty list, not null.
        assertTrue(VoicelyDiscovery.objects(json, "official").isEmpty());
    }
}
