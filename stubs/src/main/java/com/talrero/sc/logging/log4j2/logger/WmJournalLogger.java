/*
 * Stand-in for the maker's shared library (com.talrero.sc), which no registry serves.
 * A journal logger that hands each message key and its arguments on to log4j2.
 */
package com.talrero.sc.logging.log4j2.logger;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WmJournalLogger {

	public static final Level WARN = Level.WARN;

	final Logger logger;

	public WmJournalLogger(String name) {
		logger = LogManager.getLogger(name);
	}

	public void log(Level level, String key, Object... args) {
		if (logger.isEnabled(level))
			logger.log(level, args.length == 0 ? key : key + " " + Arrays.deepToString(args));
	}

	public void trace(String key, Object... args) {
		log(Level.TRACE, key, args);
	}

	public void debug(String key, Object... args) {
		log(Level.DEBUG, key, args);
	}

	public void info(String key, Object... args) {
		log(Level.INFO, key, args);
	}

	public void warn(String key, Object... args) {
		log(Level.WARN, key, args);
	}

	public void error(String key, Object... args) {
		log(Level.ERROR, key, args);
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}
}
