package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.util.type.Parameter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds SQL statements for table definitions of a database.
 */
public class ScriptBuilder {

	/** DatabaseEnvironmentEntry for the used database */
	private final DatabaseEnvironmentEntry		dbEntry;


	/** Caches the database metadata */
	private final DBInfo						dbInfo;

	
	
	/**
	 * Creates a new ScriptBuilder instance.
	 * 
	 * @param databaseFactory Used to create a Connection instance.
	 * @throws EpiBaseException
	 */
	public ScriptBuilder(DatabaseConnectionFactory databaseFactory) throws EpiBaseException {
		// Database metadata is read once here and cached in dbInfo for all later statements.
		dbEntry = databaseFactory.getEntry();
		String schemaName = dbEntry.getSchema();
		dbInfo = new DBInfo(schemaName);
		Connection dbConnection = databaseFactory.getConnection(true);
		try {
			DatabaseMetaData	metaData;
			metaData = dbConnection.getMetaData();
			dbInfo.setDBProperties(metaData);
		} catch (SQLException e) {
			throw new TechnicalException("failed to get meta data from database", e, true);
		}
	}

	
	/**
	 * Table and column names go through dbInfo. The schema prefix is appended elsewhere without
	 * this quoting.
	 */
	private Object quoteName(String name) {
		return dbInfo.makeSQLName(name);
	}
	
	
	
	/**
	 * Returns a Java variable name for a given database name.<br>
	 * Drops all characters that are not valid in a Java identifier.<br>
	 * 
	 * @param databaseName Name of the column - retrieved from metadata describing the database.
	 * @return Name usable as a Java variable name. 
	 */
	public static String makeJavaVariableName(String databaseName) {
		// An empty name throws at charAt(0), so databaseName must be non-empty.
		int namelen = databaseName.length();
		StringBuilder nameBuilder = new StringBuilder(namelen*2);
		int index;
		// An invalid first character is dropped, not replaced. "1st-Name" becomes "stName", and a
		// name made only of invalid characters becomes "".
		char firstChar = databaseName.charAt(0);
		if (Character.isJavaIdentifierStart(firstChar)) {
			nameBuilder.append(firstChar);
		}
		for (index = 1; index < namelen; index++) {
			char ch = databaseName.charAt(index);
			if (Character.isJavaIdentifierPart(ch)) {
				nameBuilder.append(ch);
			}
		}
		return nameBuilder.toString();
	}

	
	/**
	 * Generates a delete statement for the table.<br>
	 * The statement contains parameters for the key columns, other columns will not be set!<br>
	 * 
	 * @param def The table definition.
	 * @param keyColumns The key columns used in the where condition.
	 * @return The SQLStatement instance.
	 */
	public SQLStatement createDeleteStatement(TableDefinition def, Set<ColumnDefinition> keyColumns) {
		StringBuilder 		statement = new StringBuilder();
		List<Expression>	expression = new ArrayList<Expression>();
		boolean				needSeperator = false;
		
		statement.append("delete from ");
		// The schema prefix is added only when it is non-empty.
		String schema = dbEntry.getSchema();
		if( null != schema && schema.length() > 0 ) {
			statement.append(schema).append('.');
		}
		statement.append(quoteName(def.getTableName()));
		
		statement.append(" where ");
		// keyColumns must be non-empty, or the text ends in " where ". The same loop appends each
		// "?" and its expression, so bind order follows the Set's iteration order.
		for (ColumnDefinition column : keyColumns) {
			if( needSeperator )
				statement.append(" and ");
			statement.append(quoteName(column.getColumnName()));
			statement.append(" = ?");
			// The parameter is looked up by the Java-safe form of the column name.
			expression.add(new Expression(makeJavaVariableName(column.getColumnName()), "Java"));
			needSeperator = true;
		}

		SQLStatement deleteStmt = new SQLStatement(-1, -1, statement.toString());
		deleteStmt.addParameters(expression);
		return deleteStmt;
	}

	
	/**
	 * Generates an update table statement.<br>
	 * The statement contains parameters for the key columns, other columns will not be set!<br>
	 * 
	 * Example:<br>
	 *  <code>update table set <i>commitAction</i> where <i>keycolumn1</i> = ? and <i>keycolumn2</i> = ?</code>
	 *  
	 * @param def The TableDefinition of the updated table.
	 * @param commitAction The SQL part between the keyword <code>set</code> and the keyword <code>where</code>.<br>
	 * @param keyColumns The key columns used as input parameters in the where condition.
	 * @return The SQLStatement instance.
	 */
	public SQLStatement createUpdateStatement(TableDefinition def, String commitAction, Set<ColumnDefinition> keyColumns) {
		StringBuilder 		statement = new StringBuilder();
		List<Expression>	expressions = new ArrayList<Expression>();
		boolean				needSeperator = false;
		
		statement.append("update ");
		
		String schema = dbEntry.getSchema();
		if( null != schema && schema.length() > 0 ) {
			statement.append(schema).append('.');
		}
		statement.append(quoteName(def.getTableName()));
		statement.append(" set ");
		// commitAction is inserted verbatim. Only the key-column "?" marks receive expressions
		// here.
		statement.append(commitAction);
		
		statement.append(" where ");
		for (ColumnDefinition column : keyColumns) {
			if( needSeperator )
				statement.append(" and ");
			statement.append(quoteName(column.getColumnName()));
			statement.append(" = ?");
			expressions.add(new Expression(makeJavaVariableName(column.getColumnName()), "Java"));
			needSeperator = true;
		}

		SQLStatement updateStmt = new SQLStatement(-1, -1, statement.toString());
		updateStmt.addParameters(expressions);
		return updateStmt;
	}
	

	
	/**
	 * Creates a <code>polling select statement</code>.<br>
	 * 
	 * If waitCondition is non <code>null</code> a where condition will be added to parameter <code>waitCondition</code>.
	 *
	 * @param def The table definition.
	 * @param waitCondition Optional where condition.
	 * @param orderColumns Optional order by columns.
	 * @return The SQLSelectStatement instance.
	 */
	public SQLSelectStatement createPollingStatement(TableDefinition def, String waitCondition, String orderColumns) {
		StringBuilder baseStatement = createSelectFromTableDefinition(def);
		// waitCondition and orderColumns are inserted verbatim, and no parameters are added for
		// them.
		if( waitCondition != null ) {
			baseStatement.append(" where ");
			baseStatement.append(waitCondition);
		}
		if( orderColumns != null ) {
			baseStatement.append(" order by ");
			baseStatement.append(orderColumns);
		}
		SQLSelectStatement sqlStatement = new SQLSelectStatement(-1, -1, baseStatement.toString(), def.getColumns());
		sqlStatement.setIntoName(def.getTableName());
		// Child tables are added recursively with their own join parameters.
		for (TableDefinition child : def.getChildTables()) {
			sqlStatement.addChildStatement(createChildFromTableDefinition(child));
		}
		
		return sqlStatement;		
	}
	

