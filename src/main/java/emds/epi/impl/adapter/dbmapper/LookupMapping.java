/*
 * Fills a destination column or variable with a foreign ID found by matching join expressions
 * against a lookup table in either the source or the destination schema. Each join expression is
 * either a literal, filled in by setArguments, or a source column name read from each row. prepare
 * builds and prepares a parameterised select, then fetchValue runs lookup per row and stores the
 * result in foreignId. When keyTable is set, the map answers instead of the query. The
 * destination's current value is held in targetValue so changes can be detected, recorded and
 * written back.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * LookupMapping handles key mappings for foreign keys.
 *
 */
public class LookupMapping extends ColumnMapping {

	protected Mapping mapping=null;
	
	protected String columnname ;

	protected String tablename ;

	protected String schemaname ;
	
	protected boolean lookupSource; // true: lookup table in source schema, false: lookup table in dest schema

	protected String lookupStatementText;

	protected PreparedStatement lookupStatement=null;

	/**
	 * Lookup-table columns matched by position against sourceExpressions; the i-th name gets the
	 * i-th query parameter.
	 */
	protected String[] foreignColumnNames ;
	
	/**
	 * Each entry is a source column name or a literal; its first character decides which, as in
	 * isLiteral.
	 */
	protected String[] sourceExpressions ;
	
	/**
	 * Parsed literal per position, filled by setArguments; lookup reads only the entries at
	 * literal positions.
	 */
	protected Object[] literalValues;

	/**
	 * SQL type per join expression from setSourceColumnType; CHAR values are right-trimmed in
	 * lookup.
	 */
	protected int[] sourceColumnTypes ;
	
	/**
	 * Current row's join values in order, rebuilt by each lookup and used both as the keyTable key
	 * and in log messages.
	 */
	private List<Object> sourceValues;
	
	/**
	 * Starts null here; while it stays null every lookup goes to the database.
	 */
	protected Map<List<Object>,Object> keyTable;	// mapping from source values to foreign ID 

	/**
	 * Result of the latest lookup; null when a join value was null, no row matched, or the matched
	 * column was null.
	 */
	private Object foreignId;
	
	/**
	 * Destination value from initTargetValue or copied from foreignId by setTargetValueFromSource;
	 * this is what assignValue and setUpdateValue write.
	 */
	private Object targetValue;
		
	/**
	 * Rows whose lookup gave no ID since the last prepare, reported by logErrors.
	 */
	protected int missingForeignKeyCount=0;
	
	/**
	 * Constructor
	 * @param mapping the top-level instance
	 * @param lookupSource true: lookup table in source schema, false: lookup table in dest schema
	 * @param destColumnName  name of the column or table where we assign the looked up value
	 * @param destVarName 	  name of the variable where we assign the looked up value
	 * @param columnname      name of the column where to get the looked up ID from the lookup table (this implies that this IS a column mapping)
	 * @param tablename       name of the table where we are looking up
	 * @param lookupColumnNames the join columns in the lookup table
	 * @param joinColumnNames the join columns in the source table
	 */
	public LookupMapping(Mapping mapping, boolean lookupSource, String destColumnName, String destVarName,
			             String columnname, String tablename, String[]lookupColumnNames, String[]joinColumnNames) {
		
		super(destColumnName, destVarName);

		this.mapping = mapping;
		
		this.lookupSource = lookupSource;
		
		this.columnname = columnname ;
		
		this.tablename = tablename ;
		
		foreignColumnNames = lookupColumnNames ;
		
		sourceExpressions = joinColumnNames ;
		

		// lookup, buildLookupStatement and handleNullValue walk both name arrays by the same
		// index, so their lengths need to match.
		int columnCount = sourceExpressions.length;
		sourceColumnTypes = new int[columnCount];
		literalValues = new Object[columnCount];
		sourceValues = new ArrayList<Object>(columnCount);

		keyTable = null;
		
	}
		
