/*
 * Handles the script statement "commit transaction". parse builds it, init stores the connection,
 * and execute commits that connection, so init has to run before execute.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public class CommitStatement extends AbstractStatement {

	/**
	 * Set only by init. It stays null until init is called.
	 */
	private DBConnection connection;

	@Override
	public void execute(BoMappingContext context) throws SQLException {
		connection.commit();
	}
	
	@Override
	public void init(DBConnection connection, String scenarioId) throws SQLException {
		this.connection = connection;
	}
	
	/**
	 * Write the original script.
	 */
	public void writeTo(StringBuilder builder) {
		builder.append("commit transaction");
	}

	public static CommitStatement parse(TriggerParser source, String stopToken) throws SyntaxException {
		// Returns null when the next keyword is not commit, so the caller can try other statement
		// kinds. Once commit has been read, a missing "transaction" is a syntax error.
		if (!source.readKeyword("commit")) {
			return null;
		}
		source.expect("transaction");
		return new CommitStatement();
	}
}
