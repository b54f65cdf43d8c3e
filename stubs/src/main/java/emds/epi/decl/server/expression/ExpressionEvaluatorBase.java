// Stand-in for the platform's emds.epi.decl.server.expression.ExpressionEvaluatorBase: the base of
// compiled expressions of a scenario element.
package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.Parameter;

import java.util.List;

public abstract class ExpressionEvaluatorBase implements ExpressionEvaluator {

	protected final ScenarioElement ownerElement;
	protected final List<Parameter> properties;

	protected ExpressionEvaluatorBase(ScenarioElement ownerElement, List<Parameter> properties) {
		this.ownerElement = ownerElement;
		this.properties = properties;
	}

	@Override
	public Object evaluateExpression(VariableContainer variables) throws EpiBaseException {
		return nativeEvaluateExpression(variables);
	}

	protected abstract Object nativeEvaluateExpression(VariableContainer variables) throws EpiBaseException;
}
