// Stand-in for the platform's emds.epi.decl.server.landscape.DatabaseConnectionFactory: opens JDBC
// connections to a database of the landscape. A connection asked for with enlist = true belongs to
// the current runtime context, which commits or rolls it back and closes it when it ends (one such
// connection per role and context); with enlist = false it is a new connection that the caller owns.
// Each role ("target", "config", or none) has a connection of its own.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

import java.sql.Connection;

public interface DatabaseConnectionFactory extends ConnectionFactory {

	@Override
	DatabaseEnvironmentEntry getEntry();

	Connection getConnection(boolean enlist) throws EpiBaseException;

	Connection getConnection(String role, boolean enlist) throws EpiBaseException;
}