	/**
	 * Literal positions get VARCHAR or INTEGER by first character; column names come from the map,
	 * and an unknown name marks its slot CHAR and throws SQLException with state 42703, leaving
	 * later slots unset.
	 */
	public void setSourceColumnType(HashMap<String, Integer> sourceColumnTypeMap) throws SQLException  {
		Integer iType;
		for (int i=0; i<sourceExpressions.length; i++) {
			String sourceColumnName = sourceExpressions[i];
			char first = sourceColumnName.charAt(0);
			if (first == '\'') {
				sourceColumnTypes[i] = Types.VARCHAR;
			}
			else if (Character.isDigit(first)) {
				sourceColumnTypes[i] = Types.INTEGER;
			}
			else {
				iType = sourceColumnTypeMap.get(sourceColumnName);
				if (iType == null) {
					sourceColumnTypes[i] = Types.CHAR;
				    throw new SQLException("unknown column "+sourceColumnName, "42703");
				}
				else {
					sourceColumnTypes[i] = iType.intValue();
				}
			}
		}

	}
	
	/**
	 * A leading quote or digit marks a literal; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private static boolean isLiteral(String expr) {
		char first=expr.charAt(0);
		return (first == '\'' ) || Character.isDigit(first);
	}
	
	/**
	 * Adds one warning, such as "3  null values for column X", only when some lookup found no ID
	 * since prepare.
	 */
	public void logErrors() {
		super.logErrors();
		if (missingForeignKeyCount == 0) return;

		StringBuilder messageBuffer = new StringBuilder(100);
		messageBuffer.append(missingForeignKeyCount);
		messageBuffer.append("  null values for column ");
		messageBuffer.append(destColumnName);
		String text = messageBuffer.toString();
		execLogger.warning(text);
	}

	/**
	 * Builds e.g. "no record found in source table S.T for A = 1 and B = x"; logged as severe only
	 * when requiresValue is true, otherwise at fine level. Relies on schemaname set by prepare.
	 */
	private void handleNullValue(String message) {
		StringBuilder buffer = new StringBuilder(200);
		buffer.append(message);
		buffer.append(" found in ");
		buffer.append(lookupSource?"source":"target");
		buffer.append(" table ");
		buffer.append(schemaname);
		buffer.append('.');
		buffer.append(tablename);
		buffer.append(" for ");
		for (int i=0; i<foreignColumnNames.length; i++) {
			if (i>0)
				buffer.append(" and ");
			String foreignColumnName = foreignColumnNames[i];
			buffer.append(foreignColumnName);
			buffer.append(" = ");
			buffer.append(sourceValues.get(i));
		}
		String text = buffer.toString();
		if (this.requiresValue()) {
			execLogger.severe(text);
		}
		else {
			execLogger.fine(text);
		}
	}
	
	/**
	 * For lookup columns A and B this yields "select C from S.T where A = ? and B = ?"; schemaname
	 * must be set first, which prepare does.
	 */
	protected String buildLookupStatement() {
		StringBuilder statement = new StringBuilder(100);
		statement.append("select ");
		statement.append(columnname);
		statement.append(" from ");
		statement.append(schemaname);
		statement.append('.');
		statement.append(tablename);
		statement.append(" where ");
		for (int i=0; i<foreignColumnNames.length; i++) {
			if (i>0)
				statement.append(" and ");
			 String foreignColumnName = foreignColumnNames[i];
			 statement.append(foreignColumnName);
			 statement.append(" = ?");
		}
		return statement.toString();
	}
	
	/**
	 * Only invalidates preparation when the lookup table is in the destination schema, so the next
	 * prepare rebuilds the statement.
	 */
	public void resetDest() {
		if (lookupSource == false)
			isPrepared = false;
	}

	/**
	 * Only invalidates preparation when the lookup table is in the source schema.
	 */
	public void resetSource() {
		if (lookupSource == true)
			isPrepared = false;
	}

