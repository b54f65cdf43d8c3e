// Stand-in for the platform's emds.epi.decl.server.landscape.LandscapeDirectory: resolves a landscape
// entry of a scenario to its connection factory.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

public interface LandscapeDirectory {

	<T extends ConnectionFactory> T getConnectionFactory(Reference<?> entry, Class<T> factoryClass)
			throws EpiBaseException;
}
