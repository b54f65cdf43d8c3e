package emds.epi.impl.adapter.database;

import emds.util.type.SimpleType;

/**
 * A column of a table of a database message: the column name, the name of the element holding its
 * value and the value's type.<br>
 * Two definitions are equal if their column names are.
 */
public class ColumnDefinition {

	private String		columnName;
	private String		attributeName;
	private SimpleType	columnType;

	public ColumnDefinition(String columnName, String attributeName, SimpleType columnType) {
		this.columnName = columnName;
		this.attributeName = attributeName;
		this.columnType = columnType;
	}

	public ColumnDefinition(ColumnDefinition other) {
		this(other.columnName, other.attributeName, other.columnType);
	}

	public String getColumnName() {
		return columnName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public SimpleType getColumnType() {
		return columnType;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ColumnDefinition) && columnName.equals(((ColumnDefinition) obj).columnName);
	}

	@Override
	public int hashCode() {
		return columnName.hashCode();
	}

	/** The column name, as it is shown and written into SQL. */
	@Override
	public String toString() {
		return columnName;
	}
}
