// Stand-in for the platform's expression service: "Java" with Janino, "XPath" with jaxen (variables
// hold the messages, which are its node sets), and the languages the plug-in descriptor registers
// (expression.<language>=<ExpressionFactory class>).
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.expression.ExpressionService;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.type.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;

public class ExpressionServiceImpl implements ExpressionService {

	@Override
	public ExpressionEvaluator compileExpression(String language, ScenarioElement owner, String expression,
			List<Parameter> properties, List<NamespaceDeclaration> namespaces, String[] imports) throws EpiBaseException {
		if (language.equals("Java"))
			return new BaseExpressionJanino(owner, properties, expression, imports);
		if (language.equals("XPath"))
			return xpath(expression, namespaces);
		String factory = OrchestraModelImpl.getInstance().getEntries("expression").get(language);
		if (factory == null)
			throw new ConfigurationException("unknown expression language " + language);
		try {
			return ((ExpressionFactory) Class.forName(factory).getConstructor().newInstance()).compileExpression(owner,
					expression, properties, null, namespaces);
		}
		catch (ReflectiveOperationException e) {
			throw new ConfigurationException("cannot load the expression language " + language, e);
		}
	}

	/** An XPath whose value is its string value. */
	private static ExpressionEvaluator xpath(String expression, List<NamespaceDeclaration> namespaces) throws EpiBaseException {
		DOMXPath xpath;
		try {
			xpath = new DOMXPath(expression);
		}
		catch (JaxenException e) {
			throw new ConfigurationException("XPath '" + expression + "': " + e.getMessage(), e);
		}
		Map<String, String> prefixes = new HashMap<String, String>();
		if (namespaces != null) {
			for (NamespaceDeclaration ns : namespaces)
				prefixes.put(ns.getPrefix(), ns.getNamespaceURI());
		}
		xpath.setNamespaceContext(prefixes::get);
		return variables -> {
			xpath.setVariableContext((uri, prefix, name) -> {
				Object value = variables.getVariable(name);
				return value instanceof Message ? List.of(((Message) value).getContent(Document.class)) : value;
			});
			try {
				return xpath.stringValueOf(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
			}
			catch (Exception e) {
				throw new TechnicalException("XPath '" + expression + "': " + e.getMessage(), e, false);
			}
		};
	}
}
