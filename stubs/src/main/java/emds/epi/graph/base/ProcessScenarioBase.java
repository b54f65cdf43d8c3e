// Stand-in for the platform's emds.epi.graph.base.ProcessScenarioBase: the listeners to the
// designer's scenario (nothing here changes elements behind an open editor).
package emds.epi.graph.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProcessScenarioBase {

	private static final List<ProcessScenarioListener> LISTENERS = new CopyOnWriteArrayList<ProcessScenarioListener>();

	private ProcessScenarioBase() {
	}

	public static void addListener(ProcessScenarioListener listener) {
		LISTENERS.add(listener);
	}

	public static void removeListener(ProcessScenarioListener listener) {
		LISTENERS.remove(listener);
	}
}
