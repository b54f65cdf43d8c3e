// Stand-in for the platform's emds.epi.decl.modell.NamedReference: points at a landscape element by
// its name (an alias that each landscape resolves).
package emds.epi.decl.modell;

public class NamedReference<T> extends Reference<T> {

	public NamedReference(String processScenarioID, String type, String name) {
		super(processScenarioID, type, name);
	}

	public String getName() {
		return getKey();
	}
}
