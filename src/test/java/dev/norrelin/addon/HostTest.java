/*
 * Starts the game host in a child JVM on target/classes plus the classpath listed in
 * target/classpath.txt, types commands into its stdin and checks its merged output. runHost writes
 * the config, launches the process in the temporary directory as the player Alice, appends quit,
 * and allows 60 seconds for exit. One test runs both loaders and opens the settings screen. The
 * other serves a local server list and checks badges in the tab list, and that group creation goes
 * to Voicely rather than the game server.
 */
package dev.norrelin.addon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.voicely.VoicelyServers;

/** The mod as the game loads it: the stand-in host, its loaders and the Mixin runtime, in a process of its own. */
class HostTest {

    @TempDir
    Path dir;

    /** Starts the host in {@code dir} with these typed commands and returns what it printed. */
    private String runHost(String loader, String config, String commands) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/voicely.properties"), config);
        String classPath = Path.of("target/classes").toAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/classpath.txt")).trim();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process host = new ProcessBuilder(java, "-cp", classPath, "standin.client.Main",
                "--loader", loader, "--name", "Alice", "--uuid", UUID.randomUUID().toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after quit tells the host that no more commands follow.
        host.getOutputStream().write((commands + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        host.getOutputStream().close();
        // readAllBytes blocks until the process closes its output, so the text is complete before
        // waitFor; it serves as the failure message for every assertion.
        String output = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(host.waitFor(60, TimeUnit.SECONDS), output);
        return output;
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge"})
    void loaderStartsTheModAndTheSettingsKeyOpensItsScreen(String loader) throws Exception {
        // With voiceBackend=off in the config, the screen's button is expected to read Disabled.
        String output = runHost(loader, "voiceBackend=off\n", "key K\nwait 400\nscreen");
        assertTrue(output.contains("[voicechat] loaded plugin external_voice_addon"), output);
        assertTrue(output.contains("[screen] Voicely"), output);
        assertTrue(output.contains("button: Voicely: Disabled"), output);
    }

    @Test
    void wovenMixinsBadgeNamesAndRouteSvcGroupsToVoicely() throws Exception {
        int http;
        // Binding port 0 and closing the socket picks a free TCP port for the server list; the
        // same is done for UDP below.
        try (ServerSocket socket = new ServerSocket(0)) {
            http = socket.getLocalPort();
        }
        int voice;
        try (DatagramSocket socket = new DatagramSocket(0)) {
            voice = socket.getLocalPort();
        }
        Path data = dir.resolve("servers.txt");
        Files.writeString(data, "latest 0.2.0\nprimary eu localhost " + voice + " - Voicely Europe\n");
        VoicelyServers servers = new VoicelyServers(data, http, "/servers");
        servers.start();
        try {
            // The backslashes escape the colons for the properties format; load reads them back as
            // plain colons.
            String output = runHost("fabric",
                    "discoveryUrl=http\\://localhost\\:" + http + "/servers\nactivationDelayMillis=200\n",
                    "join mc.example\nplayer Bob " + UUID.randomUUID() + "\nwait 4000\n"
                            + "group create Team\nwait 1500\ngroups\ntab");
            assertTrue(output.contains("[tab] [V] Alice | display: [V] Alice"), output);
            // Only Alice, the local player, is badged; Bob keeps his plain name.
            assertTrue(output.contains("[tab] Bob | display: Bob"), output);
            assertTrue(output.contains("[groups] Team <- joined"), output);
            // Team was joined while no create_group packet went to the game server, so creation
            // travelled through Voicely.
            assertFalse(output.contains("[server] <- voicechat:create_group"), output);
        } finally {
            servers.stop();
        }
    }
}
