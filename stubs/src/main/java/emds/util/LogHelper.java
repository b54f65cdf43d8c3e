// Stand-in for the platform's emds.util.LogHelper: writes to the platform's log.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogHelper {

	private static final Logger LOGGER = Logger.getLogger("emds.epi");

	private LogHelper() {
	}

	public static void logError(String message, Throwable e) {
		LOGGER.log(Level.SEVERE, message, e);
	}

	public static void logWarning(String message, Throwable e) {
		LOGGER.log(Level.WARNING, message, e);
	}
}
