// Stand-in for the platform's emds.epi.decl.server.message.Message: a message of a message type, an
// XML document with properties; it prints as XML.
package emds.epi.decl.server.message;

import emds.mapping.data.StructuredValue;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Message {

	private final QName type;
	private final Document document;
	private final Map<String, String> properties;

	public Message(QName type, Document document, Map<String, String> properties) {
		this.type = type;
		this.document = document;
		this.properties = properties != null ? properties : new HashMap<String, String>();
	}

	public QName getType() {
		return type;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/** The content as a StructuredValue or as the DOM Document; null for other classes. */
	public Object getContent(Class<?> contentClass) {
		if (contentClass == StructuredValue.class)
			return new StructuredValue(document);
		if (contentClass == Document.class)
			return document;
		return null;
	}

	@Override
	public String toString() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString().trim();
		}
		catch (Exception e) {
			return "<!-- " + e + " -->";
		}
	}
}
