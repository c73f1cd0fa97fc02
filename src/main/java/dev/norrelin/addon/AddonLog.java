/*
 * Holds the one SLF4J logger, named voicely, that the classes here log through.
 */
package dev.norrelin.addon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's one logger. */
public final class AddonLog {

    public static final Logger LOGGER = LoggerFactory.getLogger("voicely");

    private AddonLog() {
    }
}
