/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.extras.common.log;

import java.util.logging.Level;

/** Logging through java.util.logging: debug is FINE, so it is quiet unless that level is enabled. */
public final class Logger {

	private Logger() {
	}

	public static Log getInstance(Class<?> type) {
		return new Log(java.util.logging.Logger.getLogger(type.getName()));
	}

	public static final class Log {
		private final java.util.logging.Logger logger;

		Log(java.util.logging.Logger logger) {
			this.logger = logger;
		}

		public void debug(Object message) {
			log(Level.FINE, message, null);
		}

		public void debug(Object message, Throwable t) {
			log(Level.FINE, message, t);
		}

		public void info(Object message) {
			log(Level.INFO, message, null);
		}

		public void warn(Object message) {
			log(Level.WARNING, message, null);
		}

		public void warn(Object message, Throwable t) {
			log(Level.WARNING, message, t);
		}

		public void error(Object message) {
			log(Level.SEVERE, message, null);
		}

		public void error(Object message, Throwable t) {
			log(Level.SEVERE, message, t);
		}

		private void log(Level level, Object message, Throwable t) {
			if (!logger.isLoggable(level)) {
				return;
			}
			if (t == null && message instanceof Throwable) {
				t = (Throwable) message;
			}
			logger.log(level, String.valueOf(message), t);
		}
	}
}
