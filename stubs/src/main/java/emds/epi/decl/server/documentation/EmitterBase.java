// Stand-in for the platform's emds.epi.decl.server.documentation.EmitterBase: writes sections of
// named texts into the documentation.
package emds.epi.decl.server.documentation;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class EmitterBase {

	private EmitterBase() {
	}

	public static void beginTextSection(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("section");
	}

	/** A text with its name; a null text is written empty. */
	public static void emitTextElement(XMLStreamWriter writer, String name, String text) throws XMLStreamException {
		writer.writeStartElement("text");
		writer.writeAttribute("name", name);
		writer.writeCharacters(text != null ? text : "");
		writer.writeEndElement();
	}

	public static void endTextSection(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEndElement();
	}
}
