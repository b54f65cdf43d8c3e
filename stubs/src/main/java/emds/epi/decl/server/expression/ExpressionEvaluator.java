// Stand-in for the platform's emds.epi.decl.server.expression.ExpressionEvaluator: a compiled
// expression.
package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

public interface ExpressionEvaluator {

	/** The expression's value for the variables. */
	Object evaluateExpression(VariableContainer variables) throws EpiBaseException;
}
