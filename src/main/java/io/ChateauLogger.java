/*
 * Provides a single static entry point that sends every message to one java.util.logging logger,
 * which is set to WARNING when the class loads.
 */
package io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's logger over java.util.logging. Only WARNING and above pass by default; a caller
 * who wants the chase's steps lowers the level of the logger named after this class.
 */
public final class ChateauLogger {
	/** The logger that all messages go to */
	private static final Logger LOGGER = Logger.getLogger(ChateauLogger.class.getName());

	static {
		LOGGER.setLevel(Level.WARNING);
	}

	/**
	 * Private, so the class serves only as a holder of its static method.
	 */
	private ChateauLogger() {
	}

	/**
	 * Logs the message at the given level.
	 * @param level {@link Level}
	 * @param message the message
	 */
	public static void log(Level level, String message) {
		LOGGER.log(level, message);
	}
}
