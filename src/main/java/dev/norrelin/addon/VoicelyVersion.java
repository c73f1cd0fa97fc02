package dev.norrelin.addon;

/**
 * Tells the player when the addon is out of date, but only when voice chat could not connect
 * or has just connected.
 */
public final class VoicelyVersion {

    public static final String CURRENT = "0.2.0";

    /**
     * Separate flags, so the connected notice and the failure warning each appear at most once per
     * run.
     */
    private static volatile boolean announced;
    private static volatile boolean warned;

    private VoicelyVersion() {
    }

    /**
     * Call from the failure path. Equal versions are the common case and must stay silent.
     */
    public static void onConnectionFailed() {
        // Stays silent when discovery could not be reached.
        if (warned || !VoicelyDiscovery.reachable()) {
            return;
        }
        String latest = VoicelyDiscovery.latest();
        if (!isOlder(CURRENT, latest)) {
            return;
        }
        // Set before the popup, so a failed popup plus the chat fallback still counts as the one
        // warning.
        warned = true;

        // Falls back to a chat message when the screen cannot be shown.
        if (!showPopup(CURRENT, latest)) {
            Voicely.announceOutdatedBlocking(CURRENT, latest);
        }
    }

    /** Shown once when connected while a newer version exists. */
    public static void onConnected() {
        if (announced || !isOlder(CURRENT, VoicelyDiscovery.latest())) {
            return;
        }
        announced = true;
        Voicely.announceServerChangeNotice();
    }

    /**
     * Dotted versions compare numerically, one part at a time.
     * String comparison would rank "1.9.0" above "2.0.0", which is exactly the mistake
     * a naive check makes.
     */
    static boolean isOlder(String mine, String theirs) {
        // A missing or empty latest version is never treated as newer.
        if (mine == null || theirs == null || theirs.isEmpty()) {
            return false;
        }
        // Splits on non-digits: "1.10.0-beta" gives 1, 10, 0. Missing parts count as 0, so "1.2"
        // equals "1.2.0".
        String[] a = mine.split("[^0-9]+");
        String[] b = theirs.split("[^0-9]+");
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int left = part(a, i);
            int right = part(b, i);
            if (left != right) {
                return left < right;
            }
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length || parts[index].isEmpty()) {
            return 0;
        }
        try {
            // A part too large for an int counts as 0.
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Opens the screen reflectively. Returns false if it could not be shown.
     */
    private static boolean showPopup(String current, String latest) {
        try {
            // Any failure, including a missing class, returns false, which triggers the chat
            // fallback.
            Class<?> screen = Class.forName("dev.norrelin.addon.gui.VoicelyOutdatedScreen");
            screen.getMethod("show", String.class, String.class).invoke(null, current, latest);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
