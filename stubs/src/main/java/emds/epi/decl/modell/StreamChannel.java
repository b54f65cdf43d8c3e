// Stand-in for the platform's emds.epi.decl.modell.StreamChannel: a channel that reads or writes
// messages as byte streams, with a serialization config and filter steps per direction.
package emds.epi.decl.modell;

import emds.epi.decl.server.communicationengine.SerializerMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StreamChannel extends Channel {

	private Map<SerializerMode, MessageSerializationConfig> serializationConfigs = new HashMap<SerializerMode, MessageSerializationConfig>();
	private Map<SerializerMode, List<StreamStepConfig>> streamSteps = new HashMap<SerializerMode, List<StreamStepConfig>>();

	protected StreamChannel(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	public MessageSerializationConfig getSerializationConfig(SerializerMode mode) {
		return serializationConfigs.get(mode);
	}

	public void setSerializationConfig(MessageSerializationConfig config, SerializerMode mode) {
		serializationConfigs.put(mode, config);
	}

	public List<StreamStepConfig> getStreamSteps(SerializerMode mode) {
		List<StreamStepConfig> steps = streamSteps.get(mode);
		return steps != null ? steps : new ArrayList<StreamStepConfig>();
	}

	public void setStreamSteps(List<StreamStepConfig> steps, SerializerMode mode) {
		streamSteps.put(mode, steps);
	}
}
