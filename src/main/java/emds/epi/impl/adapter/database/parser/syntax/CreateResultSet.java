package emds.epi.impl.adapter.database.parser.syntax;

/**
 * <code>VAR = create resultset select ...;</code>: assigns the result set of a select to a
 * variable.
 */
public class CreateResultSet {

	/**
	 * This class has no line of its own; validation reports the select's line.
	 */
	private final String		variable;
	private final SQLStatement	select;

	public CreateResultSet(String variable, SQLStatement select) {
		this.variable = variable;
		this.select = select;
	}

	public String getVariable() {
		return variable;
	}

	public SQLStatement getSelect() {
		return select;
	}
}
