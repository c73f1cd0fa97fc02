// Stand-in for Minecraft's client singleton: the signed-in user, the world the player is in, the
// open screen, the chat and the tasks queued for the client thread, which the host runs each tick.
package net.minecraft.client;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_634;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    /** The key bindings the game knows (its options' list). */
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
    public volatile Player player;
    public volatile Level level;
    public volatile Screen screen;
    /** The connection to the Minecraft server, while in a world. */
    public volatile class_634 connection;

    private final User user;
    private volatile ServerData currentServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        currentServer = server;
    }

    public class_634 getConnection() {
        return connection;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the host calls this on the client thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, 400, 240);
    }
}
