// Stand-in for the platform's emds.util.EventHelper: events of the platform's event log, here
// written to the Java log.
package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventHelper {

	private static final Logger LOGGER = Logger.getLogger("emds.epi.event");

	private EventHelper() {
	}

	public static void logException(EventType type, EventSource source, EventAction action, String title,
			String scenarioContext, String cause) {
		LOGGER.log(type == EventType.ERROR ? Level.SEVERE : Level.WARNING,
				type + " " + source + " " + action + " " + title + " [" + scenarioContext + "]: " + cause);
	}

	public static String createScenarioContext(String activity, String processScenarioID, String elementContext,
			String detail) {
		return activity + " in " + processScenarioID + (elementContext != null ? " at " + elementContext : "")
				+ (detail != null ? " " + detail : "");
	}

	public static String createElementContext(Reference<?> element) {
		return String.valueOf(element);
	}

	public static String createFromThrowable(String activity, Throwable cause) {
		return activity + ": " + cause;
	}
}
