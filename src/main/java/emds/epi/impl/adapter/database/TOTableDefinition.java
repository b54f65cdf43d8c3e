/*
 * Presents a table definition as a node of an editable tree. The constructor builds the whole
 * subtree at once: one column node for each column, then one table node for each child table, and
 * each child table recurses the same way. Column 0 shows the table name and column 1 the join
 * condition, which only child tables show and may edit; the root shows an empty string there.
 */
package emds.epi.impl.adapter.database;

import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;
import emds.util.LocalizedStringRepository;
import emds.util.swing.AbstractTreeObject;

/**
 * Wrapping implementation for TableDefinition used as tree object in a JTree.<br>
 * <br>
 * The columns and child tables of the table are added as children of this tree object.<br>
 *
 */
public class TOTableDefinition extends AbstractTreeObject {

	private TableDefinition	tableDefinition;


	public TOTableDefinition(TableDefinition tableDefinition, TOTableDefinition parent) {
		super(parent);
		this.tableDefinition = tableDefinition;
		// Columns are added before child tables, so a table's columns come first among its
		// children.
		for (ColumnDefinition columnDefinition : tableDefinition.getColumns()) {
			addChild(new TOColumnDefinition(columnDefinition, this));
		}
		for (TableDefinition table : tableDefinition.getChildTables()) {
			addChild(new TOTableDefinition(table, this));			
		}
	}
	
	
	public TableDefinition getTableDefinition() {
		return tableDefinition;
	}

	@Override
	public boolean isCellEditable(int column) {
		// only the join condition of child tables can be edited
		return column == 1 && getParent() != null;
	}
	
	
	@Override
	public Object getValue(int column) {
		if( column == 0 )
			return tableDefinition.getTableName();
		else if( column == 1 )	{
			if( getParent() == null )
				return "";
			StringBuilder builder = new StringBuilder();
			// Each foreign key becomes :Join(parent)=detail, and the keys are joined with "and".
			// Example: parent ID, detail ORDER_ID and where part STATUS = 1 give
			// ":Join(ID)=ORDER_ID and STATUS = 1".
			for (FKAssignment fk : tableDefinition.getForeignKey()) {
				if( builder.length() > 0 )
					builder.append(" and ");
				// A missing column shows placeholder text instead of failing, so an incomplete
				// join stays visible in the tree.
				if( fk.getParentColumn() != null ) {
					builder.append(":Join(");
					builder.append(fk.getParentColumn().getColumnName());
					builder.append(")");
				} else
					builder.append(LocalizedStringRepository.get("exception.ltparent_column_not_setgt"));
				builder.append("=");

				if( fk.getDetailColumn() != null )
					builder.append(fk.getDetailColumn().getColumnName());
				else
					builder.append("<Detail column not set>");
			}
			if( tableDefinition.getWherePart() != null && tableDefinition.getWherePart().length() > 0 ) {
				if( builder.length() > 0 )
					builder.append(" and ");
				builder.append(tableDefinition.getWherePart());
			}
			// With no foreign keys and no where part, a localized not-set text is shown instead of
			// an empty cell.
			if (builder.length() == 0) {
				return LocalizedStringRepository.get("description.ltnot_setgt");
			}
			return builder.toString();
		}			
		else
			return null;
	}
	

}
