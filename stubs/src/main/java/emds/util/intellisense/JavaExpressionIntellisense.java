// Stand-in for the platform's emds.util.intellisense.JavaExpressionIntellisense: proposes the
// variables for Java expressions.
package emds.util.intellisense;

import emds.epi.decl.intellisense.ContextInfo;
import emds.epi.decl.intellisense.IntelliSense;
import emds.util.type.Parameter;

import java.util.List;

public class JavaExpressionIntellisense implements IntelliSense {

	private boolean supportXPath = true;

	/**
	 * @param evaluatorClass the class the expressions are compiled in, imports the imports they see
	 *            (the proposals here are the variables only)
	 */
	public JavaExpressionIntellisense(Class<?> evaluatorClass, String[] imports) {
	}

	public void setSupportXPath(boolean supportXPath) {
		this.supportXPath = supportXPath;
	}

	@Override
	public ContextInfo getContextMenu() {
		return new ContextInfo();
	}

	@Override
	public ContextInfo inferContext(String expression, List<Parameter> parameters) {
		ContextInfo result = new ContextInfo();
		for (Parameter p : parameters)
			result.add(p.getName(), p.getName(), 1);
		if (supportXPath)
			result.add("XPath", "XPath()", 2);
		return result;
	}

	@Override
	public boolean isContextChar(char c) {
		return c == '.';
	}

	@Override
	public String createXPath(String path, String source, String type) {
		return path;
	}
}
