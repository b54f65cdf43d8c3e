// Stand-in for the platform's expression service: compiles an expression of a language: "Java",
// "XPath", or one a plug-in registers.
package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;

import java.util.List;

public interface ExpressionService {

	/**
	 * @param properties the variables the expression may use
	 * @param imports the imports of Java expressions
	 */
	ExpressionEvaluator compileExpression(String language, ScenarioElement owner, String expression,
			List<Parameter> properties, List<NamespaceDeclaration> namespaces, String[] imports) throws EpiBaseException;
}
