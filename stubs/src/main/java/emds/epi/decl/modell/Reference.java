// Stand-in for the platform's emds.epi.decl.modell.Reference: points at an element of a process
// scenario by its kind (Channel, ServiceInterface, MessageType, MessageMapping, Group, or the class of
// a landscape entry) and its key (the name; the id for service interfaces).
package emds.epi.decl.modell;

import java.util.Objects;

public class Reference<T> {

	private final String processScenarioID;
	private final String type;
	private final String key;

	public Reference(String processScenarioID, String type, String key) {
		this.processScenarioID = processScenarioID;
		this.type = type;
		this.key = key;
	}

	public String getProcessScenarioID() {
		return processScenarioID;
	}

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Reference))
			return false;
		Reference<?> r = (Reference<?>) o;
		return Objects.equals(processScenarioID, r.processScenarioID) && Objects.equals(type, r.type)
				&& Objects.equals(key, r.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(processScenarioID, type, key);
	}

	@Override
	public String toString() {
		return type + ":" + key;
	}
}
