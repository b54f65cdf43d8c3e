// Stand-in for the platform's emds.epi.graph.base.ProcessScenarioListener: told of changes to the
// elements of the designer's scenario.
package emds.epi.graph.base;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

public interface ProcessScenarioListener {

	void onAction(ScenarioAction action, Reference<?> reference, ScenarioElement element);
}
