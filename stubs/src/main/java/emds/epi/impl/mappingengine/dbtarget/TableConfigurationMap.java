// Stand-in for the platform's emds.epi.impl.mappingengine.dbtarget.TableConfigurationMap: the tables
// of a target message type and the column types read from the database.
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.RootElementDef;

import java.sql.Connection;

public class TableConfigurationMap {

	public void iniRootTables(RootElementDef type) {
		throw new UnsupportedOperationException("comes with the target mapper");
	}

	public boolean isInitialized() {
		throw new UnsupportedOperationException("comes with the target mapper");
	}

	public void initializeTypes(String schema, Connection connection) throws EpiBaseException {
		throw new UnsupportedOperationException("comes with the target mapper");
	}
}
