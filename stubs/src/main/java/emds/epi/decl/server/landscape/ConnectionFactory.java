// Stand-in for the platform's emds.epi.decl.server.landscape.ConnectionFactory: the deployed form of
// a landscape entry.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;

public interface ConnectionFactory {

	EnvironmentEntry getEntry();
}
