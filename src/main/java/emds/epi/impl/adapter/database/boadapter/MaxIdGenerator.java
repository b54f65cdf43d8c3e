/*
 * Produces new integer keys for a table by reading the current maximum of the key column and
 * adding one. init builds the SELECT text from the column and table names passed through
 * DBInfo.makeSQLName, with the schema in front when one is given, and then prepares it through
 * aquireResources. newId runs the query, and releaseResources closes the statement so that a later
 * aquireResources can prepare it again.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class reads the current maximum value of a column that must be
 * a unique key
 */
public class MaxIdGenerator implements IdGenerator {
	private String selectString;
	private PreparedStatement selectStatement;

	@Override
	public void init(Connection configConnection, Connection targetConnection, String schemaName, DBInfo targetInfo, String tablename, String autoColumnName) throws SQLException, EpiBaseException {
		// A repeated init is ignored while the statement is still prepared, so the query text is
		// built only once per prepared statement.
		if (selectStatement != null) {
			return;
		}

		String column = targetInfo.makeSQLName(autoColumnName);
		String table = targetInfo.makeSQLName(tablename);
		if (schemaName != null && !schemaName.isEmpty()) {
			selectString = String.format("select max(%s) from %s.%s", column, schemaName, table);
		} else {
			selectString = String.format("select max(%s) from %s", column, table);
		}

		aquireResources(configConnection, targetConnection);
	}

	@Override
	public void aquireResources(Connection connection, Connection targetConnection) throws SQLException {
		if (selectStatement == null) {
			// The statement is prepared on the target connection; the first connection argument is
			// not used here.
			selectStatement = targetConnection.prepareStatement(selectString);
		}
	}

	@Override
	public int newId() throws SQLException, EpiBaseException {
		int value = 0;

		ResultSet resultSet = selectStatement.executeQuery();
		if (resultSet.next()) {
			// An empty table yields SQL NULL, which getInt reads as 0, so the first id is 1; a
			// maximum of 41 gives 42.
			value = resultSet.getInt(1);
		}
		resultSet.close();

		return value + 1;
	}

	@Override
	public void releaseResources() {
		if (selectStatement != null) {
			ResourceHelper.close(selectStatement);
			selectStatement = null;
		}
	}
}
