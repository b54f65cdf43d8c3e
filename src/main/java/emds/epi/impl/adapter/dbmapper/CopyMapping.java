package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Mapping implements the DBMapper file processing command &lt;mapping ...&gt;
 * an object of this class describes a one column only mapping between the
 * source and destination table
 * 
 * 
 */

public class CopyMapping extends ColumnMapping {

	/**
	 * lastValue holds the value from the current source row; targetValue holds the value read
	 * from, or about to be written to, the target.
	 */
	protected Object lastValue;

	protected Object targetValue;

	protected int sourceColumnType = Types.VARCHAR;

	protected String sourceColumnName;

	public CopyMapping(String sourceColumn, String destColumnName,
			String destVarName) {
		super(destColumnName, destVarName);
		this.sourceColumnName = sourceColumn;
	}

	/**
	 * SQLState 42703 means undefined column. Prepare fails here before any row is read if the
	 * source column is not in the table's metadata.
	 */
	public void setSourceColumnType(HashMap<String, Integer> sourceColumnTypes) throws SQLException {
        Integer iType = sourceColumnTypes.get(sourceColumnName);
        if(iType == null){
			throw new SQLException("unknown column " + sourceColumnName, "42703");
        }
        sourceColumnType = iType;
	}
	/**
	 * fills the LinkedHashSet with the column list for the using dataSourceClass. If the dataSourceClass
	 * doesn't use the source table directly, the column names differ from sourceColumnName.
	 * @param exprList 
	 */
	public void appendSourceName(LinkedHashSet<String> exprList) {
        exprList.add(sourceColumnName);
	}

	/**
	 * adds the destColumnName to the buffer if logsChanges() is true. Adds a separator before,
	 * if writeSeparator is true.  
     * @param targetSelect the buffer to add to
     * @param writeSeparator says if a separator should be written before
     * @return true if the destColumnName has been written
	 */
	public boolean appendDestColName(StringBuilder targetSelect, boolean writeSeparator) {
	    // Only mappings that log changes add a target column. The return value tells the caller
	    // whether the next column needs a separator.
	    if(logsChanges()){
	        if(writeSeparator){
	            targetSelect.append(", ");
	        }
	        targetSelect.append(destColumnName);
	        return(true);
	    } else {
	         return(false);
	    }
		
	}

	/**
	 * does the appropriate initialization if there is no target value
	 * @throws SQLException 
	 */
	public void initTargetValue() throws SQLException {
		targetValue = null;
	}

	/**
	 * fetches the current value out of the targetRecords. Does the appropriate initialization 
	 * if this mapping is not recorded
	 * @param targetRecords a ResultSet which contains the requested value.
	 * @param pos the requested position in the ResultSet
	 * @throws SQLException 
	 */
	public boolean initTargetValue(ResultSet targetRecords, int pos) throws SQLException {
		// The return value tells the caller whether position pos was used. Mappings that do not
		// log changes start from null.
		if(logsChanges()){
			targetValue = targetRecords.getObject(pos);
			// Trailing blanks of CHAR columns are removed so a padded target does not look changed
			// against a trimmed source.
			if (destColumnType == Types.CHAR) {
				String sValue = (String) targetValue;
				targetValue = MappingFunctions.rtrim(sValue);
			}
			return(true);
		}else{
			initTargetValue();
			return(false);
		}
	}
	
	/**
	 * gets the target value interpreted as a String
	 * @return the target value
	 */
	public String getTargetStringValue(){
		// Throws ClassCastException if the target value is not a String.
		return((String) targetValue);
	}

	/**
	 * gets the target value interpreted as a int
	 * @return the target value
	 */
	public int getTargetIntValue(){
		// A null target value throws NullPointerException.
		Number numberValue = (Number) targetValue;
		return numberValue.intValue();
	}

	/**
	 * records a value for this mapping: if this mapping shall be recorded,
	 * remember the value and the attribute name.
	 * 
	 * @param history
	 *            records the mapped values and attribute names.
	 */
	public void recordValues(History history) {
		if (logsChanges()) {
			history.check(attributeName, targetValue, lastValue);
		}
	}
	
	/**
	 * Null-safe: null against null is unchanged. Otherwise equals decides, so values of different
	 * Number classes count as changed.
	 */
	boolean valueHasChanged() {
		if(lastValue == null)
			return(targetValue != null);
		return(!lastValue.equals(targetValue));
	}

	/**
	 * sets the targetValue out of the lastValue 
	 * @return true if the value was modified.
	 */
	public boolean setTargetValueFromSource() {
		targetValue = lastValue;
		return(true);
	}

	/**
	 * fetch the value for this mapping out of the current source records.
	 * 
	 * @param sourceRow
	 *            the source records
	 * @return true if a value was found
	 */
	public boolean fetchValue(DataSource sourceRow) throws Exception {
		// A null source value returns false and leaves lastValue null. When the destination is a
		// key column, it is also counted in nullKeyCount.
		lastValue = sourceRow.getObject(sourceColumnName);
		if (lastValue == null) {
			if (destIsKey)
				nullKeyCount++;
			return (false);
		} else if (sourceColumnType == Types.CHAR) {
			// right-trim fixed length CHAR values
			String sValue = (String) lastValue;
			lastValue = MappingFunctions.rtrim(sValue);
		}

		return (true);
	}

	public boolean assignValue(VariableContainer varset) {
		// Returns true only if the variable's value actually changed, with null treated as a
		// value.
		Object oldValue = varset.getVariable(destVarName);
		varset.setVariable(destVarName, targetValue);

		if(oldValue == null)
			return(targetValue != null);
		return(!oldValue.equals(targetValue));
	}

	public boolean appendColumnNameAndValue(StringBuilder text, boolean markKeys, boolean takeTargetValue) {
		if(super.appendColumnNameAndValue(text, markKeys, takeTargetValue)){
			// takeTargetValue picks whether the target or the source value is printed.
			text.append(takeTargetValue ? targetValue : lastValue);
			return(true);
		} else {
			return(false);
		}
	}
	
	public boolean setUpdateValue(PreparedStatement updateStatement,
			int updatePosition) throws SQLException {
		setUpdateValue(updateStatement, updatePosition, targetValue);
		
		return true;
	}

}