	/**
	 * Runs once until reset: clears both error counters, picks the schema by lookupSource and
	 * prepares the query through the mapping. If preparing throws, isPrepared stays false and a
	 * later call retries.
	 */
	public void prepare() throws EpiBaseException, SQLException {
		if (isPrepared) return;	// already OK
		missingForeignKeyCount = 0;
		nullKeyCount = 0;
		schemaname = lookupSource? mapping.getSourceSchemaName(): mapping.getDestSchemaName();
		lookupStatementText = buildLookupStatement();
		execLogger.info(lookupStatementText);
		lookupStatement = mapping.prepareStatement(lookupSource, lookupStatementText);
		
		isPrepared=true;	// success
	}

	/**
	 * Substitutes arguments into every join expression and parses the result like a literal; a
	 * null result, or one starting with neither quote nor digit, stores null.
	 */
	public void setArguments(VariableContainer arguments) throws TechnicalException {
		String replacement;
		Object value;
		char first;
		for (int i=0; i<sourceExpressions.length; i++) {
			String sourceExpr = sourceExpressions[i];
			replacement = Mapping.replaceArgs(sourceExpr, arguments);
			value = null;
			if (replacement != null) {
				first = replacement.charAt(0);
				if (first == '\'') {
					value = replacement.substring(1, replacement.length()-1);
				}
				else if (Character.isDigit(first)) {
					value = new Integer(replacement);
				}
			}
			literalValues[i] = value;
		}
	}	
	
	public void parseVariables(DBMapper mapper) {
		super.parseVariables(mapper);
		for (String sourceExpr: sourceExpressions) {
			Mapping.parseVariables(sourceExpr, mapper);
		}
	}

	/**
	 * Adds only the column-name join expressions, so the set receives names to read from the row
	 * and never literals.
	 */
	public void appendSourceName(LinkedHashSet<String> exprList) {
		for (int i=0; i<sourceExpressions.length; i++) {
			String sourceExpr=sourceExpressions[i];
			if (!isLiteral(sourceExpr)) {	
				exprList.add(sourceExpr);
			}
		}
	}

	/**
	 * Only change-logging mappings add their column; returning true tells the caller a separator
	 * is needed before the next name.
	 */
	public boolean appendDestColName(StringBuilder targetSelect, boolean writeSeparator) {
		if (logsChanges()) {
			if (writeSeparator)
				targetSelect.append(", ");
			targetSelect.append(destColumnName);
			return true;
		}
		return false;
	}

	public void initTargetValue() throws SQLException {
		targetValue = null;
	}
	
	/**
	 * When changes are logged, reads the destination value at columnIndex and right-trims CHAR
	 * values so they compare equal to trimmed IDs; otherwise clears it. Returns whether a column
	 * was consumed, matching appendDestColName.
	 */
	public boolean initTargetValue(ResultSet targetRecords, int columnIndex) throws SQLException {
		if (logsChanges()) {
			targetValue = targetRecords.getObject(columnIndex);
			if (destColumnType == Types.CHAR) {
			  String strValue = (String)targetValue;
			  targetValue = MappingFunctions.rtrim(strValue);	
			}
			return true;
		}
		else {
			initTargetValue();
			return false;
		}
	}

	public String getTargetStringValue() {
		return (String)targetValue;
	}
	
	/**
	 * A null targetValue makes this throw NullPointerException.
	 */
	public int getTargetIntValue() {
		Number numberValue = (Number)targetValue;
		return numberValue.intValue();
	}

	public void recordValues(History history) {
		if (logsChanges())
			history.check(attributeName, targetValue, foreignId);
	}
	
	/**
	 * Null against null counts as unchanged; an Integer 5 against a Long 5 counts as changed,
	 * since equals also compares the type.
	 */
	boolean valueHasChanged() {
		if (foreignId == null)
			return targetValue != null;
		else
			return !foreignId.equals(targetValue);
	}

