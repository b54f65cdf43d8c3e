// Stand-in for the platform's emds.epi.impl.mappingengine.dbtarget.TableConfigurationMap: the tables
// of a target message type and the column types read from the database. Each complex element below
// the root is a table (app-info "tablename", else the element's name), its simple children are the
// columns (app-info "columnname", else the element's name), its complex children child tables.
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableConfigurationMap {

	/** A table of the type: its columns by element name, their SQL types, its child tables by element name. */
	static class Table {

		final String name;
		final Map<String, String> columns = new LinkedHashMap<String, String>();
		final Map<String, Integer> types = new HashMap<String, Integer>();
		final Map<String, Table> children = new HashMap<String, Table>();

		Table(XMLElementDef def, List<Table> all) {
			String tablename = def.lookupOrchestraAppInfo("tablename");
			name = tablename != null ? tablename : def.getSimpleName();
			all.add(this);
			for (BaseContentDef content : def.getChildDefs()) {
				XMLElementDef child = (XMLElementDef) content;
				String columnname = child.lookupOrchestraAppInfo("columnname");
				if (child.isSimple())
					columns.put(child.getSimpleName(), columnname != null ? columnname : child.getSimpleName());
				else
					children.put(child.getSimpleName(), new Table(child, all));
			}
		}
	}

	private final Map<String, Table> rootTables = new HashMap<String, Table>();
	private final List<Table> tables = new ArrayList<Table>();
	private String schema;
	private boolean initialized;

	public void iniRootTables(RootElementDef type) {
		rootTables.clear();
		tables.clear();
		for (BaseContentDef content : type.getChildDefs()) {
			XMLElementDef child = (XMLElementDef) content;
			if (!child.isSimple())
				rootTables.put(child.getSimpleName(), new Table(child, tables));
		}
		initialized = false;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** Reads the SQL type of each column from the database's metadata. */
	public void initializeTypes(String schema, Connection connection) throws EpiBaseException {
		this.schema = schema;
		try {
			for (Table table : tables) {
				try (ResultSet columns = connection.getMetaData().getColumns(null, schema, table.name, null)) {
					while (columns.next())
						table.types.put(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"));
				}
			}
		}
		catch (SQLException e) {
			throw new TechnicalException(e, true);
		}
		initialized = true;
	}

	String getSchema() {
		return schema;
	}

	Table getRootTable(String element) {
		return rootTables.get(element);
	}
}
