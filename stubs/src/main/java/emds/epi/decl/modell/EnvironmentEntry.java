// Stand-in for the platform's emds.epi.decl.modell.EnvironmentEntry: an entry of the landscape
// settings (database, LDAP directory, global variable), referred to by its name.
package emds.epi.decl.modell;

public abstract class EnvironmentEntry extends ScenarioElement {

	protected EnvironmentEntry(String processScenarioID, String name) {
		super(processScenarioID, 0);
		setName(name);
	}
}
