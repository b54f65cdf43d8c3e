// Stand-in for the platform's emds.epi.decl.server.expression.ExpressionFactory: compiles the
// expressions of one language.
package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

public interface ExpressionFactory {

	ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression, List<Parameter> properties,
			BaseType propertyType, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException;
}
