// Stand-in for the platform's emds.epi.decl.server.mapping.ExecutableMapping: a message mapping ready
// to run.
package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.ValidationType;

public interface ExecutableMapping {

	/** Maps the source message (variable MSG) into the target constructor. */
	void processMapping(VariableContainer variables, MessageConstructor target, ValidationType validation)
			throws EpiBaseException;
}
