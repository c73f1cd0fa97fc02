/*
 * Runs the mod in-process against local Voicely server-list and voice servers (VoicelyServers) and
 * the Simple Voice Chat client classes, driving it step by step as the game would. start picks
 * free ports and writes a server list with a primary, an official US server and a password-locked
 * community server. It then starts the servers, builds the client and config, and registers the
 * mod with SVC's plugin manager. Tests share static state: the config, the activator, the
 * discovery cache, the Voicely session and SVC's client. defaults resets config fields before each
 * test, connect and leave bracket each voice scenario, and one test is pinned to run first.
 */
package dev.norrelin.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.intercompatibility.CommonCompatibilityManager;
import de.maxhenkel.voicechat.net.AddGroupPacket;
import de.maxhenkel.voicechat.net.SecretPacket;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;

import io.netty.buffer.Unpooled;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.voicely.VoicelyServers;

/** The mod against the Voicely servers and Simple Voice Chat stand-ins, joined as the game joins them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceFlowTest {

    /**
     * One fixed id for the class, so the local player, the badge checks and the roster frames all
     * refer to the same player.
     */
    private static final UUID ALICE = UUID.randomUUID();

    /**
     * Static, so one temporary directory serves every test in the class.
     */
    @TempDir
    static Path dir;
    static VoicelyServers servers;
    static int primaryPort;
    static int usPort;
    static int lockedPort;
    /**
     * Loaded from the temporary directory; the discovery URL is then changed in memory only.
     */
    static NorreLinConfig config;
    static Minecraft minecraft;
    /**
     * Its thread is never started: tests call check directly so each pass happens at a known
     * point.
     */
    static BackendActivator activator;

    @BeforeAll
    static void start() throws Exception {
        int http;
        try (ServerSocket socket = new ServerSocket(0)) {
            http = socket.getLocalPort();
        }
        primaryPort = freeUdpPort();
        usPort = freeUdpPort();
        lockedPort = freeUdpPort();
        Path data = dir.resolve("servers.txt");
        // Each entry gives a kind, an id, host and port, a column holding letmein for the locked
        // server, and the display name the tests read back through currentName.
        Files.writeString(data, "latest 0.3.0\n"
                + "primary eu localhost " + primaryPort + " - Voicely Europe\n"
                + "official us localhost " + usPort + " - Voicely US\n"
                + "community friends localhost " + lockedPort + " letmein Friends Only\n");
        servers = new VoicelyServers(data, http, "/servers");
        servers.start();

        minecraft = new Minecraft(new User("Alice", ALICE));
        config = NorreLinConfig.load(dir);
        config.discoveryUrl = "http://localhost:" + http + "/servers";
        activator = new BackendActivator(config);
        // Hooks the mod into SVC's plugin manager once, before any test runs.
        new VoicelyMod().registerEvents(PluginManager.INSTANCE);
    }

    @AfterAll
    static void stop() {
        servers.stop();
    }

    @BeforeEach
    void defaults() {
        config.selectedServer = "";
        // A zero delay lets the first check after entering a world activate at once.
        config.activationDelayMillis = 0;
        config.hideOwnBadge = false;
        config.showBadges = true;
    }

    /**
     * Port 0 lets the system choose; the socket is closed again so a server can bind that port.
     */
    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(String what, BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s; runTasks in each round runs work queued for the
        // client thread, such as chat messages.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            minecraft.runTasks();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    private static void enterWorld() {
        // The current server gives activate the game address mc.example for the pending identity.
        minecraft.setCurrentServer(new ServerData("Example", "mc.example"));
        // The overworld key is what the position report later shows as minecraft:overworld.
        minecraft.level = new Level(new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld")));
        minecraft.player = new Player(new GameProfile(ALICE, "Alice"));
    }

    /** Enters a world and lets the activator connect SVC through Voicely. */
    private static void connect() throws Exception {
        // activate does nothing without a session, so one is established before the check.
        VoicelySession.establish(config);
        enterWorld();
        activator.check();
        // The roster comes back only to the socket just opened: a stale entry on the server can't satisfy this.
        await("Alice reaches the voice server", () -> ClientManager.getClient() != null && ClientManager.getClient().getStates() != null);
    }

    /** Leaves the world: the activator runs first, then SVC drops its connection. */
    private static void leave() throws Exception {
        // Clearing the world makes check say goodbye and clear the pending identity while Voicely
        // is in use.
        minecraft.level = null;
        minecraft.player = null;
        activator.check();
        ClientManager.disconnect();
    }

    @Test
    @Order(1) // before any refresh resolves a primary, which would then take precedence
    void sessionLogsInThroughDiscoveryAndAnUnreachableServerGivesNull() throws Exception {
        // An empty discovery URL and a UDP port that nothing listens on; establish must return
        // null yet still record that it tried.
        NorreLinConfig offline = new NorreLinConfig();
        offline.discoveryUrl = "";
        offline.voicePort = freeUdpPort();
        // Clears any earlier session so this attempt starts fresh.
        VoicelySession.reset();
        assertNull(VoicelySession.establish(offline));
        assertTrue(VoicelySession.attempted());

        VoicelyAuth.Result session = VoicelySession.establish(config);
        assertNotNull(session.secret());
        // The session holds a secret, but verified is false against these servers.
        assertFalse(session.verified());
        assertSame(session, VoicelySession.current());
        assertEquals("localhost", VoicelyDiscovery.host(config));
        // With no server selected, discovery resolves the primary's port.
        assertEquals(primaryPort, VoicelyDiscovery.port(config));
        assertEquals("0.3.0", VoicelyDiscovery.latest());
    }

    @Test
    void selectedAndUnlockedServersTakePrecedenceOverThePrimary() {
        // Fetches the list: the primary, the US server and the locked community server.
        VoicelyDiscovery.refresh(config);
        assertEquals(3, VoicelyDiscovery.servers().size());
        config.selectedServer = "us";
        assertEquals(usPort, VoicelyDiscovery.port(config));
        assertEquals("Voicely US", VoicelyDiscovery.currentName(config));

        config.selectedServer = "friends";
        assertTrue(VoicelyDiscovery.selected(config).locked);
        assertEquals(primaryPort, VoicelyDiscovery.port(config), "locked and not unlocked: the primary");
        // A wrong password returns false and leaves the primary in use.
        assertFalse(VoicelyDiscovery.unlock(config, "friends", "guess"));
        assertEquals(primaryPort, VoicelyDiscovery.port(config));
        assertTrue(VoicelyDiscovery.unlock(config, "friends", "letmein"));
        assertEquals("localhost", VoicelyDiscovery.host(config));
        assertEquals(lockedPort, VoicelyDiscovery.port(config));

        // An id missing from the list also falls back to the primary, name included.
        config.selectedServer = "gone";
        assertEquals(primaryPort, VoicelyDiscovery.port(config));
        assertEquals("Voicely Europe", VoicelyDiscovery.currentName(config));
    }

    @Test
    void activatorConnectsThroughVoicelyAndLeavingSaysGoodbye() throws Exception {
        connect();
        assertTrue(BackendActivator.isUsingVoicely());
        assertTrue(SvcBridge.hasActiveConnection(SvcBridge.getClientVoicechat()));
        // activate wrote config.voiceDistance into the secret, and SVC parsed it back from there.
        assertEquals(config.voiceDistance, ClientManager.getClient().getConnection().getSecret().distance);

        minecraft.player.setPos(1, 2, 3);
        // One tick sends the new position; the server's list command reports the dimension and
        // coordinates.
        VoicelyPositions.tick();
        await("position reported", () -> servers.command("list").contains("minecraft:overworld 1.0 2.0 3.0"));

        leave();
        assertFalse(BackendActivator.isUsingVoicely());
        // The server shows no players once the goodbye arrives.
        await("BYE reaches the server", () -> servers.command("list").equals("no players\n"));
        VoicelyGroups.requestLeave();
        assertFalse(VoicelyGroups.isActive(), "no identity left to send as");
    }

    @Test
    void reconnectLogsInToTheNewlySelectedServer() throws Exception {
        connect();
        // Changing the selection does nothing until a reconnect; the next check resets the
        // session, logs in to the US server and injects a secret with its port.
        config.selectedServer = "us";
        BackendActivator.requestReconnect();
        activator.check();
        await("Alice moves to the US server", () -> servers.command("list").contains("voice port " + usPort));
        assertEquals(usPort, ClientManager.getClient().getConnection().getSecret().port);
        leave();
    }

    @Test
    void groupsAndBadgesTravelThroughTheVoiceServer() throws Exception {
        connect();
        Component name = Component.literal("Alice");
        // The badge arrives from the voice server after connecting, so decorate returns a new
        // component.
        await("Alice is badged", () -> VoicelyBadges.decorate(ALICE, name) != name);

        // The request goes through the voice server, which lists group Team and sends the group
        // back into SVC.
        VoicelyGroups.requestCreate("Team", "", 0);
        ClientVoicechat svc = ClientManager.getClient();
        await("the group comes back", () -> svc.groups().values().stream().anyMatch(g -> g.name.equals("Team")));
        // Takes the id of the first group SVC lists.
        UUID team = svc.groups().values().iterator().next().id;
        await("joined it", () -> svc.getJoined() != null && team.equals(svc.getJoined().group));
        assertTrue(servers.command("list").contains("group Team"));

        config.hideOwnBadge = true;
        // Sending hideOwnBadge true makes the server drop Alice's flag, so decorate returns the
        // plain name again.
        VoicelyBadges.sendPreference();
        await("the badge is hidden", () -> VoicelyBadges.decorate(ALICE, name) == name);
        leave();
    }

    @Test
    void kickReachesTheChat() throws Exception {
        connect();
        int before = minecraft.gui.getChat().messages().size();
        // The list server's kick command is answered with "kicked Alice", and the 30-second kick
        // must then appear in chat.
        assertEquals("kicked Alice\n", servers.command("kick Alice 30"));
        // Only messages added after the kick are searched.
        await("the kick is announced", () -> minecraft.gui.getChat().messages().stream().skip(before)
                .anyMatch(m -> m.getString().contains("removed from voice chat for 30 seconds")));
        leave();
    }

    @Test
    void voicelyStaysOffBeforeTheDelayAndWhereTheServerRunsVoiceChat() throws Exception {
        VoicelySession.establish(config);
        // A 60 s delay keeps the first check from activating.
        config.activationDelayMillis = 60_000;
        enterWorld();
        activator.check();
        assertFalse(BackendActivator.isUsingVoicely());
        leave();

        config.activationDelayMillis = 0;
        enterWorld();
        // A secret packet sent straight into SVC's secret channel acts as a game server that runs
        // voice chat itself.
        SecretPacket own = new SecretPacket();
        own.secret = UUID.randomUUID();
        own.voiceHost = "localhost";
        own.port = freeUdpPort();
        CommonCompatibilityManager.INSTANCE.getNetManager().secretChannel.onClientPacket(own);
        // With SVC on its own live connection, check stays off Voicely and SVC keeps that server's
        // port.
        activator.check();
        assertFalse(BackendActivator.isUsingVoicely());
        assertEquals(own.port, ClientManager.getClient().getConnection().getSecret().port);
        leave();
    }

    @Test
    void voiceServerRepliesBecomeSvcPackets() {
        // Starts from a disconnected SVC and empty group state, so only the frames below shape the
        // result.
        ClientManager.disconnect();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        VoicelyGroups.reset();
        // groupList(a, b) names a "a" with a password and b "b" without, both with type 2.
        VoicelyGroups.onGroupList(groupList(a, b));
        ClientVoicechat svc = ClientManager.getClient();
        assertEquals("b", svc.groups().get(b).name);
        assertTrue(svc.groups().get(a).hasPassword);
        assertEquals(2, svc.groups().get(a).type);
        // A newer list replaces the old one: a drops out.
        VoicelyGroups.onGroupList(groupList(b));
        assertEquals(java.util.Set.of(b), svc.groups().keySet());

        // A joined frame of a boolean, the group id and a boolean; the test reads back group b and
        // wrongPassword true.
        FriendlyByteBuf joined = new FriendlyByteBuf(Unpooled.buffer());
        joined.writeBoolean(true);
        joined.writeUUID(b);
        joined.writeBoolean(true);
        VoicelyGroups.onGroupJoined(joined);
        assertEquals(b, svc.getJoined().group);
        assertTrue(svc.getJoined().wrongPassword);

        FriendlyByteBuf states = new FriendlyByteBuf(Unpooled.buffer());
        // Two roster entries: id, name, a group flag followed by the group id when true, then the
        // badge flag; Alice is in b and badged, Bob has neither.
        states.writeVarInt(2);
        states.writeUUID(ALICE);
        states.writeUtf("Alice", 64);
        states.writeBoolean(true);
        states.writeUUID(b);
        states.writeBoolean(true);
        UUID bob = UUID.randomUUID();
        states.writeUUID(bob);
        states.writeUtf("Bob", 64);
        states.writeBoolean(false);
        states.writeBoolean(false);
        VoicelyGroups.onPlayerStates(states);
        assertEquals(b, svc.getStates().states.get(0).group());
        assertEquals("Bob", svc.getStates().states.get(1).name());
        Component name = Component.literal("Bob");
        // Bob's false flag leaves his name plain, while Alice's true flag badges her.
        assertSame(name, VoicelyBadges.decorate(bob, name));
        assertTrue(VoicelyBadges.decorate(ALICE, name) != name);

        // The same roster without trailing badge flags still parses, gives Bob group b and leaves
        // Alice unbadged.
        FriendlyByteBuf unflagged = new FriendlyByteBuf(Unpooled.buffer());
        unflagged.writeVarInt(2);
        unflagged.writeUUID(ALICE);
        unflagged.writeUtf("Alice", 64);
        unflagged.writeBoolean(false);
        unflagged.writeUUID(bob);
        unflagged.writeUtf("Bob", 64);
        unflagged.writeBoolean(true);
        unflagged.writeUUID(b);
        VoicelyGroups.onPlayerStates(unflagged);
        assertEquals(b, svc.getStates().states.get(1).group(), "a roster without badge flags");
        assertSame(name, VoicelyBadges.decorate(ALICE, name));
        ClientManager.disconnect();
    }

    /**
     * Builds a group-list frame: the count, then for each group its id, a name ("b" for the last,
     * "a" otherwise), a password flag true only for the first of several, and the int 2.
     */
    private static FriendlyByteBuf groupList(UUID... ids) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(ids.length);
        for (UUID id : ids) {
            buf.writeUUID(id);
            buf.writeUtf(id.equals(ids[ids.length - 1]) ? "b" : "a", 64);
            buf.writeBoolean(ids.length > 1 && id == ids[0]);
            buf.writeInt(2);
        }
        return buf;
    }
}
