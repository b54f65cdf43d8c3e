package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.modell.process.Expression;

/**
 * <code>VAR = expression;</code>: assigns the value of a Java expression or of an XPath
 * (<code>VAR = XPath(path);</code>) to a variable.
 */
public class Assignment {

	/**
	 * Script.validate puts this line in front of its messages.
	 */
	private final int			line;
	private final String		variable;
	private final Expression	expression;

	/**
	 * The language of the expression is "Java" or "XPath".
	 */
	public Assignment(int line, String variable, Expression expression) {
		this.line = line;
		this.variable = variable;
		this.expression = expression;
	}

	public int getLine() {
		return line;
	}

	public String getVariable() {
		return variable;
	}

	public Expression getExpression() {
		return expression;
	}
}
