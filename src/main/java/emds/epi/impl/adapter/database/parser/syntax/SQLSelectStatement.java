package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.impl.adapter.database.ColumnDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A select of a database script that writes each row into an element of a message
 * (<code>select into T: cols from ... { child selects }</code>): the element's name, its columns
 * and the selects of the child elements, which run once for each row.
 */
public class SQLSelectStatement extends SQLStatement {

	/**
	 * Null when the select reads "*". Otherwise the columns come in script order.
	 */
	private final List<ColumnDefinition>	columns;
	/**
	 * Set after construction, once the SQL text has been added.
	 */
	private String							intoName;
	private final List<SQLSelectStatement>	childStatements = new ArrayList<SQLSelectStatement>();

	public SQLSelectStatement(int line, int column, String sqlText, List<ColumnDefinition> columns) {
		super(line, column, sqlText);
		this.columns = columns;
	}

	public List<ColumnDefinition> getColumns() {
		return columns;
	}

	public String getIntoName() {
		return intoName;
	}

	public void setIntoName(String intoName) {
		this.intoName = intoName;
	}

	public List<SQLSelectStatement> getChildStatements() {
		// This is the live list; children are added through it.
		return childStatements;
	}

	public void addChildStatement(SQLSelectStatement child) {
		childStatements.add(child);
	}
}
