// Stand-in for the platform's emds.epi.decl.server.communicationengine.MessageSerializerFactory.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;

public interface MessageSerializerFactory {

	MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig config)
			throws EpiBaseException;
}
