package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The tables of a message type as a database message: the children of the root element are the
 * tables, see {@link ScriptManager}. The where parts and foreign keys set on the tables are kept
 * when the definition is updated from a changed type.<br>
 * Foreign keys that are not set are taken from the type's key references of a child table to its
 * parent table.
 */
public class DatabaseMessageDefinition {

	private Reference<MessageType>	messageReference;
	private String					namespace;
	private String					rootName;
	private List<TableDefinition>	tables = new ArrayList<TableDefinition>();

	public DatabaseMessageDefinition(Reference<MessageType> messageReference, RootElementDef rootDef) {
		this.messageReference = messageReference;
		update(rootDef);
	}

	/**
	 * Deep copy.
	 */
	public DatabaseMessageDefinition(DatabaseMessageDefinition other) {
		this.messageReference = other.messageReference;
		this.namespace = other.namespace;
		this.rootName = other.rootName;
		for (TableDefinition table : other.tables) {
			tables.add(new TableDefinition(table));
		}
	}

	public Reference<MessageType> getMessageReference() {
		return messageReference;
	}

	/**
	 * @return the name of the root element of the message
	 */
	public QName getMessageName() {
		return new QName(namespace != null ? namespace : "", rootName);
	}

	/**
	 * @return the name of the root element of the message
	 * @throws EpiBaseException if the definition has no message type
	 */
	public QName retrieveMessageName() throws EpiBaseException {
		if (rootName == null) {
			throw new ConfigurationException("no message type selected");
		}
		return getMessageName();
	}

	/**
	 * @return the tables below the root element
	 */
	public List<TableDefinition> getTableDefs() {
		return tables;
	}

	/**
	 * @param tableName name of the table
	 * @return the table of that name, searched through the child tables too, or null
	 */
	public TableDefinition getTable(String tableName) {
		return findTable(tables, tableName);
	}

	private static TableDefinition findTable(List<TableDefinition> tables, String tableName) {
		for (TableDefinition table : tables) {
			if (table.getTableName().equals(tableName)) {
				return table;
			}
			TableDefinition found = findTable(table.getChildTables(), tableName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the tables and columns from the message type.
	 * 
	 * @param rootDef the root of the message type
	 */
	public void update(RootElementDef rootDef) {
		Map<String, TableDefinition> previous = new HashMap<String, TableDefinition>();
		collect(tables, previous);
		this.namespace = rootDef.getTargetNamespace();
		this.rootName = rootDef.getSimpleName();
		this.tables = createTables(rootDef, null, previous);
	}

	private static void collect(List<TableDefinition> tables, Map<String, TableDefinition> result) {
		for (TableDefinition table : tables) {
			result.put(table.getTableName(), table);
			collect(table.getChildTables(), result);
		}
	}

	private static List<TableDefinition> createTables(XMLElementDef parentDef, TableDefinition parent,
			Map<String, TableDefinition> previous) {
		List<TableDefinition> result = new ArrayList<TableDefinition>();
		for (BaseContentDef child : parentDef.getChildDefs()) {
			XMLElementDef tableDef = (XMLElementDef) child;
			if (tableDef.isSimple()) {
				continue;
			}
			TableDefinition table = new TableDefinition(tableDef.getSimpleName());
			table.getColumns().addAll(ScriptManager.getColumns(tableDef));
			TableDefinition old = previous.get(table.getTableName());
			if (old != null) {
				table.setWherePart(old.getWherePart());
				table.setForeignKey(old.getForeignKey());
			}
			if (parent != null && table.getForeignKey().isEmpty()) {
				table.setForeignKey(foreignKeys(tableDef, parent, table));
			}
			table.getChildTables().addAll(createTables(tableDef, table, previous));
			result.add(table);
		}
		return result;
	}

	/**
	 * The assignments of a key reference of the table to a key of its parent table.
	 */
	private static List<FKAssignment> foreignKeys(XMLElementDef tableDef, TableDefinition parent, TableDefinition table) {
		List<FKAssignment> result = new ArrayList<FKAssignment>();
		for (ElementKey keyRef : tableDef.getKeyRefs()) {
			ElementKey key = keyRef.getReferencedKey();
			if (key == null || key.getElementDef() != tableDef.getParentElementDef()
					|| key.getFields().size() != keyRef.getFields().size()) {
				continue;
			}
			for (int i = 0; i < key.getFields().size(); i++) {
				FKAssignment fk = new FKAssignment();
				fk.setParentColumn(column(parent, key.getFields().get(i).getAttributeDef().getSimpleName()));
				fk.setDetailColumn(column(table, keyRef.getFields().get(i).getAttributeDef().getSimpleName()));
				if (fk.getParentColumn() != null && fk.getDetailColumn() != null) {
					result.add(fk);
				}
			}
			break;
		}
		return result;
	}

	private static ColumnDefinition column(TableDefinition table, String attributeName) {
		for (ColumnDefinition column : table.getColumns()) {
			if (column.getAttributeName().equals(attributeName)) {
				return column;
			}
		}
		return null;
	}
}
