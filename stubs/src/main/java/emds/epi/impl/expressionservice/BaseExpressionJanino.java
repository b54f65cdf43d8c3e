// Stand-in for the platform's emds.epi.impl.expressionservice.BaseExpressionJanino: a "Java"
// expression compiled with Janino; the channel's parameters are its variables.
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.Parameter;

import java.util.List;

public class BaseExpressionJanino extends ExpressionEvaluatorBase {

	private final org.codehaus.janino.ExpressionEvaluator evaluator = new org.codehaus.janino.ExpressionEvaluator();
	private final String[] names;

	public BaseExpressionJanino(ScenarioElement ownerElement, List<Parameter> properties, String expression,
			String[] imports) throws ConfigurationException {
		super(ownerElement, properties);
		names = new String[properties != null ? properties.size() : 0];
		Class<?>[] types = new Class<?>[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = properties.get(i).getName();
			types[i] = Object.class;
		}
		evaluator.setParameters(names, types);
		evaluator.setDefaultImports(imports);
		evaluator.setExpressionType(Object.class);
		try {
			evaluator.cook(expression);
		}
		catch (Exception e) {
			throw new ConfigurationException("Java expression '" + expression + "': " + e.getMessage(), e);
		}
	}

	@Override
	protected Object nativeEvaluateExpression(VariableContainer variables) throws EpiBaseException {
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++)
			values[i] = variables.getVariable(names[i]);
		try {
			return evaluator.evaluate(values);
		}
		catch (Exception e) {
			throw new TechnicalException(e.getCause() != null ? e.getCause() : e, false);
		}
	}
}
