// Stand-in for the platform's emds.epi.decl.modell.ScenarioElementInfo: what the scenario knows of an
// element without loading it: its reference, name and properties.
package emds.epi.decl.modell;

import java.util.Map;

public class ScenarioElementInfo<T> {

	private final Reference<T> reference;
	private final Map<String, String> properties;

	public ScenarioElementInfo(Reference<T> reference, Map<String, String> properties) {
		this.reference = reference;
		this.properties = properties;
	}

	public Reference<T> getReference() {
		return reference;
	}

	public String getName() {
		return reference.getKey();
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ScenarioElementInfo && reference.equals(((ScenarioElementInfo<?>) o).reference);
	}

	@Override
	public int hashCode() {
		return reference.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
