// Stand-in for the platform's emds.util.type.ColumnType: the JDBC type of a table column.
package emds.util.type;

import java.sql.Types;

public class ColumnType {

	public final String typeName;
	public final int type;
	public final int scale;
	public final boolean nullable;

	public ColumnType(String typeName, int type, int scale, boolean nullable) {
		this.typeName = typeName;
		this.type = type;
		this.scale = scale;
		this.nullable = nullable;
	}

	/** True for integer columns, and for numeric columns without decimal places. */
	public boolean isIntegral() {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return true;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return scale == 0;
		default:
			return false;
		}
	}
}
