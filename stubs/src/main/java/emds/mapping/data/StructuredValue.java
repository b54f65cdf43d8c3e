// Stand-in for the platform's emds.mapping.data.StructuredValue: a message's content as a tree.
package emds.mapping.data;

import org.w3c.dom.Document;

public class StructuredValue {

	private final Document document;

	public StructuredValue(Document document) {
		this.document = document;
	}

	public StructuredNode getRoot() {
		return new StructuredNode(document.getDocumentElement());
	}

	public void close() {
	}
}
