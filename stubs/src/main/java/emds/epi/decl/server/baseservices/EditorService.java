// Stand-in for the platform's emds.epi.decl.server.baseservices.EditorService: the designer's state.
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ProcessScenarioReader;

public interface EditorService {

	/** The scenario open in the designer. */
	ProcessScenarioReader getCurrentProcessScenario();
}
