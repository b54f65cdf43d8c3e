// Stand-in for the platform's emds.mapping.type.ElementKey: an identity constraint of a message type
// (xs:key, xs:unique or xs:keyref) on the element its selector chooses, with the fields resolved.
package emds.mapping.type;

import emds.mapping.expr.PathExpression;

import java.util.List;

public class ElementKey {

	private final String name;
	private final String type;
	private final XMLElementDef elementDef;
	private final List<PathExpression> fields;
	private ElementKey referencedKey;

	public ElementKey(String name, String type, XMLElementDef elementDef, List<PathExpression> fields) {
		this.name = name;
		this.type = type;
		this.elementDef = elementDef;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	/** "key", "unique" or "keyref". */
	public String getType() {
		return type;
	}

	public boolean isReference() {
		return "keyref".equals(type);
	}

	/** For a keyref, the key it refers to. */
	public ElementKey getReferencedKey() {
		return referencedKey;
	}

	void setReferencedKey(ElementKey referencedKey) {
		this.referencedKey = referencedKey;
	}

	/** The element the key's selector chooses. */
	public XMLElementDef getElementDef() {
		return elementDef;
	}

	public List<PathExpression> getFields() {
		return fields;
	}
}
