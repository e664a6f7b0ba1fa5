/*
 * Every SystemEventListener callback is forwarded to one log4j Logger looked up by name in the
 * constructor: warning goes to warn and exception goes to error, and each two-argument form logs
 * the message and the object's string value joined by a single space.
 */
package evlelia.flexifin.decisioning;

import org.apache.log4j.Logger;
import org.drools.SystemEventListener;

/**
 * Hands the knowledge agent's system events to the log4j logger of the given name.
 */
public class LogEventListener implements SystemEventListener {

	private Logger logger = null;

	public LogEventListener(String name) {
		logger = Logger.getLogger(name);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void info(String message, Object object) {
		logger.info(message + " " + object);
	}

	public void warning(String message) {
		logger.warn(message);
	}

	public void warning(String message, Object object) {
		logger.warn(message + " " + object);
	}

	public void exception(String message, Throwable e) {
		logger.error(message, e);
	}

	public void exception(Throwable e) {
		logger.error(e.getMessage(), e);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void debug(String message, Object object) {
		logger.debug(message + " " + object);
	}
}
