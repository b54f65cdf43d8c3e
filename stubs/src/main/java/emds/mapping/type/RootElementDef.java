// Stand-in for the platform's emds.mapping.type.RootElementDef: the root element of a message type,
// built by SchemaReader from the type's XML schema.
package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.xml.namespace.QName;

public class RootElementDef extends XMLElementDef {

	private final BasicNamespaceContext namespaceContext;

	RootElementDef(QName name, BasicNamespaceContext namespaceContext) {
		super(name, null, null, false, false, null);
		this.namespaceContext = namespaceContext;
	}

	public String getTargetNamespace() {
		return getName().getNamespaceURI();
	}

	/** The prefixes the schema declares. */
	public BasicNamespaceContext getNamespaceContext() {
		return namespaceContext;
	}

	/** Adds the keys of every element of the tree. */
	public void getAllKeys(List<ElementKey> allKeys) {
		addKeys(this, allKeys);
	}

	private static void addKeys(XMLElementDef element, List<ElementKey> allKeys) {
		allKeys.addAll(element.getKeys());
		for (BaseContentDef child : element.getChildDefs())
			addKeys((XMLElementDef) child, allKeys);
	}

	/** Visits this element and, depth first, the elements below it. */
	public void traverseTree(ContentVisitor visitor) throws EpiBaseException {
		visit(this, visitor);
	}

	private static void visit(XMLElementDef element, ContentVisitor visitor) throws EpiBaseException {
		if (!visitor.visit(element))
			return;
		for (BaseContentDef child : element.getChildDefs())
			visit((XMLElementDef) child, visitor);
	}
}
