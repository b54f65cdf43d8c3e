/*
 * Base class for one column or variable target in a database mapping. It holds the destination
 * column's metadata and builds fragments of generated SQL: the SET list, WHERE clause, INSERT
 * column and value lists, and target SELECT list. It binds parameters to prepared statements and
 * carries the hooks subclasses override to fetch, compare, assign and audit values. Each append
 * method takes writeSeparator and returns whether it wrote anything, so a caller can chain
 * mappings and write separators only after the first contribution. logsChanges reports true only
 * after both setAudit and a successful prepareForHistory.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.Base64Binary;
import emds.util.type.ColumnType;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

public abstract class ColumnMapping {
	protected static Logger execLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.execution");
	protected String destColumnName;
	protected int destColumnType;
	protected int destColumnScale;
	protected boolean destIsNullable;
	/**
	 * Key columns go into WHERE clauses, may not be audited and always require a value.
	 */
	public boolean destIsKey;
	private boolean recordsChanges = false;
	protected String attributeName = null;
	protected String destVarName;
	/**
	 * Reset by prepare and reported by logErrors when non-zero.
	 */
	protected int nullKeyCount = 0;
	/**
	 * Lets prepare run its setup once per mapping.
	 */
	protected boolean isPrepared = false;

	public ColumnMapping(String destColumnName, String destVarName) {
		this.destColumnName = destColumnName;
		this.destVarName = destVarName;
		destIsNullable = false;
		destIsKey = false;
		destColumnType = 0;
		destColumnScale = 0;
	}

	public boolean targetIsVar() {
		return destVarName != null;
	}

	public boolean targetIsColumn() {
		return destColumnName != null;
	}

	public void appendSourceName (LinkedHashSet<String> exprList) {
	}
	
	/**
	 * With writeSeparator set, appends e.g. ", NAME = ?" for a column NAME; the parameter is later
	 * bound by setUpdateValue.
	 */
	public boolean appendDestNameAndExpr(StringBuilder updateStatement,
			boolean writeSeparator) {
		if (writeSeparator) {
			updateStatement.append(", ");
		}
		updateStatement.append(destColumnName);
		updateStatement.append(" = ?");
		return true;
	}

	/**
	 * Same for key columns in a WHERE clause, joined with " and ".
	 */
	public boolean appendKeyNameAndExpr(StringBuilder whereStatement,
			boolean writeSeparator) {
		if (writeSeparator) {
			whereStatement.append(" and ");
		}
		whereStatement.append(destColumnName);
		whereStatement.append(" = ?");
		return true;
	}

	/**
	 * Keeps the column list and the VALUES placeholders in step, one ? per column.
	 */
	public boolean appendInsertName(StringBuilder insertStatement,
			StringBuilder valuesPart, boolean writeSeparator) {
		if (writeSeparator) {
			insertStatement.append(", ");
			valuesPart.append(", ");
		}
		insertStatement.append(destColumnName);
		valuesPart.append('?');
		return true;
	}

	/**
	 * Copies type, scale and nullability from the metadata map; returns false when the column is
	 * absent, leaving type 0.
	 */
	public boolean setDestColumnType(HashMap<String, ColumnType> columnTypes) {
		ColumnType colType = columnTypes.get(destColumnName);
		if (colType == null) {
			return false;
		}
		destColumnType = colType.type;
		destColumnScale = colType.scale;
		destIsNullable = colType.nullable;
		return true;
	}
	
	public boolean requiresValue () {
		// A nullable non-key column may be left empty; any other needs a value.
		return !destIsNullable || destIsKey;
	}

	public void setSourceColumnType(HashMap<String, Integer> sourceColumnTypes)
			throws SQLException {
		return;
	}

	public String getDestColumnName() {
		return destColumnName;
	}

	public String getDestVarName() {
		return destVarName;
	}

	public void parseVariables(DBMapper mapper) {
		if (targetIsVar()) {
			mapper.declareVariable(destVarName);
		}
	}
	
	public void resetDest () {
	}
	
	public void resetSource () {
	}
	

	public void prepare() throws EpiBaseException, SQLException {
		if (isPrepared) {
			return;
		}
		nullKeyCount = 0;
		isPrepared = true;
	}
	
	public void prepareForHistory(History history) throws SQLException {
		attributeName = history.getAttrName(destColumnName);
	}
	
	public void setAudit () throws ConfigurationException {
		// Key columns are reported through configError before auditing is switched on.
		if (destIsKey) {
			DBMapper.configError("Key column " + destColumnName + " may not be audited");
		}
		recordsChanges = true;
	}
	
	public boolean logsChanges () {
		// attributeName stays null until prepareForHistory finds one for the column, so an audited
		// column without a history attribute records nothing.
		return recordsChanges && attributeName != null;
	}
	
	public void recordValues (History history) {
	}
	
	public void setArguments(VariableContainer arguments) throws TechnicalException {
	}

	/**
	 * Log errors occured during preceding fetch
	 */
	public void logErrors() {
		if (nullKeyCount == 0) {
			return;
		}
		StringBuilder messageBuffer = new StringBuilder(100);
		messageBuffer.append(nullKeyCount);
		messageBuffer.append(" null values for key column ");
		messageBuffer.append(destColumnName);
		String text = messageBuffer.toString();
		execLogger.warning(text);
	}

	public boolean appendDestColName(StringBuilder selectStatement,
			 boolean writeSeparator) {
		return false;
	}

	public void initTargetValue () throws SQLException {
	}
	
	public boolean initTargetValue(ResultSet targetRecords,
			int columnPosition) throws SQLException {
		initTargetValue();
		return false;
	}

	public String getTargetStringValue() {
		return "";
	}
	
	public int getTargetIntValue () {
		return -1;
	}

	boolean valueHasChanged() {
		return true;
	}
	
	public boolean setTargetValueFromSource () {
		return true;
	}

	public boolean fetchValue(DataSource dataSource) throws Exception {
		return true;
	}
	
	/**
	 * Assign the fetched value of this mapping to the destination variable
	 * (synonym). The destination variable will be declared when compiling the
	 * statement
	 * 
	 * @param varset
	 *            The variable set in which the value shall be stored
	 * @return true if the value has changed
	 */
	public abstract boolean assignValue(VariableContainer varset);

	public boolean assignSourceValue (VariableContainer varset) {
		return false;
	}
	
	/**
	 * Writes the column, the variable as $(name), or both separated by a comma, e.g. ID,$(id).
	 */
	protected final void appendDestName (StringBuilder text) {
		if (targetIsColumn()) {
			text.append(destColumnName);
		}
		if (targetIsVar()) {
			if (targetIsColumn()) {
				text.append(',');
			}
			text.append ("$(");
			text.append(destVarName);
			text.append (')');
		}
	}
	

	public boolean fetchNextValue () {
		return false;
	}
	
    public boolean appendColumnNameAndValue (StringBuilder text,
            boolean insertedOrKey, boolean takeTargetValue) {
    	appendDestName(text);
        // The key of a row that was not inserted is written with "<= " in place of " = ".
        if (!insertedOrKey && destIsKey) {
        	text.append ("<= ");
        }
        else {
        	text.append (" = ");
        }
        return true;
    }
    
    protected void setUpdateValue(PreparedStatement updateStatement,
			int updatePosition, Object targetValue) throws SQLException {
		// CHAR keys are bound without a type hint, Integer and Long by setInt and setLong, and a
		// Base64Binary for a BLOB as a byte stream of its length. Anything else goes through
		// setObject with the column's SQL type and scale.
		if (destIsKey && destColumnType == Types.CHAR) {
			updateStatement.setObject(updatePosition, targetValue);
		} else if (targetValue instanceof Integer) {
			updateStatement.setInt(updatePosition, (Integer) targetValue);
		} else if (targetValue instanceof Long) {
			updateStatement.setLong(updatePosition, (Long) targetValue);
		} else if (destColumnType == Types.BLOB
				&& targetValue instanceof Base64Binary) {
			Base64Binary blob = (Base64Binary) targetValue;
			int contentLength = blob.getLength();
			byte[] content = blob.getContentBytes();
			ByteArrayInputStream in = new ByteArrayInputStream(content);
			updateStatement.setBinaryStream(updatePosition, in, contentLength);
		} else {
			updateStatement.setObject(updatePosition, targetValue,
					destColumnType, destColumnScale);
		}
	}

	/**
	 * Returns false by default, meaning no parameter was bound.
	 */
	public boolean setUpdateValue(PreparedStatement updateStatement,
			int updatePosition) throws SQLException {
		return false;
	}

	public boolean setInsertValue(PreparedStatement insertStatement,
			int insertPosition) throws SQLException {
		// Inserts bind the same way as updates unless a subclass overrides this.
		return setUpdateValue(insertStatement, insertPosition);
	}
}
