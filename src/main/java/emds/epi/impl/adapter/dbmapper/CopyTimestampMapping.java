package emds.epi.impl.adapter.dbmapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * implements mapping for timestamp columns
 * 
 *
 */
public class CopyTimestampMapping extends CopyMapping {

	public CopyTimestampMapping(String sourceColumn, String destColumnName,
			String destVarName) {
		super(sourceColumn, destColumnName, destVarName);
	}

	/**
	 * fetch the value for this mapping out of the current source records.
	 * 
	 * @param sourceRow
	 *            the source records
	 * @return true if a value was found
	 */
	public boolean fetchValue(DataSource sourceRow) throws Exception {
		// Read through getTimestamp so the driver converts the column. No CHAR trimming applies
		// here.
		lastValue = sourceRow.getTimestamp(sourceColumnName);
		if (lastValue == null) {
			if (destIsKey)
				nullKeyCount++;
			return (false);
		}

		return (true);

	}
	
	public boolean setUpdateValue(PreparedStatement updateStatement,
			int updatePosition) throws SQLException {
		// targetValue must be a Timestamp here, or null; any other type throws ClassCastException.
		Timestamp timestamp = (Timestamp) targetValue;
		updateStatement.setTimestamp(updatePosition, timestamp);
		
		return true;
	}
	
	
}
