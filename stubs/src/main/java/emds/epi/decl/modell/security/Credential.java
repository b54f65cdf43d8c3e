// Stand-in for the platform's emds.epi.decl.modell.security.Credential: a login of the landscape
// settings (user and password), known by its name.
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;

public class Credential extends EnvironmentEntry {

	private final String userName;
	private final String password;

	public Credential(String processScenarioID, String name, String userName, String password) {
		super(processScenarioID, name);
		this.userName = userName;
		this.password = password;
	}

	public NamedReference<Credential> getNamedReference() {
		return new NamedReference<Credential>(getProcessScenarioID(), "Credential", getName());
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
