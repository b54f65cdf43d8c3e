package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.modell.process.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement of a database script: the SQL text with a <code>?</code> for each parameter, and
 * the expressions giving the parameters' values in their order.
 */
public class SQLStatement {

	private final int				line;
	private final int				column;
	/**
	 * The parser starts with empty text and appends the pieces with a '?' for each parameter.
	 */
	private final StringBuilder		sqlText;
	private final List<Expression>	parameters = new ArrayList<Expression>();

	/**
	 * @param line line of the statement in the script, -1 for a generated one
	 * @param column column of the statement in the script, -1 for a generated one
	 * @param sqlText the SQL text
	 */
	public SQLStatement(int line, int column, String sqlText) {
		this.line = line;
		this.column = column;
		this.sqlText = new StringBuilder(sqlText);
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public String getSQLText() {
		return sqlText.toString();
	}

	public List<Expression> getParameters() {
		// This is the live list. Its order must match the order of the '?' in the text.
		return parameters;
	}

	public void addParameters(List<Expression> expressions) {
		parameters.addAll(expressions);
	}

	public void addParameter(Expression expression) {
		parameters.add(expression);
	}

	/**
	 * Appends text to the SQL text.
	 */
	public void addSuffix(String suffix) {
		sqlText.append(suffix);
	}

	@Override
	public String toString() {
		return sqlText.toString();
	}
}
