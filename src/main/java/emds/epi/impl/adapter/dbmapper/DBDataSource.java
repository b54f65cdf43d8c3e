package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * reads source records from database tables
 * 
 * 
 */
public class DBDataSource extends DataSource {
	private DBMapper m_mapper;

	/**
	 * a map to associate column names with their JDBC types
	 */
	private HashMap<String, Integer> sourceColumnTypes;

	/**
	 * the name of the source table from which this mapping will read data
	 */
	private String sourceTableName;

	/**
	 * a list of the columns to order the source table with. It can be null
	 */
	private String[] orderColumns;

	/**
	 * a text to order the source table with. It can be null
	 */
	private String orderText;

	/**
	 * the database connection to read table column information from
	 */
	private Connection sourceCon;

	/**
	 * the database schema name from which this mapping will read data
	 */
	private String sourceSchemaName;

	/**
	 * the statement to execute the select string with
	 */
	private Statement selectStatement;

	/**
	 * the select string for this tabel's column data
	 */
	private String selectString;

	/**
	 * the JDBC-result set for this tabel's column data
	 */
	private ResultSet resultSet;

	/**
	 * a second statement, closed on release
	 */
	private Statement selectStatement2;
	/**
	 * True while selectString matches the current filter; setFilter rebuilds the text only when
	 * this is false.
	 */
	private boolean statementsCreated = false;

	DBDataSource(DBMapper owner, String tablename, String[] orderColumns,
			String orderText) {
		m_mapper = owner;
		sourceTableName = tablename;
		sourceColumnTypes = new HashMap<String, Integer>();

		this.orderColumns = orderColumns;
		this.orderText = orderText;
	}

	private void appendFilter(StringBuilder sb) {
		if (sourceFilter == null)
			return;
		sb.append(" where ");
		sb.append(sourceFilter);
	}

	/**
	 * Forces the next prepare to fetch the connection and create new statements. Cached column
	 * types are kept.
	 */
	public void reset() {
		sourceIsPrepared = false;
		selectStatement = null;
		selectStatement2 = null;
	}

	/**
	 * sets/(re)creates the select string
	 * 
	 * @param columnMappings
	 *            the ArrayList with all mapping informations for the source and
	 *            target table
	 * @param filter
	 *            the filter string to select the source records
	 * @param arguments
	 *            the call parameter for the filter
	 * @throws TechnicalException
	 *             (e.g. wrong parameter)
	 */
	public void setFilter(List<ColumnMapping> columnMappings, String filter,
			VariableContainer arguments) throws TechnicalException {
		// Arguments are substituted before the comparison, so the same filter with new argument
		// values rebuilds the select.
		filter = Mapping.replaceArgs(filter, arguments);

		// The select is rebuilt on any change of filter, including null to non-null and back. Two
		// nulls count as equal.
		if (sourceFilter == null && filter != null
				|| sourceFilter != null && !sourceFilter.equals(filter)) {
			statementsCreated = false;
		}

		if (statementsCreated)
			return;

		sourceFilter = filter;

		StringBuilder selectText = new StringBuilder(500);
		LinkedHashSet<String> exprList = new LinkedHashSet<String>();

		// the order by clause is built first with the selectText StringBuilder
		if (orderText != null) {
			selectText.append(" order by ");
			selectText.append(orderText);
		}
		// The order clause is kept aside and appended after the where clause, the position SQL
		// requires.
		String orderByString = selectText.toString();
		selectText.setLength(0);

		selectText.append("select ");
		// The set keeps first-seen order and drops duplicates, so a column needed by several
		// mappings is selected once.
		for (ColumnMapping columnMapping : columnMappings) {
			columnMapping.appendSourceName(exprList);
		}
		Iterator<String> exprIterator = exprList.iterator();
		if (exprIterator.hasNext()) {
			String sourceName = exprIterator.next();
			selectText.append(sourceName);
		}
		while (exprIterator.hasNext()) {
			selectText.append(", ");
			String sourceName = exprIterator.next();
			selectText.append(sourceName);
		}
		selectText.append(" from ");
		// sourceSchemaName is set by prepare, so prepare must run before the first setFilter.
		selectText.append(sourceSchemaName);
		selectText.append('.');
		selectText.append(sourceTableName);
		appendFilter(selectText);
		selectText.append(orderByString);
		selectString = selectText.toString();
		execLogger.config(selectString);

		statementsCreated = true;
	}

