/*
 * Holds a key as a name plus a set of column names, and separately the subset of those names that
 * are optional. One constructor copies an ElementKey's fields, taking each field's simple element
 * name. The other starts with no columns, which are then added through addElement. Equality and
 * hash code use only the attribute name set, so two keys with different names but the same columns
 * are equal, and the optional set plays no part.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.expr.PathExpression;
import emds.mapping.type.ElementKey;
import emds.mapping.type.XMLElementDef;

import java.util.HashSet;
import java.util.Set;

/**
 * Dynamic definition of a key.
 */
class TableKey {
	private String keyName;
	private Set<String> attributeNames = new HashSet<String>();
	private Set<String> optionalAttrNames = new HashSet<String>();

	/**
	 * Construct table key as copy of key definition.
	 * @param keyDef
	 * @throws ConfigurationException
	 */
	public TableKey(ElementKey keyDef) throws ConfigurationException {
		this.keyName = keyDef.getName();

		for (PathExpression expr : keyDef.getFields()) {
			// Each key field must resolve to an XMLElementDef; any other type throws
			// ClassCastException.
			XMLElementDef columnDef = (XMLElementDef) expr.getAttributeDef();
			String columnName = columnDef.getSimpleName();
			attributeNames.add(columnName);
			if (columnDef.isOptional()) {
				optionalAttrNames.add(columnName);
			}
		}
	}

	TableKey(String keyName) {
		this.keyName = keyName;
	}

	void addElement(String attributeName) {
		// Names added here are never marked optional.
		this.attributeNames.add(attributeName);
	}

	public String getKeyName() {
		return keyName;
	}

	public Set<String> getAttributeNames() {
		return attributeNames;
	}

	public boolean isEmpty() {
		return attributeNames.isEmpty();
	}

	public boolean containsAttrName(String attributeName) {
		return attributeNames.contains(attributeName);
	}

	public boolean isOptional(String attrName) {
		return optionalAttrNames.contains(attrName);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof TableKey) {
			TableKey otherKey = (TableKey) other;
			return this.attributeNames.equals(otherKey.attributeNames);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.attributeNames.hashCode();
	}
}
