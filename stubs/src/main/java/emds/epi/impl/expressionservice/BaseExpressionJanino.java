// Stand-in for the platform's emds.epi.impl.expressionservice.BaseExpressionJanino: a "Java"
// expression compiled with Janino; the channel's parameters are its variables.
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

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
			types[i] = valueClass(properties.get(i).getType());
		}
		evaluator.setParameters(names, types);
		evaluator.setDefaultImports(imports);
		evaluator.setExpressionType(Object.class);
		evaluator.setThrownExceptions(new Class<?>[] { Exception.class });
		try {
			evaluator.cook(expression);
		}
		catch (Exception e) {
			throw new ConfigurationException("Java expression '" + expression + "': " + e.getMessage(), e);
		}
	}

	/** The Java class of a variable of the type: its simple type's, a message's, or Object. */
	private static Class<?> valueClass(BaseType type) {
		if (type instanceof SimpleType && type != SimpleTypes.ANY)
			return ((SimpleType) type).getValueClass();
		if (type == PropertyTypes.MESSAGE)
			return Message.class;
		if (type == PropertyTypes.MESSAGELIST)
			return MessageList.class;
		return Object.class;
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
