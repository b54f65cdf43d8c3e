// Stand-in for the platform's JDBC connection factory of a database entry: opens connections to the
// entry's JDBC URL. An enlisted connection (without autocommit) belongs to the current runtime
// context (one per entry and role), which commits or rolls it back and closes it; any other one
// comes in autocommit, as the driver opens it, and belongs to the caller.
package emds.epi.impl.persistence;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.context.RuntimeContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

class JdbcConnectionFactory implements DatabaseConnectionFactory {

	private final DatabaseEnvironmentEntry entry;

	JdbcConnectionFactory(DatabaseEnvironmentEntry entry) {
		this.entry = entry;
	}

	@Override
	public DatabaseEnvironmentEntry getEntry() {
		return entry;
	}

	@Override
	public Connection getConnection(boolean enlist) throws EpiBaseException {
		return getConnection("", enlist);
	}

	@Override
	public Connection getConnection(String role, boolean enlist) throws EpiBaseException {
		if (!enlist)
			return open(true);
		RuntimeContext context = RuntimeContext.obtainContext();
		String key = entry.getName() + "/" + role;
		Connection connection = context.getConnection(key);
		if (connection == null) {
			connection = open(false);
			context.enlist(key, connection);
		}
		return connection;
	}

	private Connection open(boolean autoCommit) throws EpiBaseException {
		try {
			if (entry.getJdbcdriver() != null && !entry.getJdbcdriver().isEmpty())
				Class.forName(entry.getJdbcdriver());
			Connection connection = DriverManager.getConnection(entry.getUrl(), entry.getUser(), entry.getPassword());
			connection.setAutoCommit(autoCommit);
			return connection;
		}
		catch (SQLException | ClassNotFoundException e) {
			throw new TechnicalException("cannot connect to " + entry.getName() + ": " + e.getMessage(), e, false);
		}
	}
}
