package emds.epi.impl.adapter.dbmapper;

import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashSet;

/**
 * implements the &lt;mapping_if...&gt; tag
 * 
 * 
 */
public class CondMapping2 extends ExprMapping {

	/**
	 * Column whose value is tested by the condition for each source row.
	 */
	private String keyColumnName;

	private boolean sourceIsValid;

	private Condition1 condition;

	public CondMapping2(String targetColumn, String attributeName,
			Expression expr, String keyColumn, Condition1 condition) {
		super(targetColumn, attributeName, expr);
		this.keyColumnName = keyColumn;
		this.condition = condition;
	}

	/**
	 * The key column is selected as well so the condition can be tested. The set keeps one copy if
	 * it is already listed.
	 */
	public void appendSourceName(LinkedHashSet<String> exprList) {
		super.appendSourceName(exprList);
		exprList.add(keyColumnName);
	}

	/**
	 * The target value is read whether or not the mapping logs changes, matching
	 * appendDestColName, which always adds the column.
	 */
	public boolean initTargetValue(ResultSet targetRecords, int pos)
			throws SQLException {
		targetValue = targetRecords.getObject(pos);
		if (destColumnType == Types.CHAR) {
			String sValue = (String) targetValue;
			targetValue = MappingFunctions.rtrim(sValue);
		}
		return true;
	}

	/**
	 * fetch the value for this mapping out of the set of source records.
	 * 
	 * @param sourceRow
	 *            the source records
	 * @return true if a value was found
	 */
	public boolean fetchValue(DataSource sourceRow) throws Exception {
		String keyValue = sourceRow.getString(keyColumnName);

		// The result is kept for recordValues and setTargetValueFromSource, which do nothing for
		// rows that fail the condition.
		sourceIsValid = condition.isValid(keyValue);
		if (!sourceIsValid) {
			// No value from an earlier row survives a row that fails the condition.
			lastValue = null;
			return false;
		}

		return (super.fetchValue(sourceRow));
	}
	/**
	 * adds the destColumnName to the buffer. Adds a separator before,
	 * if writeSeparator is true.  
     * @param targetSelect the buffer to add to
     * @param writeSeparator says if a separator should be written before
     * @return true
	 */
    public boolean appendDestColName(StringBuilder targetSelect, boolean writeSeparator) {
        // Unconditional, unlike CopyMapping, so every conditional mapping takes one position in
        // the target select.
        if(writeSeparator){
            targetSelect.append(", ");
        }
        targetSelect.append(destColumnName);
        return true;
    }
	/**
	 * records a value for this mapping: if the record condition is valid and if
	 * this mapping shall be recorded, remember the value and the attribute name.
	 * 
	 * @param history records the mapped values and attribute names.
	 */
	public void recordValues(History history) {
		
		if (sourceIsValid && logsChanges()){
			history.check(attributeName, targetValue, lastValue);
		}
	}

	/**
	 * sets the targetValue out of the lastValue if the record condition is valid.
	 * @return true if the value was modified.
	 */
	public boolean setTargetValueFromSource() {
		// Rows that fail the condition leave the target value as read from the target.
		if(sourceIsValid) {
			targetValue = lastValue;
			return true;
		} else {
			return false;
		}
	}

}
