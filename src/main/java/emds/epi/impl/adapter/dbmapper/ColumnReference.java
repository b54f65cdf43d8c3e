/*
 * Reads one named column from a source row as an expression operand and adds that name to the
 * ordered set of source columns.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.Types;
import java.util.LinkedHashSet;

public class ColumnReference implements Expression {
	private String columnName;
	private int sqlType;
	private boolean readEnum;

	public ColumnReference (String columnName, boolean readEnum) {
		this.columnName = columnName;
		this.readEnum = readEnum;
	}

	@Override
	public void appendSourceName (LinkedHashSet<String> exprList) {
		exprList.add(columnName);
	}
	
	@Override
	public Object fetchValue (DataSource sourceRow) throws Exception {
		// With readEnum set, the column's values come back through getValues instead of a single
		// object.
		if (readEnum) {
			return sourceRow.getValues(columnName);
		}
		Object value = sourceRow.getObject(columnName);
		// When sqlType equals Types.CHAR, the string is right-trimmed to drop its padding.
		if (sqlType == Types.CHAR) {
			String strValue = (String) value;
			value = MappingFunctions.rtrim(strValue);
		}
		return value;
	}
	
	@Override
	public void replace (VariableContainer arguments) throws TechnicalException {
		}

	@Override
	public void parseVariables (DBMapper mapper) {
	}
}
