// Stand-in host program, game side (loaded by the host's class loader): boots the mod the way
// Fabric or Forge and Simple Voice Chat do, runs the client tick 20 times a second, and takes a
// typed command per line for what a player does with keyboard and mouse.
package standin.client;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.intercompatibility.CommonCompatibilityManager;
import de.maxhenkel.voicechat.net.AddGroupPacket;
import de.maxhenkel.voicechat.net.PlayerStatesPacket;
import de.maxhenkel.voicechat.net.SecretPacket;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_634;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Unlike the game, player input arrives as typed lines, each run as a task on the tick thread
 * while the reading thread waits for it to finish.
 */
public final class GameClient {

    private final Minecraft minecraft;
    private final boolean fabric;
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    /** The players in the world, by name: their tab-list entry and their entity. */
    private final Map<String, Player> players = new LinkedHashMap<>();

    private GameClient(Minecraft minecraft, boolean fabric) {
        this.minecraft = minecraft;
        this.fabric = fabric;
    }

    public static void run(String loader, String name, UUID id) throws Exception {
        GameClient client = new GameClient(new Minecraft(new User(name, id)), loader.equals("fabric"));
        client.boot();
        Thread tick = new Thread(client::tickLoop, "client-tick");
        tick.setDaemon(true);
        tick.start();
        System.out.println("[host] " + loader + " client started for " + name + " (" + id + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            if (line.startsWith("wait ")) {
                Thread.sleep(Long.parseLong(line.substring(5).trim()));
                continue;
            }
            String command = line;
            CompletableFuture<Void> done = new CompletableFuture<>();
            client.minecraft.execute(() -> {
                try {
                    client.command(command);
                } catch (Exception e) {
                    System.out.println("[host] " + command + ": " + e);
                }
                done.complete(null);
            });
            done.get();
        }
        CompletableFuture<Void> closed = new CompletableFuture<>();
        client.minecraft.execute(() -> {
            ClientManager.disconnect();
            closed.complete(null);
        });
        closed.get();
        System.out.println("[host] quit");
        System.exit(0);
    }

