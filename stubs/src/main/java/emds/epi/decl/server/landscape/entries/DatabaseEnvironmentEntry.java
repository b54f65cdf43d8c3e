// Stand-in for the platform's emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry: a
// database of the landscape settings (JDBC driver and URL, user, password, schema).
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;

public class DatabaseEnvironmentEntry extends EnvironmentEntry {

	private final String jdbcdriver;
	private final String url;
	private final String user;
	private final String password;
	private final String schema;

	public DatabaseEnvironmentEntry(String processScenarioID, String name, String jdbcdriver, String url,
			String user, String password, String schema) {
		super(processScenarioID, name);
		this.jdbcdriver = jdbcdriver;
		this.url = url;
		this.user = user;
		this.password = password;
		this.schema = schema;
	}

	public String getJdbcdriver() {
		return jdbcdriver;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getSchema() {
		return schema;
	}
}
