/*
 * Implements the condition "exists table where ...", which is true when a database query returns
 * at least one row. parse builds that condition, or hands "exists(name)" to ExistsVarCondition.
 * The table name and where text are wrapped into a "select 1" statement that SQLQuery parses.
 * evaluate runs that query and checks for a first row.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

class ExistsCondition implements Condition {

	/**
	 * Selecting a constant fetches no column data, since only the presence of a row matters.
	 * writeTo strips exactly this prefix length when rebuilding the script.
	 */
	private final static String SELECT_PREFIX = "select 1 from ";

	private SQLQuery query;

	private ExistsCondition(String tablename, String rest, String stopToken) throws SyntaxException {
		String statement = SELECT_PREFIX + tablename + " where " + rest;
		TriggerParser source = new TriggerParser(statement, null);
		this.query = SQLQuery.parse(source, stopToken);
	}

	public void init(DBConnection connection) throws SQLException {
		this.query.init(connection);
	}

	public boolean evaluate(BoMappingContext context) throws SQLException, EpiBaseException {
		ResultSet resSet = null;
		try {
			resSet = query.executeQuery(context);
			// Only the first row is read. A null result set counts as false.
			return (resSet != null && resSet.next());
		} finally {
			// The result set is closed in finally, so it is released even if next throws.
			if (resSet != null) {
				resSet.close();
			}
		}
	}

	/**
	 * Write the original script.
	 */
	public void writeTo(StringBuilder builder) {
		String text = query.getPreparedText();
		if (text == null) {
			text = query.getStatementText();
		}
		builder.append("exists ");
		int prefixlen = SELECT_PREFIX.length();
		String rest = text.substring(prefixlen);
		builder.append(rest);
	}

	public static Condition parse(TriggerParser source, String endToken) throws SyntaxException {
		source.skipSpace();
		if (!source.at("exists")) {
			return null;
		}
		source.expect("exists");
		// An opening parenthesis right after "exists" selects the variable form instead of a table
		// query.
		if (source.readKey("(")) {
			String varname = source.readName();
			source.expect(')', "expected closing paranthesis");
			return new ExistsVarCondition(varname);
		}
		String tablename = source.readName('.');
		source.expect("where");
		// The where clause is taken as raw text up to endToken and is only parsed once it is part
		// of the generated statement.
		String rest = source.readUntil(endToken);
		return new ExistsCondition(tablename, rest, endToken);
	}

	public void validateNames(BlockNamespace varNames) throws ConfigurationException {
		query.validate(varNames);
	}

	public boolean referencesVar(String varPath) {
		return query.referencesVar(varPath);
	}
}
