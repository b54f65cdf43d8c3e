// Stand-in for the platform's emds.epi.impl.processengine.LocalVars: the variables of one call.
package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.VariableContainer;

import java.util.HashMap;
import java.util.Map;

public class LocalVars implements VariableContainer {

	private final Map<String, Object> variables = new HashMap<String, Object>();

	public LocalVars() {
	}

	/** Variables set from the map's entries. */
	public LocalVars(Map<String, Object> values) {
		if (values != null)
			variables.putAll(values);
	}

	@Override
	public Object getVariable(String name) {
		return variables.get(name);
	}

	@Override
	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	@Override
	public Map<String, Object> getProperties() {
		return variables;
	}

	public void clear() {
		variables.clear();
	}

	@Override
	public String toString() {
		return variables.toString();
	}
}
