package emds.epi.impl.adapter.database;

import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a database message: an element of the message type whose simple children are its
 * columns and whose complex children are its child tables. A child table is joined to its parent
 * through its foreign key assignments; an additional where part may restrict the rows.
 */
public class TableDefinition {

	private String					tableName;
	private List<ColumnDefinition>	columns = new ArrayList<ColumnDefinition>();
	private List<TableDefinition>	childTables = new ArrayList<TableDefinition>();
	private List<FKAssignment>		foreignKey = new ArrayList<FKAssignment>();
	private String					wherePart;

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Deep copy: columns, child tables and foreign key assignments are copied.
	 */
	public TableDefinition(TableDefinition other) {
		this.tableName = other.tableName;
		this.wherePart = other.wherePart;
		for (ColumnDefinition column : other.columns) {
			columns.add(new ColumnDefinition(column));
		}
		for (TableDefinition child : other.childTables) {
			childTables.add(new TableDefinition(child));
		}
		for (FKAssignment fk : other.foreignKey) {
			FKAssignment copy = new FKAssignment();
			copy.setParentColumn(fk.getParentColumn() != null ? new ColumnDefinition(fk.getParentColumn()) : null);
			copy.setDetailColumn(fk.getDetailColumn() != null ? new ColumnDefinition(fk.getDetailColumn()) : null);
			foreignKey.add(copy);
		}
	}

	public String getTableName() {
		return tableName;
	}

	public List<ColumnDefinition> getColumns() {
		return columns;
	}

	public List<TableDefinition> getChildTables() {
		return childTables;
	}

	public List<FKAssignment> getForeignKey() {
		return foreignKey;
	}

	public void setForeignKey(List<FKAssignment> foreignKey) {
		this.foreignKey = foreignKey;
	}

	public String getWherePart() {
		return wherePart;
	}

	public void setWherePart(String wherePart) {
		this.wherePart = wherePart;
	}

	@Override
	public String toString() {
		return tableName;
	}
}
