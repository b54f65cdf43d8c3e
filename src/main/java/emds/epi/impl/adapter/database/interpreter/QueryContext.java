package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import java.sql.Connection;

/**
 * The state of one run of database statements: the variables and the connection.
 */
public class QueryContext {

	private final LocalVars								variables;
	private final Connection							connection;
	private final Reference<DatabaseEnvironmentEntry>	database;
	/**
	 * Handed to the message store when messages are built from selects.
	 */
	private final boolean								optimizeForMassData;

	public QueryContext(LocalVars variables, Connection connection, Reference<DatabaseEnvironmentEntry> database,
			boolean optimizeForMassData) {
		// This class never closes the connection; whoever created it does.
		this.variables = variables;
		this.connection = connection;
		this.database = database;
		this.optimizeForMassData = optimizeForMassData;
	}

	/**
	 * @return the variables of the run: the parameters of the channel
	 */
	public VariableContainer getExtVariables() {
		return variables;
	}

	public Connection getConnection() {
		return connection;
	}

	public Reference<DatabaseEnvironmentEntry> getDatabase() {
		return database;
	}

	public boolean isOptimizeForMassData() {
		return optimizeForMassData;
	}
}
