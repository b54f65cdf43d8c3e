// Stand-in for the platform's emds.mapping.jaxen.XPath: an XPath over the nodes of a message (with
// jaxen); prefixes and variables come from the mapping context.
package emds.mapping.jaxen;

import emds.mapping.data.StructuredNode;
import emds.mapping.expr.MappingContext;


import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;

public class XPath {

	private final DOMXPath xpath;

	public XPath(String expression) throws JaxenException {
		xpath = new DOMXPath(expression);
	}

	public void setMappingContext(MappingContext context) {
		xpath.setNamespaceContext(prefix -> context.getNamespaceContext().getNamespaceURI(prefix));
		xpath.setVariableContext((namespaceURI, prefix, localName) -> context.getVariables().getVariable(localName));
	}

	public boolean booleanValueOf(StructuredNode node) throws JaxenException {
		return xpath.booleanValueOf(node.getElement());
	}
}