	/**
	 * prepares the select statement; this includes reading the JDBC metadata
	 * for the source table
	 * 
	 * @param columnMappings
	 *            the ArrayList with all mapping informations for the source and
	 *            target table
	 * @throws EpiBaseException
	 *             if the database cannot be read or a column is missing
	 * @throws SQLException
	 */
	public void prepare(List<ColumnMapping> columnMappings)
			throws SQLException, EpiBaseException {
		// Prepare runs once until reset or release clears the flag.
		if (sourceIsPrepared)
			return;

		sourceCon = m_mapper.getSourceCon();
		sourceSchemaName = m_mapper.getSourceSchemaName();

		if (selectStatement == null) {
			selectStatement = sourceCon.createStatement();
		}

		// Column types are read once per instance and survive reset and release.
		if (sourceColumnTypes.isEmpty()) {
			// first time for this source table

			DatabaseMetaData sourceMeta = sourceCon.getMetaData();
			String databaseProductName = sourceMeta.getDatabaseProductName();
			configLogger.finer("source database product name is "
					+ databaseProductName);
			// For these products, metadata columns are read by position. In JDBC getColumns,
			// position 4 is COLUMN_NAME and position 5 is DATA_TYPE.
			boolean useColumnIndex = databaseProductName.indexOf("DB2") >= 0
					|| databaseProductName.indexOf("SAS") >= 0;

			configLogger.fine("get column types for source table "
					+ sourceTableName);
			// Schema and table names are passed as JDBC name patterns, so their case must match
			// how the database stores them.
			ResultSet columnInfo = sourceMeta.getColumns(null, sourceSchemaName,
					sourceTableName, null);

			// read all column informations from database

			while (columnInfo.next()) {
				String columnName = useColumnIndex ? columnInfo.getString(4)
						: columnInfo.getString("COLUMN_NAME");
				int columnType = useColumnIndex ? columnInfo.getInt(5)
						: columnInfo.getInt("DATA_TYPE");

				sourceColumnTypes.put(columnName, new Integer(columnType));
			}

			columnInfo.close();
		}
		// An empty result means the schema or table was not found under these names.
		if (sourceColumnTypes.isEmpty()) {
			StringBuilder message = new StringBuilder(200);
			message.append("no column info found for ");
			message.append(sourceSchemaName);
			message.append('.');
			message.append(sourceTableName);
			DBMapper.configError(message.toString());
		}
		// Every mapping checks its source column; the first unknown one throws SQLState 42703.
		for (ColumnMapping columnMapping : columnMappings) {
			columnMapping.setSourceColumnType(sourceColumnTypes);
		}
		if (orderColumns != null) {
			for (int i = 0; i < orderColumns.length; i++) {
				String columnName = orderColumns[i];
				if (!sourceColumnTypes.containsKey(columnName)) {
					throw new SQLException("unknown order column " + columnName,
							"42703");
				}
			}
		}
		// Set only after all checks pass, so a failed prepare is retried on the next call.
		sourceIsPrepared = true;
	}

	/**
	 * opens the JDBC result set for this tabel's data
	 * 
	 * @throws Exception
	 */
	public void open() throws Exception {
		// Requires prepare (for the statement) and setFilter (for the text) to have run.
		resultSet = selectStatement.executeQuery(selectString);
	}

	/**
	 * closes the JDBC result set for this tabel's data
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception {
		resultSet.close();
	}

	public void release() {
		try {
			// Close errors are ignored, and reset always runs, so the next prepare starts from
			// scratch.
			if (selectStatement != null) {
				selectStatement.close();
			}
			if (selectStatement2 != null) {
				selectStatement2.close();
			}
		} catch (SQLException se) {
		}
		reset();
	}

	/**
	 * sets the JDBC result set to the next element
	 * 
	 * @throws Exception
	 */
	public boolean next() throws Exception {
		return resultSet.next();
	}

	/**
	 * gets the in sourceColumnName named value as an Object out of the JDBC
	 * result set
	 * 
	 * @throws Exception
	 */
	public Object getObject(String sourceColumnName) throws Exception {
		// Looked up by label, so the name must match an entry of the select list built in
		// setFilter.
		return resultSet.getObject(sourceColumnName);
	}

	/**
	 * gets the in sourceColumnName named value as an timestamp out of the JDBC
	 * result set
	 * 
	 * @throws Exception
	 */
	public Timestamp getTimestamp(String sourceColumnName) throws Exception {
		return resultSet.getTimestamp(sourceColumnName);
	}

	/**
	 * gets the in sourceColumnName named value as a string out of the JDBC
	 * result set
	 * 
	 * @throws Exception
	 */
	public String getString(String sourceColumnName) throws Exception {
		return resultSet.getString(sourceColumnName);
	}

}
