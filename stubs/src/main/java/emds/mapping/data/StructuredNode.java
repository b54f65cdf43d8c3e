// Stand-in for the platform's emds.mapping.data.StructuredNode: an element of a message's XML tree,
// whose values are read as simple types.
package emds.mapping.data;

import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StructuredNode implements StructuredContent {

	private final Element element;

	public StructuredNode(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public QName getName() {
		return new QName(element.getNamespaceURI() != null ? element.getNamespaceURI() : "", element.getLocalName());
	}

	public boolean hasChildren() {
		return !childElements().isEmpty();
	}

	public NodeIterator getChildren() {
		List<StructuredNode> children = new ArrayList<StructuredNode>();
		for (Element child : childElements())
			children.add(new StructuredNode(child));
		return new NodeIterator(children);
	}

	/** The element's text as the type, or the default if the element is empty. */
	public Object getNodeValue(SimpleType type, Object defaultValue) {
		return value(element.getTextContent(), type, defaultValue);
	}

	public Object getAttrValue(QName name, SimpleType type, Object defaultValue) {
		String ns = name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
		return element.hasAttributeNS(ns, name.getLocalPart())
				? value(element.getAttributeNS(ns, name.getLocalPart()), type, defaultValue) : defaultValue;
	}

	/** The value of the first child element of the name, or the default. */
	public Object getChildValue(QName name, SimpleType type, Object defaultValue) {
		for (Element child : childElements()) {
			if (new StructuredNode(child).getName().equals(name))
				return value(child.getTextContent(), type, defaultValue);
		}
		return defaultValue;
	}

	private List<Element> childElements() {
		List<Element> result = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				result.add((Element) n);
		}
		return result;
	}

	private static Object value(String text, SimpleType type, Object defaultValue) {
		if (text == null || text.isEmpty())
			return defaultValue;
		return type != null ? type.cast(type == SimpleTypes.STRING ? text : text.trim()) : text;
	}
}