	/**
	 * Returns false when no ID was found, counting the miss and, for key destination columns,
	 * nullKeyCount as well.
	 */
	public boolean fetchValue(DataSource sourceRow) throws Exception {
		lookup(sourceRow);
		if (foreignId == null) {
			missingForeignKeyCount++;
			if (this.destIsKey) nullKeyCount++;
			return false;			
		}
		else {
			return true;
		}
	}
	
	/**
	 * Writes targetValue, not foreignId, so setTargetValueFromSource must run first to assign a
	 * fresh lookup result; returns whether the variable's value changed.
	 */
	public boolean assignValue(VariableContainer varset) {
		Object oldValue;
		oldValue = varset.getVariable(destVarName);
		varset.setVariable(destVarName, targetValue);
		if (oldValue == null)
			return targetValue != null;
		else
			return !oldValue.equals(targetValue);
	}

	private void lookup(DataSource sourceRow) throws Exception {

		boolean nullSourceValue=false;
		Object value;
		// Rebuilt in join order for each row.
		sourceValues.clear();
		for (int i=0; i<sourceExpressions.length; i++) {
			String sourceExpr = sourceExpressions[i];
			if (isLiteral(sourceExpr)) {
				value = literalValues[i];
			}
			else {
			  value = sourceRow.getObject(sourceExpr);
			}
			if (value != null) {
				// Right-trimming padded CHAR values lets them match query parameters and equal
				// keyTable entries.
				if (sourceColumnTypes[i] == Types.CHAR) {
					String strValue = (String)value;
					value = MappingFunctions.rtrim(strValue);	
				}
			}
			else {
			  nullSourceValue = true;
			  execLogger.warning("null value for lookup column "+sourceExpr);
			}
			sourceValues.add(value);
		}
		
		// Cleared before the early return, so a null join value gives no ID without querying.
		foreignId = null;
		
		if (nullSourceValue) return;
		
		// The ArrayList key matches element by element with equals, so value types must agree with
		// the map's keys.
		if (keyTable != null) {
			foreignId = keyTable.get(sourceValues);
			if (foreignId==null) {
				handleNullValue("no value");
			}
			return;
		}
			
		Object lookupParameterValue;
		
		// Parameters bind from 1 in join order, matching the placeholder order in
		// buildLookupStatement.
		for (int i=0; i<sourceExpressions.length; i++) {
			lookupParameterValue = sourceValues.get(i);
			lookupStatement.setObject(i+1, lookupParameterValue);
		}

		ResultSet resultSet = lookupStatement.executeQuery();
		// Only the first matching row is used.
		if (resultSet.next()) {
			  foreignId = resultSet.getObject(1);
			  if (foreignId == null) {
				  handleNullValue("null value");
			  }
		}
		else {
			  handleNullValue("no record");
		}
		resultSet.close();
	}

	/**
	 * Appends a value only when the base class wrote the column name; takeTargetValue picks the
	 * stored destination value over the fresh lookup result.
	 */
	public boolean appendColumnNameAndValue(StringBuilder text, boolean markKeys, boolean takeTargetValue) {
		if (!super.appendColumnNameAndValue(text, markKeys, takeTargetValue)) return false;
		text.append(takeTargetValue?targetValue:foreignId);
		return true;
	}

	public boolean setTargetValueFromSource() {
		this.targetValue = this.foreignId;
		return true;
	}
	
	/**
	 * Key CHAR columns bind without an explicit SQL type; all other columns bind with
	 * destColumnType.
	 */
	public boolean setUpdateValue(PreparedStatement updateStatement, int updatePosition)  throws SQLException {
		if (destIsKey && destColumnType == Types.CHAR) {
			updateStatement.setObject(updatePosition, targetValue);
		}
		else {
			updateStatement.setObject(updatePosition, targetValue, destColumnType);
		}
		return true;
	}


}
