// Stand-in for the platform's emds.epi.decl.server.processengine.dispatcher.EventPublisher: hands the
// events of an inbound channel to the process engine (here: the host).
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;

public interface EventPublisher {

	void publishEvent(FiredEvent event, ChannelQOSLevel qosLevel) throws EpiBaseException;
}
