package emds.epi.impl.adapter.database;

import emds.util.swing.AbstractTreeObject;
import emds.util.swing.TreeObject;

/**
 * Wraps up a ColumnDefinition class to create an object for use in JTree.<br>
 * Contains table columns of table from referenced database (reverse engineering).<br>
 * Generates an entry in tree if the objects gets a child of TOTableDefinition assigned.<br>
 * 
 */
public class TOColumnDefinition extends AbstractTreeObject {

	private ColumnDefinition	columnDefinition;
	private boolean				useInMapping;

	
	public TOColumnDefinition(ColumnDefinition columnDefinition, TreeObject parent) {
		super(parent);
		this.columnDefinition = columnDefinition;
		// New columns are included in the mapping by default.
		useInMapping = true;
	}

	
	public ColumnDefinition getColumnDefinition() {
		return columnDefinition;
	}

	
	@Override
	public void setValueAt(int column, Object value) {
		// The column index is ignored. value must be a Boolean; a null or other type throws.
		useInMapping = ((Boolean)value).booleanValue();
	}

	
	public boolean isUseInMapping() {
		return useInMapping;
	}

	
	@Override
	public Object getValue(int column) {
		// Only column 0 shows text, the column name.
		if( column == 0 )
			return columnDefinition.getColumnName();
		else
			return null;
	}

}
