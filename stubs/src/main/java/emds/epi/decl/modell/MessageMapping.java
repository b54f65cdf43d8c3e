// Stand-in for the platform's emds.epi.decl.modell.MessageMapping: a mapping of the scenario from a
// source message type to a target message type, with the properties (parameters) it takes.
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class MessageMapping extends ScenarioElement {

	private Reference<MessageType> source;
	private Reference<MessageType> target;
	private List<Parameter> properties = new ArrayList<Parameter>();

	public MessageMapping(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	public Reference<MessageType> getSource() {
		return source;
	}

	public Reference<MessageType> getTarget() {
		return target;
	}

	public List<Parameter> getProperties() {
		return properties != null ? properties : new ArrayList<Parameter>();
	}

	@Override
	public String getKind() {
		return "MessageMapping";
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		referenceList.add(source);
		referenceList.add(target);
	}
}
