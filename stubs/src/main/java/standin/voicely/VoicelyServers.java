// Stand-in for the Voicely servers: the discovery endpoint over HTTP and a voice server on each
// UDP port its data file lists, answering the mod's control frames from live state. Typed
// commands: "kick NAME SECONDS" and "list".
package standin.voicely;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class VoicelyServers {

    /** A listed server; password is null for an open one. */
    record Entry(String kind, String id, String name, String host, int port, String password) {
    }

    private final String latest;
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Integer, VoiceServer> voiceServers = new LinkedHashMap<>();
    private final HttpServer http;

    /**
     * The data file: "latest VERSION", then one server a line: "KIND ID HOST PORT PASSWORD NAME...",
     * KIND being primary, official or community, PASSWORD "-" for none. '#' starts a comment.
     */
    public VoicelyServers(Path dataFile, int httpPort, String path) throws IOException {
        String version = "";
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+", 6);
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            if (f[0].equals("latest")) version = f[1];
            else entries.add(new Entry(f[0], f[1], f[5], f[2], Integer.parseInt(f[3]), f[4].equals("-") ? null : f[4]));
        }
        latest = version;
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext(path, this::discovery);
        for (Entry entry : entries) {
            if (!voiceServers.containsKey(entry.port())) voiceServers.put(entry.port(), new VoiceServer(entry.host(), entry.port()));
        }
    }

    public void start() {
        http.start();
        voiceServers.values().forEach(VoiceServer::start);
    }

    public void stop() {
        http.stop(0);
        voiceServers.values().forEach(VoiceServer::stop);
    }

    /** Usage: [DATA_FILE] [HTTP_PORT]; serves http://localhost:PORT/servers. */
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/voicely-servers.txt");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        VoicelyServers servers = new VoicelyServers(data, port, "/servers");
        servers.start();
        System.out.println("Discovery on http://localhost:" + port + "/servers, voice on UDP " + servers.voiceServers.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) System.out.print(servers.command(line.trim()));
        }
    }

    /** Runs a typed command and returns what it prints. */
    public String command(String line) {
        String[] words = line.split("\\s+");
        if (words[0].equals("list")) {
            StringBuilder out = new StringBuilder();
            voiceServers.values().forEach(server -> server.list(out));
            return out.length() == 0 ? "no players\n" : out.toString();
        }
        if (words[0].equals("kick") && words.length == 3) {
            for (VoiceServer server : voiceServers.values()) {
                if (server.kick(words[1], Integer.parseInt(words[2]))) return "kicked " + words[1] + "\n";
            }
            return "no player " + words[1] + "\n";
        }
        return "commands: kick NAME SECONDS, list\n";
    }

    private void discovery(HttpExchange exchange) throws IOException {
        String sub = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String body;
        int status = 200;
        if (exchange.getRequestMethod().equals("GET") && (sub.isEmpty() || sub.equals("/"))) {
            body = listing();
        } else if (exchange.getRequestMethod().equals("POST") && sub.equals("/join")) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Entry entry = entries.stream().filter(e -> e.id().equals(form.get("id"))).findFirst().orElse(null);
            if (entry != null && entry.password() != null && entry.password().equals(form.get("password"))) {
                body = "{\"host\":\"" + entry.host() + "\",\"port\":" + entry.port() + "}";
            } else {
                status = 403;
                body = "{\"error\":\"wrong password\"}";
            }
        } else {
            status = 404;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String listing() {
        Entry primary = entries.stream().filter(e -> e.kind().equals("primary")).findFirst().orElse(null);
        return "{\"latest\":\"" + latest + "\""
                + (primary != null ? ",\"primary\":" + json(primary) : "")
                + ",\"official\":[" + entries.stream().filter(e -> !e.kind().equals("community"))
                .map(VoicelyServers::json).collect(Collectors.joining(",")) + "]"
                + ",\"community\":[" + entries.stream().filter(e -> e.kind().equals("community"))
                .map(VoicelyServers::json).collect(Collectors.joining(",")) + "]}";
    }

    /** A protected server is listed without its address. */
    private static String json(Entry entry) {
        String head = "{\"id\":\"" + entry.id() + "\",\"name\":\"" + entry.name() + "\"";
        return entry.password() != null ? head + ",\"protected\":true}"
                : head + ",\"host\":\"" + entry.host() + "\",\"port\":" + entry.port() + "}";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
