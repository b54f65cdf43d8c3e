// Stand-in for the platform's emds.mapping.type.AttributeDef: a node that holds a value, an XML
// attribute or a simple element.
package emds.mapping.type;

import emds.util.type.SimpleType;

import javax.xml.namespace.QName;

public interface AttributeDef {

	String getId();

	QName getName();

	String getSimpleName();

	SimpleType getValueType();
}
