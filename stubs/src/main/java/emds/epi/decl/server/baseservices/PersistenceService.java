// Stand-in for the platform's emds.epi.decl.server.baseservices.PersistenceService: the store of the
// deployed process scenarios.
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ProcessScenarioReader;

public interface PersistenceService {

	ProcessScenarioReader getProcessScenarioReader(String processScenarioID);
}
