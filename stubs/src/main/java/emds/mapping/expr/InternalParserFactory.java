// Stand-in for the platform's emds.mapping.expr.InternalParserFactory: parsers of a mapping's
// expressions.
package emds.mapping.expr;

import emds.mapping.type.RootElementDef;
import emds.util.type.Parameter;

import java.util.Map;

public class InternalParserFactory {

	public InternalParserFactory(RootElementDef type) {
	}

	/**
	 * @param variables the variables the expressions may use (paths use none)
	 * @param target the target type (not used by paths)
	 */
	public ExpressionParser getParser(Map<String, Parameter> variables, RootElementDef source, RootElementDef target) {
		return new ExpressionParser(source);
	}
}
