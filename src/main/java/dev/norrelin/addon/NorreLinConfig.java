/*
 * Reads and writes settings as a properties file, one key per public instance field, found by
 * reflection. load fills a fresh instance from the file through set, converting each value by its
 * field's type, or writes the defaults when the file is absent. It then publishes the instance as
 * the shared config that active() returns to other classes. save writes every field's current
 * value to the path remembered by load.
 */
package dev.norrelin.addon;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

/**
 * The settings in {@code voicely.properties}, one key per public field. A missing or unreadable
 * value keeps its default.
 */
public final class NorreLinConfig {

    private static final String FILE_NAME = "voicely.properties";

    /** The last loaded config, or null before any load. */
    private static volatile NorreLinConfig active;

    /** "local" uses Voicely where a server has no voice chat of its own; "off" never does. */
    public String voiceBackend = "local";
    public String voiceServer = "localhost";
    public int voicePort = 24454;
    public String discoveryUrl = "http://localhost:8765/servers";
    /** Id of the chosen server; empty for the primary. */
    public String selectedServer = "";
    public double voiceDistance = 48.0;
    public int activationDelayMillis = 1500;
    public boolean showBadges = true;
    public boolean hideOwnBadge = false;

    /**
     * Set only in load, so save works only on an instance that came from load.
     */
    private Path file;

    public static NorreLinConfig load(Path dir) {
        NorreLinConfig config = new NorreLinConfig();
        config.file = dir.resolve(FILE_NAME);
        if (Files.exists(config.file)) {
            Properties values = new Properties();
            // A read failure is only logged; keys read before it still apply and the rest keep
            // their defaults.
            try (Reader in = Files.newBufferedReader(config.file)) {
                values.load(in);
            } catch (IOException e) {
                AddonLog.LOGGER.warn("Could not read {}, using defaults", config.file, e);
            }
            for (Field field : settings()) {
                String value = values.getProperty(field.getName());
                // Values are trimmed; a key absent from the file leaves its field at the default.
                if (value != null) config.set(field, value.trim());
            }
        } else {
            config.save();
        }
        active = config;
        return config;
    }

    public static NorreLinConfig active() {
        return active;
    }

    public void save() {
        Properties values = new Properties();
        try {
            for (Field field : settings()) values.setProperty(field.getName(), String.valueOf(field.get(this)));
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                values.store(out, "Voicely settings");
            }
        } catch (IOException | IllegalAccessException e) {
            AddonLog.LOGGER.warn("Could not save {}", file, e);
        }
    }

    public boolean isEnabled() {
        // Only "off", in any letter case, disables; an empty or misspelled value counts as
        // enabled.
        return !"off".equalsIgnoreCase(voiceBackend);
    }

    private void set(Field field, String value) {
        try {
            Class<?> type = field.getType();
            // A non-numeric int or double is logged and skipped; a boolean other than true or
            // false is skipped with no log, so showBadges=perhaps keeps true.
            if (type == int.class) field.setInt(this, Integer.parseInt(value));
            else if (type == double.class) field.setDouble(this, Double.parseDouble(value));
            else if (type != boolean.class) field.set(this, value);
            else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                field.setBoolean(this, Boolean.parseBoolean(value));
            }
        } catch (NumberFormatException | IllegalAccessException e) {
            AddonLog.LOGGER.warn("Ignoring bad value '{}' for {}", value, field.getName());
        }
    }

    private static Field[] settings() {
        // The private file field and the static fields are left out, so each new public field
        // becomes a key.
        return Arrays.stream(NorreLinConfig.class.getDeclaredFields())
                .filter(f -> Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
                .toArray(Field[]::new);
    }
}
