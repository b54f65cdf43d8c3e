// Stand-in for the platform's emds.epi.decl.server.communicationengine.MessageDeSerializer: reads a
// message from bytes.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

public interface MessageDeSerializer {

	Message readMessage(InputStream in, Map<String, String> properties) throws EpiBaseException;
}
