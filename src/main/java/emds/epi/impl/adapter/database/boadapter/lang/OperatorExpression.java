/*
 * Base for infix operator expressions whose operands sit in argExprs. Subclasses supply the
 * operator text. writeTo joins the operands with that operator, surrounded by spaces, and puts any
 * SELECT operand in parentheses.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import java.util.Iterator;

public abstract class OperatorExpression extends AbstractFunctionCall
{
	public abstract String getOperator();

	public OperatorExpression(Expression first)
	{
		add(first);
	}
	
	private void write(StringBuilder builder, Expression expr)
	{
		// A SELECT operand is parenthesised so its SQL text stays apart from the operator, as in a
		// or (select ...).
		if (expr instanceof SelectExpression) {
			builder.append('(');
			expr.writeTo(builder);
			builder.append(')');
		}
		else {
			expr.writeTo(builder);
		}
	}
	
	@Override
	public void writeTo(StringBuilder builder)
	{
		Iterator<Expression> exprit = argExprs.iterator();
		// The constructor always adds the first operand, so this first next() has an element.
		write(builder, exprit.next());
		
		while (exprit.hasNext()) {
			Expression expr = exprit.next();
			builder.append(' ');
			builder.append(getOperator());
			builder.append(' ');
			write(builder, expr);
		}
	}
	
}
