/*
 * Trigger statement RESULTMSG.<category>, followed by an optional child name and an expression.
 * parse reads the category and, if present, the child name. execute evaluates the expression and
 * records its text in the context's result info under the category and child name. writeTo prints
 * the keyword, the category and the expression.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;
import emds.epi.impl.adapter.database.boadapter.Trigger;

import java.sql.SQLException;

public class ResultOperation extends AbstractStatement 
{
	/**
	 * One of failure, error, warning or info, as accepted by parse.
	 */
	private String category;
	/**
	 * Null unless a name stood between the category and the expression; parse accepts a name only
	 * in a BEFORE_CHANGE script.
	 */
	private String childname;
	private Expression valueExpression;

	private ResultOperation(String operation, String childname, Expression expression)
	{
		this.category = operation;
		this.childname = childname;
		this.valueExpression = expression;
	}

	@Override
	public void execute(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		Object value = valueExpression.evaluate(context);
		// A null value is recorded as the text NULL, so addResultInfo always receives a string.
		String strValue = (value == null) ? "NULL" : value.toString();
		context.addResultInfo(category, childname, strValue);
	}

	@Override
	public void init(DBConnection connection, String scenarioId)
		throws SQLException
	{
		if (valueExpression != null) {
			valueExpression.init(connection);
		}
	}

	@Override
	public void writeTo(StringBuilder builder)
	{
		builder.append("RESULTMSG.");
		builder.append(category);
		builder.append(" ");
		valueExpression.writeTo(builder);
	}

	public static ResultOperation parse(TriggerParser source, String endToken)
		throws SyntaxException
	{
		// A null return means this is not a RESULTMSG statement, so the caller can try other
		// statement kinds.
		if (!source.readKeyword("RESULTMSG")) {
			return null;
		}
		
		source.expect('.', "expected point after RESULTMSG");
		
		// readKeyword returns the matched keyword or null; a missing or unknown category is
		// reported through syntaxError.
		String category = source.readKeyword("failure", "error", "warning", "info");
		if (category == null) {
			source.syntaxError("expected failure, error, warning or info after RESULTMSG");
		}
		
		String childname = null;
		// The expression is tried first. If none parses there, the next name becomes the child
		// name and an expression must follow it, as in RESULTMSG.error <name> <expr>.
		Expression valueExpression = source.parseAddExpression(endToken);
		if (valueExpression == null) {
			childname = source.readName();
			if (!source.scriptIs(Trigger.Type.BEFORE_CHANGE)) {
				source.syntaxError("Parameter childname of RESULTMSG is allowed only in before trigger");
			}
			// expectAddExpression, unlike parseAddExpression, requires an expression after the
			// child name.
			valueExpression = source.expectAddExpression(endToken);
		}
		
		return new ResultOperation(category, childname,	valueExpression);
	}
	
	@Override
	public void validate(BlockNamespace varNames)
		throws ConfigurationException
	{
		if (valueExpression != null) {
			valueExpression.validate(varNames);
		}
	}

	@Override
	public boolean referencesVar(String varPath)
	{
		if (valueExpression != null && valueExpression.referencesVar(varPath)) {
			return true;
		}
		return false;
	}
}
