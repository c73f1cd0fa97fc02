package dev.norrelin.addon;

/** Resolves the primary Voicely voice server through the discovery endpoint. */
public final class VoicelyDiscovery {

    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int READ_TIMEOUT_MILLIS = 5_000;
    private static final int MAX_BODY_BYTES = 8192;

    /**
     * Written only by refresh, which runs on a background thread, and read from other threads.
     * Volatile makes each field's latest value visible, but the fields are not updated as one
     * unit.
     */
    private static volatile String host;
    private static volatile int port;
    private static volatile String latest;
    private static volatile String primaryName;
    private static volatile boolean reachable;
    /**
     * Starts empty so servers() and the loops below never see null before the first refresh.
     */
    private static volatile java.util.List<Server> servers = java.util.Collections.emptyList();

    /** A server as the discovery endpoint reports it. */
    public static final class Server {
        public final String id;
        public final String name;
        public final String host;
        public final int port;
        public final boolean locked;

        /** True for servers listed as official, false for community ones. */
        public final boolean official;

        Server(String id, String name, String host, int port, boolean locked, boolean official) {
            this.id = id;
            this.name = name;
            this.host = host;
            this.port = port;
            this.locked = locked;
            this.official = official;
        }
    }

    private VoicelyDiscovery() {
    }

    /** Every server from the last refresh, official first, then community. */
    public static java.util.List<Server> servers() {
        return servers;
    }

    /** The host to connect to: a selected server's own address, else the resolved primary. */
    public static String host(NorreLinConfig config) {
        // Order of precedence: an unlocked address, then the server's listed host, then the
        // resolved primary, then the configured voiceServer.
        Server picked = selected(config);
        if (picked != null) {
            String address = unlockedAddress(picked.id);
            // unlock stores the address as "host:port", so everything before the last colon is the
            // host.
            if (address != null) return address.substring(0, address.lastIndexOf(':'));
        }
        // The listed host is used only when the listed port is above zero, so port() picks the
        // same source.
        if (picked != null && picked.host != null && !picked.host.isEmpty() && picked.port > 0) {
            return picked.host;
        }
        String resolved = host;
        return resolved != null && !resolved.isEmpty() ? resolved : config.voiceServer;
    }

