// Stand-in for the platform's message builder: builds the message's XML document below its root
// element; values are written in their XML schema form.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DOMMessageConstructor implements MessageConstructor {

	private final QName messageType;
	private final Map<String, String> properties;
	private final Document document;
	private BasicNamespaceContext namespaces = new BasicNamespaceContext();
	private Element current;

	DOMMessageConstructor(QName messageType, Map<String, String> properties) {
		this.messageType = messageType;
		this.properties = properties;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		current = element(messageType);
		document.appendChild(current);
	}

	@Override
	public void setNamespaceContext(BasicNamespaceContext namespaces) {
		this.namespaces = namespaces;
		Element root = document.getDocumentElement();
		document.renameNode(root, root.getNamespaceURI(), qualified(messageType));
		for (Map.Entry<String, String> e : namespaces.getNamespaces().entrySet())
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
					e.getKey().isEmpty() ? "xmlns" : "xmlns:" + e.getKey(), e.getValue());
	}

	@Override
	public void createElement(QName name, String keyName) {
		Element element = element(name);
		current.appendChild(element);
		current = element;
	}

	@Override
	public void addSimpleElement(QName name, Object value) {
		if (value == null)
			return;
		Element element = element(name);
		element.setTextContent(text(value));
		current.appendChild(element);
	}

	@Override
	public void addContent(Object value) {
		if (value != null)
			current.appendChild(document.createTextNode(text(value)));
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value != null)
			current.setAttribute(name, text(value));
	}

	@Override
	public void closeElement() throws EpiBaseException {
		if (current == document.getDocumentElement())
			throw new TechnicalException("no element to close", false);
		current = (Element) current.getParentNode();
	}

	@Override
	public Message getMessage() {
		return new Message(messageType, document, properties);
	}

	@Override
	public void close() {
	}

	private Element element(QName name) {
		String ns = name.getNamespaceURI();
		return document.createElementNS(ns == null || ns.isEmpty() ? null : ns, qualified(name));
	}

	private String qualified(QName name) {
		String prefix = name.getNamespaceURI().isEmpty() ? null : namespaces.getPrefix(name.getNamespaceURI());
		return prefix == null || prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
	}

	private static String text(Object value) {
		if (value instanceof java.sql.Timestamp)
			value = SimpleTypes.DATETIME.cast(value);
		else if (value instanceof java.sql.Date)
			value = SimpleTypes.DATE.cast(value);
		else if (value instanceof java.sql.Time)
			value = SimpleTypes.TIME.cast(value);
		if (value instanceof XMLGregorianCalendar)
			return ((XMLGregorianCalendar) value).toXMLFormat();
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}
}
