// Stand-in for the platform's emds.epi.decl.server.landscape.entries.GlobalVariable: a named value of
// the landscape settings.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;

public class GlobalVariable extends EnvironmentEntry {

	private final String value;

	public GlobalVariable(String processScenarioID, String name, String value) {
		super(processScenarioID, name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
