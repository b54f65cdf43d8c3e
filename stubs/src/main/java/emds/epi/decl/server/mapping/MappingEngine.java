// Stand-in for the platform's emds.epi.decl.server.mapping.MappingEngine: hands out the message
// mappings of the scenario for running.
package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

public interface MappingEngine {

	/** The mapping for the caller's exclusive use, waiting at most the timeout (ms). */
	ExecutableMapping getExclusiveMappingReference(Reference<?> mapping, long timeout) throws EpiBaseException;

	void releaseMappingReference(ExecutableMapping mapping);
}