    /** The port to connect to, matching {@link #host(NorreLinConfig)}. */
    public static int port(NorreLinConfig config) {
        Server picked = selected(config);
        if (picked != null) {
            String address = unlockedAddress(picked.id);
            if (address != null) {
                try {
                    // A non-numeric port falls through to the listed port, as below.
                    return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (picked != null && picked.host != null && !picked.host.isEmpty() && picked.port > 0) {
            return picked.port;
        }
        int resolved = port;
        // Zero means refresh has not resolved a primary, since that is the field's default.
        return resolved > 0 ? resolved : config.voicePort;
    }

    // ---- locked-server unlocks ----------------------------------------------------------

    /**
     * Unlocked locked-server addresses, keyed by server id.
     *
     * <p>In memory only. The password itself is not kept, just the address the server hands back.
     */
    private static final java.util.Map<String, String> unlocked = new java.util.concurrent.ConcurrentHashMap<>();

    /** Submits a locked server's password and remembers the unlocked address. */
    public static boolean unlock(NorreLinConfig config, String id, String password) {
        if (config == null || config.discoveryUrl == null) return false;
        String base = config.discoveryUrl.trim();
        // The trailing slash makes "join" resolve beneath the discovery path, whether or not the
        // configured URL ends in a slash.
        if (!base.endsWith("/")) base = base + "/";
        java.net.HttpURLConnection conn = null;
        try {
            // Both values are URL-encoded, so an '&' or '=' in the password cannot split the form
            // fields.
            String form = "id=" + java.net.URLEncoder.encode(id, "UTF-8")
                    + "&password=" + java.net.URLEncoder.encode(password, "UTF-8");
            conn = (java.net.HttpURLConnection) new java.net.URL(base + "join").openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (java.io.OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }

            // Any reply other than 200 counts as a rejection, and nothing is stored.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return false;
            }
            String body;
            try (java.io.InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[MAX_BODY_BYTES];
                int read = 0;
                int chunk;
                // Reads at most 8192 bytes and stops at end of stream. A longer body is cut off
                // before parsing.
                while (read < buffer.length && (chunk = in.read(buffer, read, buffer.length - read)) > 0) {
                    read += chunk;
                }
                body = new String(buffer, 0, read, java.nio.charset.StandardCharsets.UTF_8);
            }
            conn.disconnect();

            String foundHost = stringField(body, "host");
            int foundPort = intField(body, "port");
            if (foundHost == null || foundHost.isEmpty() || foundPort <= 0) return false;

            // Only the address is kept. A later unlock of the same id replaces it.
            unlocked.put(id, foundHost + ":" + foundPort);
            AddonLog.LOGGER.info("Unlocked voice server {}", id);
            return true;
        } catch (Exception e) {
            AddonLog.LOGGER.debug("Unlock failed", e);
            if (conn != null) conn.disconnect();
            return false;
        }
    }

    /** The unlocked address for a server, or null if it hasn't been unlocked. */
    private static String unlockedAddress(String id) {
        return id == null ? null : unlocked.get(id);
    }

    /** The selected server's display name, the primary's, or plain "Voicely". */
    public static String currentName(NorreLinConfig config) {
        Server picked = selected(config);
        if (picked != null) return picked.name;
        // With nothing selected, look for the official server at the resolved primary host.
        for (Server s : servers) {
            // host stays null until a refresh resolves a primary, so this never matches before
            // then.
            if (s.official && s.host != null && s.host.equals(host)) return s.name;
        }
        return primaryName != null && !primaryName.isEmpty() ? primaryName : "Voicely";
    }

    /** The selected server's id, the primary's, or empty if neither is known. */
    public static String currentId(NorreLinConfig config) {
        Server picked = selected(config);
        if (picked != null) return picked.id;
        for (Server s : servers) {
            if (s.official && s.host != null && s.host.equals(host)) return s.id;
        }
        return "";
    }

    /** The server the user has selected, or null for the primary. */
    public static Server selected(NorreLinConfig config) {
        String id = config == null ? null : config.selectedServer;
        if (id == null || id.isEmpty()) return null;
        for (Server s : servers) if (s.id.equals(id)) return s;
        return null;   // an unknown id falls back to the primary
    }

    /** The latest version the discovery reply named, or null if none was received. */
    public static String latest() {
        return latest;
    }

    /** Whether the discovery endpoint has been reached. */
    public static boolean reachable() {
        return reachable;
    }

    /** Refreshes the resolved host from the discovery endpoint. */
    public static void refresh(NorreLinConfig config) {
        // With a blank discovery URL the resolved state keeps its earlier values and callers fall
        // back to the config.
        if (config == null || config.discoveryUrl == null || config.discoveryUrl.trim().isEmpty()) return;

        String body = fetch(config.discoveryUrl.trim());
        if (body == null) {
            AddonLog.LOGGER.warn("Could not reach {}, falling back to {}:{}",
                    config.discoveryUrl, config.voiceServer, config.voicePort);
            return;
        }
        // Only ever set to true here; a later failed refresh leaves it as it was.
        reachable = true;

        latest = stringField(body, "latest");

        // The list of public servers: official first, then community.
        java.util.List<Server> found = new java.util.ArrayList<>();
        collect(found, body, "official", true);
        collect(found, body, "community", false);
        // The server list is replaced even when the primary below turns out to be missing or
        // unusable.
        servers = java.util.Collections.unmodifiableList(found);

        String primary = object(body, "primary");
        if (primary == null) {
            AddonLog.LOGGER.warn("Discovery reply had no primary server, using the configured one");
            return;
        }
        String foundHost = stringField(primary, "host");
        int foundPort = intField(primary, "port");
        // The port must lie in the TCP range 1 to 65535.
        if (foundHost == null || foundHost.isEmpty() || foundPort <= 0 || foundPort > 65535) {
            AddonLog.LOGGER.warn("Discovery reply was missing a usable host or port");
            return;
        }

        host = foundHost;
        port = foundPort;
        primaryName = stringField(primary, "name");
        AddonLog.LOGGER.info("Voice server resolved to {}:{}", foundHost, foundPort);
    }

    /** Fetches the discovery reply, or null on any failure. */
    private static String fetch(String url) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            // HttpURLConnection does not follow a redirect that changes the protocol, such as http
            // to https.
            conn.setInstanceFollowRedirects(true);
            // Any status other than 200 is reported as unreachable.
            if (conn.getResponseCode() != 200) return null;
            try (java.io.InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[MAX_BODY_BYTES];
                int read = 0;
                int chunk;
                while (read < buffer.length && (chunk = in.read(buffer, read, buffer.length - read)) > 0) {
                    read += chunk;
                }
                return new String(buffer, 0, read, java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            AddonLog.LOGGER.debug("Discovery request failed", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---- tiny JSON helpers --------------------------------------------------------------

    /** Reads one array of server objects out of the reply and appends them to {@code into}. */
    private static void collect(java.util.List<Server> into, String body, String arrayName, boolean official) {
        for (String object : objects(body, arrayName)) {
            String id = stringField(object, "id");
            String name = stringField(object, "name");
            // Entries without an id or name are dropped. The host may be null and the port -1.
            if (id == null || name == null) continue;
            String serverHost = stringField(object, "host");
            int serverPort = intField(object, "port");
            // Only an explicit "protected":true marks a server as locked.
            boolean locked = object.contains("\"protected\":true");
            into.add(new Server(id, name, serverHost, serverPort, locked, official));
        }
    }

    /** The objects inside the named array. */
    static java.util.List<String> objects(String json, String arrayName) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Matches the first occurrence of the quoted name anywhere in the text, not only at the
        // top level.
        int at = json.indexOf("\"" + arrayName + "\"");
        if (at < 0) return out;
        int open = json.indexOf('[', at);
        if (open < 0) return out;
        int depth = 0;
        int start = -1;
        for (int i = open; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') {
                // Only top-level objects are cut out. Nested ones stay inside their outer object's
                // text.
                if (depth == 0) start = i;
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0 && start >= 0) {
                    out.add(json.substring(start, i + 1));
                    start = -1;
                }
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return out;
    }

    /** The object value of a named field. */
    static String object(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return null;
        int open = json.indexOf('{', at);
        if (open < 0) return null;
        int depth = 0;
        for (int i = open; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return json.substring(open, i + 1);
        }
        return null;
    }

    /** The string value of a field, or null if absent. */
    static String stringField(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return null;
        int colon = json.indexOf(':', at);
        if (colon < 0) return null;
        // The value is the quoted text right after the colon, trimmed of surrounding whitespace;
        // any other value, such as null or a number, counts as absent.
        int open = json.indexOf('"', colon);
        if (open < 0 || !json.substring(colon + 1, open).isBlank()) return null;
        int close = json.indexOf('"', open + 1);
        if (close < 0) return null;
        return json.substring(open + 1, close).trim();
    }

    /** The integer value of a field, or -1 if absent. */
    static int intField(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return -1;
        int colon = json.indexOf(':', at);
        if (colon < 0) return -1;
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        int start = i;
        while (i < json.length() && Character.isDigit(json.charAt(i))) i++;
        if (i == start) return -1;
        try {
            return Integer.parseInt(json.substring(start, i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
