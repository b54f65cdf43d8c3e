/*
 * Hands out integer IDs for one table and member name by reserving blocks of keys in the
 * AMT_HIGHESTKEY row of the configuration schema. The public init stores the names, creates the
 * row with HIGHKEY 0 if it is missing, and commits. It then calls aquireResources, which prepares
 * the cached select and update statements and remembers the connection to commit on. newId serves
 * IDs from the reserved range in memory and, when the range runs out, moves the row forward with a
 * compare-and-set update. After releaseResources closes both statements, aquireResources has to
 * run again before the next newId.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Laden und hochzählen "eigener" ID aus HIGHESTKEY-Tabelle mit gecachter PreparedStatement.
 */
class VmHighestKeyGenerator implements IdGenerator {

	private static Logger execLogger = Logger.getLogger("emds.runtime.dbtarget");

	private Connection connection;
	private String schemaname;
	private String tablename;
	private String membername;
	private PreparedStatement selectStatement = null;
	private PreparedStatement updateStatement = null;
	/**
	 * Starting with highestValue 0 and nextValue 1 makes the first newId call reserve a block
	 * before returning anything.
	 */
	private int highestValue = 0;
	private int nextValue = 1;
	private int chunksize;

	private String selectString;

	/**
	 * Builds selectString, which aquireResources later reuses, so this must run before the select
	 * statement is first prepared. The commit comes after both finally blocks, so it only happens
	 * when the check and any insert succeeded.
	 */
	private void init(Connection configConnection) throws SQLException, EpiBaseException  {
		selectString = "select HIGHKEY from " + this.schemaname + ".AMT_HIGHESTKEY ";
		PreparedStatement testQuery = configConnection.prepareStatement(
				selectString + "where TABLENAME = ? and MEMBERNAME = ?");
		try {
			testQuery.setString(1, this.tablename);
			testQuery.setString(2, this.membername);
			ResultSet resultSet = testQuery.executeQuery();
			boolean containsHighkeyRecord = resultSet.next();
			resultSet.close();

			if (!containsHighkeyRecord) {
				String insertString = "insert into "
						+ this.schemaname + ".AMT_HIGHESTKEY (TABLENAME, MEMBERNAME, HIGHKEY)"
						+ "values (?, ?, 0)";
				PreparedStatement insertStatement = configConnection.prepareStatement(insertString);
				try {
					insertStatement.setString(1, this.tablename);
					insertStatement.setString(2, this.membername);
					insertStatement.execute();
				} finally {
					insertStatement.close();
				}
			}
		} finally {
			testQuery.close();
		}
		configConnection.commit();
	}

	/**
	 * Initialisiert den Generator und legt falls nötig den HIGHESTKEY-Eintrag an.
	 * @param configConnection Verbindung zur Konfigurationsdatenbank.
	 * @param schemaName Name des zu verwendenden Schemas.
	 * @param targetInfo Informationen über die Zieldatenbank.
	 * @param tablename Name der Tabelle für die IDs zu generieren sind.
	 * @param autoColumnName Name der Identifikationsspalte.
	 */
	@Override
	public void init(Connection configConnection, Connection targetConnection, String schemaName, DBInfo targetInfo,
			String tablename, String autoColumnName) throws SQLException, EpiBaseException  {

		// Makes init run only once while the statements are open; releaseResources nulls
		// selectStatement, so a later init sets everything up again.
		if (this.selectStatement != null)
			return;
		
		this.schemaname = schemaName ;
		this.tablename = tablename;

		// Column names ending in "_ID", or no name at all, share the member "ID". For example
		// "ORDER_ID" becomes "ID", while "ORDERNO" stays "ORDERNO".
		if (autoColumnName == null || autoColumnName.endsWith("_ID"))
			this.membername = "ID";
		else
			this.membername = autoColumnName;

		// Each successful update reserves 50 keys, so the row is written and committed once per 50
		// IDs.
		this.chunksize = 50;

		init(configConnection);

		aquireResources(configConnection, targetConnection);
	}
	
	@Override
	public void aquireResources(Connection connection, Connection targetConnection) throws SQLException {
		
		// Table and member are bound once here as parameters 2 and 3; newId binds only the new
		// value (1) and the expected old value (4) on each round.
		if (this.updateStatement == null) {
			this.updateStatement = connection.prepareStatement(
					"update " + this.schemaname + ".AMT_HIGHESTKEY set HIGHKEY = ?"
							+ " where TABLENAME = ? and MEMBERNAME = ? and HIGHKEY = ?");
			this.updateStatement.setString(2, this.tablename);
			this.updateStatement.setString(3, this.membername);
		}
		if (this.selectStatement == null) {
			this.selectStatement = connection.prepareStatement(this.selectString
					+ " where TABLENAME = ? and MEMBERNAME = ?");
			this.selectStatement.setString(1, this.tablename);
			this.selectStatement.setString(2, this.membername);
		}
		
		// newId commits on this connection, so it has to be the one the cached statements were
		// prepared on.
		this.connection = connection;
	}

	/**
	 * @return Es wird immer ein Wert geben.
	 */
	@Override
	public int newId() throws SQLException, EpiBaseException {
	
		// Example with an existing row at 300: the update expecting 0 changes no row, the select
		// reads 300 and sets nextValue to 301, and the next round moves 300 to 350 and returns
		// 301.
		while (this.nextValue >= this.highestValue) {
			// Neuen Block allokieren:
			int newHighkey = this.highestValue + this.chunksize;
			execLogger.finest("new HIGHKEY for " + this.tablename + " = " + newHighkey);
			this.updateStatement.setInt(1, newHighkey);
			this.updateStatement.setInt(4, this.highestValue);
	
			// HIGHKEY-Record anpassen:
			if (this.updateStatement.executeUpdate() == 1) {
				this.highestValue = newHighkey;
				this.connection.commit();
				break;
			}
	
			// Concurrency-Konflikt (frühere Hochzählung in höheres Intervall):
			ResultSet resultSet = this.selectStatement.executeQuery();
			if (resultSet.next()) {
				this.highestValue = resultSet.getInt(1);
				this.nextValue = this.highestValue + 1;
			}
			resultSet.close();
		}
	
		// Returns the current value and then advances it. Within one reserved block the IDs are
		// consecutive.
		return this.nextValue++;
	}

	@Override
	public void releaseResources() {
		// Setting the fields to null lets aquireResources prepare fresh statements and lets init
		// run again.
		if (this.selectStatement != null) {
			ResourceHelper.close(this.selectStatement);
			this.selectStatement = null;
		}

		if (this.updateStatement != null) {
			ResourceHelper.close(this.updateStatement);
			this.updateStatement = null;
		}
	}
	
}
