package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.impl.adapter.database.ColumnDefinition;

/**
 * Assignment of a parent table's column to a detail (child) table's column: the child rows of a
 * parent row are those whose detail column holds the parent column's value.
 */
public class FKAssignment {

	/**
	 * Both columns stay null until their setters are called.
	 */
	private ColumnDefinition	parentColumn;
	private ColumnDefinition	detailColumn;

	public ColumnDefinition getParentColumn() {
		return parentColumn;
	}

	public void setParentColumn(ColumnDefinition parentColumn) {
		this.parentColumn = parentColumn;
	}

	public ColumnDefinition getDetailColumn() {
		return detailColumn;
	}

	public void setDetailColumn(ColumnDefinition detailColumn) {
		this.detailColumn = detailColumn;
	}
}
