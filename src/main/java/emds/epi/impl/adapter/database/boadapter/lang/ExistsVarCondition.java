/*
 * Implements the condition "exists(name)", which tests a script variable instead of a table.
 * evaluate asks the context whether the variable is used, and validateNames checks the name
 * against the block namespace. No connection is needed, so init does nothing.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

public class ExistsVarCondition implements Condition {
	
	private String varName;

	public ExistsVarCondition(String varName) {
		this.varName = varName;
	}

	@Override
	public void init(DBConnection connection) {
	}

	@Override
	public boolean evaluate(BoMappingContext context) throws EpiBaseException {
		return context.isUsed(varName);
	}

	@Override
	public void writeTo(StringBuilder builder) {
		builder.append("exists(");
		builder.append(varName);
		builder.append(")");
	}

	@Override
	public void validateNames(BlockNamespace varNames) throws ConfigurationException {
		varNames.checkName(varName);
	}

	@Override
	public boolean referencesVar(String varPath) {
		// Matches only the exact path string.
		return varName.equals(varPath);
	}
}
