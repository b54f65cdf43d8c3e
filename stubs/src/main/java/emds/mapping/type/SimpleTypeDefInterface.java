// Stand-in for the platform's emds.mapping.type.SimpleTypeDefInterface: the simple type of a node.
package emds.mapping.type;

import emds.util.type.SimpleType;

public interface SimpleTypeDefInterface {

	SimpleType getBaseType();
}
