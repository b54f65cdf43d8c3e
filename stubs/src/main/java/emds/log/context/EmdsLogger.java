// Stand-in for the platform's emds.log.context.EmdsLogger: the log of a process scenario.
package emds.log.context;

import java.io.IOException;
import java.util.logging.Logger;

public final class EmdsLogger {

	private EmdsLogger() {
	}

	public static Logger getLogger(String processScenarioID) throws IOException {
		return Logger.getLogger("emds.scenario." + processScenarioID);
	}
}