    /** Finds and runs the mod's entrypoints, then loads its voice chat plugins. */
    private void boot() throws Exception {
        ClassLoader loader = GameClient.class.getClassLoader();
        List<VoicechatPlugin> plugins = new ArrayList<>();
        if (fabric) {
            String json = Main.resource("fabric.mod.json");
            for (String type : entrypoints(json, "client")) {
                ((ClientModInitializer) loader.loadClass(type).getConstructor().newInstance()).onInitializeClient();
            }
            for (String type : entrypoints(json, "voicechat")) {
                plugins.add((VoicechatPlugin) loader.loadClass(type).getConstructor().newInstance());
            }
        } else {
            for (ClassNode node : modClasses()) {
                if (annotated(node, Mod.class)) {
                    loader.loadClass(node.name.replace('/', '.')).getConstructor().newInstance();
                }
                if (annotated(node, ForgeVoicechatPlugin.class)) {
                    plugins.add((VoicechatPlugin) loader.loadClass(node.name.replace('/', '.')).getConstructor().newInstance());
                }
            }
            RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent());
        }
        PluginManager.INSTANCE.load(plugins);
    }

    private static List<String> entrypoints(String json, String kind) {
        List<String> types = new ArrayList<>();
        // Scans the JSON with a pattern rather than a parser: each quoted string in the named
        // array is taken as a class name, whereas Fabric also accepts object entries naming an
        // adapter.
        Matcher list = Pattern.compile("\"" + kind + "\"\\s*:\\s*\\[([^\\]]*)]").matcher(json);
        if (list.find()) {
            Matcher type = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (type.find()) types.add(type.group(1));
        }
        return types;
    }

    /** The classes beside the mod's mods.toml, read with ASM, without loading them. */
    private static List<ClassNode> modClasses() throws Exception {
        URI uri = GameClient.class.getClassLoader().getResource("META-INF/mods.toml").toURI();
        Path root = uri.getScheme().equals("jar")
                ? FileSystems.newFileSystem(uri, Map.of()).getPath("/")
                : Path.of(uri).getParent().getParent();
        List<ClassNode> nodes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static boolean annotated(ClassNode node, Class<?> annotation) {
        String desc = "L" + annotation.getName().replace('.', '/') + ";";
        List<AnnotationNode> all = new ArrayList<>();
        if (node.visibleAnnotations != null) all.addAll(node.visibleAnnotations);
        if (node.invisibleAnnotations != null) all.addAll(node.invisibleAnnotations);
        return all.stream().anyMatch(a -> a.desc.equals(desc));
    }

    private void tickLoop() {
        while (true) {
            try {
                minecraft.runTasks();
                if (fabric) ClientTickEvents.END_CLIENT_TICK.forEach(handler -> handler.onEndTick(minecraft));
                else TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
            } catch (Throwable t) {
                System.out.println("[host] tick failed: " + t);
            }
            try {
                // A fixed 50 ms sleep comes after the tick's work, so ticks run somewhat under 20
                // a second; Minecraft's timer instead catches up on late ticks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs one typed command on the client thread. */
    private void command(String line) throws Exception {
        String[] words = line.split("\\s+");
        String rest = words.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : null);
            case "leave" -> {
                minecraft.player = null;
                minecraft.level = null;
                minecraft.connection = null;
                minecraft.setCurrentServer(null);
                players.clear();
                ClientManager.disconnect();
                System.out.println("[host] left the world");
            }
            case "key" -> {
                int code = Character.toUpperCase(words[1].charAt(0));
                for (KeyMapping key : minecraft.keyMappings) if (key.isKey(code)) key.click();
            }
            case "screen" -> printScreen();
            case "click" -> ((Button) widget(rest, Button.class)).onPress();
            case "slide" -> ((AbstractSliderButton) widget(rest.substring(0, rest.lastIndexOf(' ')), AbstractSliderButton.class))
                    .setValue(Double.parseDouble(words[words.length - 1]));
            case "type" -> ((EditBox) minecraft.screen.getFocused()).insertText(rest);
            case "esc" -> minecraft.screen.onClose();
            case "group" -> group(words);
            case "groups" -> printGroups();
            case "player" -> addPlayer(words[1], UUID.fromString(words[2]));
            case "tab" -> {
                for (Map.Entry<String, Player> entry : players.entrySet()) {
                    PlayerInfo info = new PlayerInfo(new GameProfile(entry.getValue().getUUID(), entry.getKey()));
                    System.out.println("[tab] " + tabList.getNameForDisplay(info).getString()
                            + " | display: " + entry.getValue().getDisplayName().getString());
                }
            }
            case "move" -> minecraft.player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "talk" -> client().getConnection().sendVoice(rest.getBytes(StandardCharsets.UTF_8));
            default -> System.out.println("[host] unknown command: " + words[0]);
        }
    }

    /** Enters a world; with a voice address, that server runs voice chat itself and sends its secret. */
    private void join(String address, String voice) {
        minecraft.setCurrentServer(new ServerData(address, address));
        minecraft.connection = new class_634();
        minecraft.level = new Level(new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld")));
        Player self = addPlayer(minecraft.getUser().getName(), minecraft.getUser().getProfileId());
        minecraft.player = self;
        System.out.println("[host] joined " + address);
        if (voice != null) {
            // The secret packet is built here with fixed values and handed straight to the client
            // handler, where Simple Voice Chat's server would send it over the game connection.
            SecretPacket secret = new SecretPacket();
            secret.secret = UUID.randomUUID();
            secret.voiceHost = voice.substring(0, voice.lastIndexOf(':'));
            secret.port = Integer.parseInt(voice.substring(voice.lastIndexOf(':') + 1));
            secret.playerId = self.getUUID();
            secret.mtu = 1024;
            secret.distance = 48;
            secret.keepAlive = 1000;
            secret.groupsEnabled = true;
            CommonCompatibilityManager.INSTANCE.getNetManager().secretChannel.onClientPacket(secret);
        }
    }

    private Player addPlayer(String name, UUID id) {
        Player player = new Player(new GameProfile(id, name));
        players.put(name, player);
        return player;
    }

    private AbstractWidget widget(String label, Class<?> type) {
        for (AbstractWidget widget : minecraft.screen.children()) {
            if (type.isInstance(widget) && widget.getMessage().getString().contains(label)) return widget;
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " labelled " + label);
    }

    private void printScreen() {
        if (minecraft.screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        minecraft.screen.render(graphics, 0, 0, 0);
        System.out.println("[screen] " + minecraft.screen.getTitle().getString());
        for (String text : graphics.drawn()) System.out.println("[screen]   text: " + text);
        for (AbstractWidget widget : minecraft.screen.children()) {
            String kind = widget instanceof EditBox edit ? "field (" + edit.getValue() + ")"
                    : widget instanceof AbstractSliderButton ? "slider" : "button";
            System.out.println("[screen]   " + kind + ": " + widget.getMessage().getString());
        }
    }

    private ClientVoicechat client() {
        ClientVoicechat client = ClientManager.getClient();
        if (client == null) throw new IllegalStateException("voice chat is not connected");
        return client;
    }

    private void group(String[] words) {
        String password = words.length > 3 ? words[3] : null;
        switch (words[1]) {
            case "create" -> client().createGroup(words[2], password);
            case "join" -> client().groups().values().stream().filter(g -> g.name.equals(words[2])).findFirst()
                    .ifPresentOrElse(g -> client().joinGroup(g.id, password),
                            () -> System.out.println("[host] no group " + words[2]));
            case "leave" -> client().leaveGroup();
            default -> System.out.println("[host] group create|join|leave");
        }
    }

    private void printGroups() {
        ClientVoicechat client = client();
        UUID joined = client.getJoined() == null ? null : client.getJoined().group;
        for (AddGroupPacket group : client.groups().values()) {
            System.out.println("[groups] " + group.name + (group.hasPassword ? " (password)" : "")
                    + (group.id.equals(joined) ? " <- joined" : ""));
        }
        if (client.getJoined() != null && client.getJoined().wrongPassword) System.out.println("[groups] wrong password");
        if (client.getStates() != null) {
            for (PlayerStatesPacket.State state : client.getStates().states) {
                AddGroupPacket group = state.group() == null ? null : client.groups().get(state.group());
                System.out.println("[groups] player " + state.name() + (group != null ? " in " + group.name : ""));
            }
        }
    }
}
