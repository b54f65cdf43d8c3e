package emds.epi.impl.adapter.database;

import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tables and columns of a database message from its message type.<br>
 * A table is a complex element, its columns are its simple single valued children. The app-info
 * <code>columnname</code> names a column whose name differs from the element's.
 */
public class ScriptManager {

	/**
	 * Returns the element of a table, searched below the root.
	 * 
	 * @param root the root of the message type
	 * @param table name of the table
	 * @return the element or null
	 */
	public static XMLElementDef findChildDef(RootElementDef root, String table) {
		return findChildDef((XMLElementDef) root, table);
	}

	private static XMLElementDef findChildDef(XMLElementDef parent, String table) {
		for (BaseContentDef child : parent.getChildDefs()) {
			XMLElementDef childDef = (XMLElementDef) child;
			if (childDef.isSimple()) {
				continue;
			}
			if (childDef.getSimpleName().equals(table)) {
				return childDef;
			}
			XMLElementDef found = findChildDef(childDef, table);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the columns of a table element.
	 * 
	 * @param tableDef the element of the table
	 * @return the columns, in the order of the elements
	 */
	public static List<ColumnDefinition> getColumns(XMLElementDef tableDef) {
		List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
		for (BaseContentDef child : tableDef.getChildDefs()) {
			XMLElementDef childDef = (XMLElementDef) child;
			if (childDef.isSimple() && !childDef.isMultiple()) {
				String columnName = childDef.lookupOrchestraAppInfo("columnname");
				if (columnName == null) {
					columnName = childDef.getSimpleName();
				}
				columns.add(new ColumnDefinition(columnName, childDef.getSimpleName(), childDef.getValueType()));
			}
		}
		return columns;
	}
}
