// Stand-in for the platform's emds.epi.impl.adapter.comon.InboundStreamChain: reads a message from an
// input stream through the channel's stream steps (none are offered here) and its deserializer.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class InboundStreamChain {

	private final MessageDeSerializer deserializer;

	public InboundStreamChain(MessageDeSerializer deserializer, List<StreamStepConfig> steps, Channel channel) {
		this.deserializer = deserializer;
	}

	/**
	 * @param context the caller's context object (not used here)
	 */
	public Message readMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData,
			Object context) throws EpiBaseException {
		return deserializer.readMessage(in, properties);
	}
}
