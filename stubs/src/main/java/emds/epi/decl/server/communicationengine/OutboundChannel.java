// Stand-in for the platform's emds.epi.decl.server.communicationengine.OutboundChannel: the runtime
// instance of a channel that the server calls. The server sets its name, inits it with the stored
// configuration, starts it, calls serveMethod (in a runtime context) and stops it.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.Map;

import javax.xml.namespace.QName;

public interface OutboundChannel {

	void setName(QName name);

	QName getName();

	void init(Channel channel) throws EpiBaseException;

	void reConfigure(Channel channel) throws EpiBaseException;

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;

	/** Runs a call: the arguments by parameter name in, the output parameters by name out. */
	Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException;

	AdapterState getState();

	void resetAdapterState();

	boolean supportsGlobalTransaction();
}
