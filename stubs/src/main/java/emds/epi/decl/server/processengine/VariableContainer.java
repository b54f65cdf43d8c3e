// Stand-in for the platform's emds.epi.decl.server.processengine.VariableContainer: named variables;
// a variable set to null still exists.
package emds.epi.decl.server.processengine;

import java.util.Map;

public interface VariableContainer {

	Object getVariable(String name);

	void setVariable(String name, Object value);

	/** All variables by name (the live map). */
	Map<String, Object> getProperties();
}
