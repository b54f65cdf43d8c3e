// Stand-in for the platform's emds.epi.decl.server.landscape.entries.LDAPData: an LDAP directory of
// the landscape settings (URL, JNDI context factory, security protocol).
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;

public class LDAPData extends EnvironmentEntry {

	private final String url;
	private final String factory;
	private final String securityProtocol;

	public LDAPData(String processScenarioID, String name, String url, String factory, String securityProtocol) {
		super(processScenarioID, name);
		this.url = url;
		this.factory = factory;
		this.securityProtocol = securityProtocol;
	}

	public String getURL() {
		return url;
	}

	public String getFactory() {
		return factory;
	}

	public String getSecurityProtocol() {
		return securityProtocol;
	}
}