	/**
	 * Create sql statement to select a blob message from a table.<br>
	 * 
	 * @param table Tablename
	 * @param column Columnname
	 * @param wherePart Optional, a where part
	 * @return SQLStatement instance
	 */
	public SQLStatement createBlobSelectMessage(String table, String column, String wherePart) {
		// The statement starts with empty text, and the full select is attached as a suffix.
		SQLStatement sqlStatement = new SQLStatement(-1, -1, "");
		StringBuilder	statementBuilder = new StringBuilder();
		statementBuilder.append("select ");
		statementBuilder.append(quoteName(column));
		statementBuilder.append(" from ");
		String schema = dbEntry.getSchema();
		if( null != schema && schema.length() > 0 ) {
			statementBuilder.append(schema).append('.');
		}
		statementBuilder.append(quoteName(table));
		String statement = StatementHelper.getSelectStatement(statementBuilder, wherePart);
		sqlStatement.addSuffix(statement);
		// Parameters come from wherePart, the same text passed to getSelectStatement.
		StatementHelper.addParameters(sqlStatement, wherePart);
		return sqlStatement;		
	}

	
	/**
	 * Selects the table and all assigned child tables.<br>
	 * 
	 * @param def The table definition.
	 * @param parameters Not used.
	 * @return The SQLSelectStatement instance.
	 */
	public SQLSelectStatement createSelectStatement(TableDefinition def, List<Parameter> parameters) {
		// The parameters argument is not used. The where part and its parameters come from def.
		StringBuilder baseStatement = createSelectFromTableDefinition(def);
		String statement = StatementHelper.getSelectStatement(baseStatement, def.getWherePart());
		SQLSelectStatement sqlStatement = new SQLSelectStatement(-1, -1, statement, def.getColumns());
		sqlStatement.setIntoName(def.getTableName());
		StatementHelper.addParameters(sqlStatement, def.getWherePart());
		
		for (TableDefinition child : def.getChildTables()) {
			sqlStatement.addChildStatement(createChildFromTableDefinition(child));
		}
		
		return sqlStatement;
	}
	
	private StringBuilder createSelectFromTableDefinition(TableDefinition def) {
		StringBuilder	statement = new StringBuilder();
		boolean			needSeperator = false;
		
		statement.append("select ");
		// Columns are comma separated in getColumns order. SQLSelectStatement receives the same
		// list, so result positions match.
		for (ColumnDefinition column : def.getColumns()) {
			if( needSeperator )
				statement.append(",");
			statement.append(quoteName(column.getColumnName()));
			needSeperator = true;
		}
		statement.append(" from ");
		String schema = dbEntry.getSchema();
		if( null != schema && schema.length() > 0 ) {
			statement.append(schema).append('.');
		}
		statement.append(quoteName(def.getTableName()));
		return statement;
	}
	
	
	
	private SQLSelectStatement createChildFromTableDefinition(TableDefinition def) {
		StringBuilder baseStatement = createSelectFromTableDefinition(def);
		boolean	needSeperator = false;
		
		// Each foreign key adds "? = detailColumn", e.g. "where ? = ORDER_ID". Both loops over
		// getForeignKey must keep the same order so each "?" binds the matching parent column.
		for (FKAssignment foreignKey : def.getForeignKey()) {
			if( needSeperator )
				baseStatement.append(" and ");
			else
				baseStatement.append(" where ");
			baseStatement.append("? = ");
			baseStatement.append(quoteName(foreignKey.getDetailColumn().getColumnName()));
			needSeperator = true;
		}
		
		// The where part follows the join conditions. Any "?" in it gets no parameter here.
		if( def.getWherePart() != null && def.getWherePart().length() > 0 ) {
			if( needSeperator )
				baseStatement.append(" and ");
			else
				baseStatement.append(" where ");
			baseStatement.append(def.getWherePart());
			needSeperator = true;		
		}
		
		SQLSelectStatement sqlStatement = new SQLSelectStatement(-1, -1, baseStatement.toString(), def.getColumns());
		sqlStatement.setIntoName(def.getTableName());
		for (FKAssignment foreignKey : def.getForeignKey()) {
			// "Join" expressions name the parent column, e.g. ID, whose value binds the child's
			// "?".
			sqlStatement.addParameter(new Expression(makeJavaVariableName(foreignKey.getParentColumn().getColumnName()), "Join"));
		}
		for (TableDefinition child : def.getChildTables()) {
			sqlStatement.addChildStatement(createChildFromTableDefinition(child));
		}
		
		return sqlStatement;		
	}

}
