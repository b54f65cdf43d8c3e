package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.message.JoinColumn;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * converter for join expressions; each expression is evaluated to a {@link JoinColumn} of the given column name
 *
 */
public class JoinFactory implements ExpressionFactory {
	
	/**
	 * The column name is fixed at compile time; the variables passed to the evaluator are never
	 * read.
	 */
	public class JoinColumnEvaluator extends ExpressionEvaluatorBase {
		
		String columnName;
		public JoinColumnEvaluator(ScenarioElement ownerElement, List<Parameter> properties, String columnName) {
			super(ownerElement, properties);
			this.columnName= columnName;
		}

		@Override
		protected Object nativeEvaluateExpression(VariableContainer data) {
			return new JoinColumn(columnName);
		}
	}

	/** the whole expression is taken as the column name of the join.*/
	@Override
	public ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression, List<Parameter> properties, BaseType propertyType, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {
		// The expression is not parsed; the whole text, spaces included, becomes the column name.
		return new JoinColumnEvaluator(ownerElement, properties, expression);
		
	}

}
