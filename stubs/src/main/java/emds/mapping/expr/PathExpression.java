// Stand-in for the platform's emds.mapping.expr.PathExpression: a field of a key, resolved to the
// node it selects.
package emds.mapping.expr;

import emds.mapping.type.AttributeDef;

public class PathExpression {

	private final AttributeDef attributeDef;

	public PathExpression(AttributeDef attributeDef) {
		this.attributeDef = attributeDef;
	}

	public AttributeDef getAttributeDef() {
		return attributeDef;
	}
}
