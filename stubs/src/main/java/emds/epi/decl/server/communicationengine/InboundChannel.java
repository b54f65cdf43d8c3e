// Stand-in for the platform's emds.epi.decl.server.communicationengine.InboundChannel: the runtime
// instance of a channel that starts processes: it publishes events through the publisher the
// server assigns.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

import javax.xml.namespace.QName;

public interface InboundChannel {

	void setName(QName name);

	QName getName();

	void init(Channel channel) throws EpiBaseException;

	void reConfigure(Channel channel) throws EpiBaseException;

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;

	AdapterState getState();

	void resetAdapterState();

	void setRequiredQOS(ChannelQOSLevel qosLevel);

	void assignEventPublisher(EventPublisher publisher);

	void onResponseMessage(ProcessSignal signal, VariableContainer data, Serializable contextObject);
}
