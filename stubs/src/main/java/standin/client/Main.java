// Stand-in host program: does what the game and its loader (Fabric or Forge) do for the mod. It
// starts the real Mixin runtime with the mixin config the mod's loader file names, then defines the
// game's, the loaders', Simple Voice Chat's and the mod's classes in a class loader of its own,
// passing each through the Mixin transformer, and runs the game client (GameClient) in it.
package standin.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {

    private Main() {
    }

    /** Usage: --loader fabric|forge --name NAME --uuid UUID */
    public static void main(String[] args) throws Exception {
        String loader = option(args, "--loader", "fabric");
        String name = option(args, "--name", "Player");
        String uuid = option(args, "--uuid", null);
        UUID id = uuid != null ? UUID.fromString(uuid)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration(mixinConfig(loader));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader game = new GameClassLoader(Main.class.getClassLoader());
        MixinServiceStandin.gameLoader = game;
        Thread.currentThread().setContextClassLoader(game);
        game.loadClass("standin.client.GameClient")
                .getMethod("run", String.class, String.class, UUID.class)
                .invoke(null, loader, name, id);
    }

    private static String option(String[] args, String flag, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(flag)) return args[i + 1];
        return fallback;
    }

    /** Fabric names the mixin config in fabric.mod.json, Forge in META-INF/mods.toml. */
    private static String mixinConfig(String loader) throws IOException {
        boolean fabric = loader.equals("fabric");
        String file = resource(fabric ? "fabric.mod.json" : "META-INF/mods.toml");
        Matcher m = Pattern.compile(fabric ? "\"mixins\"\\s*:\\s*\\[\\s*\"([^\"]+)\"" : "\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(file);
        if (!m.find()) throw new IllegalStateException("No mixin config in the mod's loader file");
        return m.group(1);
    }

    public static String resource(String name) throws IOException {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Defines the game-side classes itself, transformed; the JDK and libraries come from its parent. */
    private static final class GameClassLoader extends ClassLoader {
        private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.",
                "net.minecraftforge.", "de.maxhenkel.", "dev.norrelin.", "standin.client.GameClient"};

        GameClassLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            boolean own = false;
            for (String prefix : OWN) own |= name.startsWith(prefix);
            if (!own) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        bytes = in.readAllBytes();
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    bytes = MixinServiceStandin.transformer().transformClassBytes(name, name, bytes);
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(type);
                return type;
            }
        }
    }
}
