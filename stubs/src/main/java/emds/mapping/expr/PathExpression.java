// Stand-in for the platform's emds.mapping.expr.PathExpression: a field of a key, its path as the
// schema writes it, resolved to the node it selects.
package emds.mapping.expr;

import emds.mapping.type.AttributeDef;

public class PathExpression {

	private final String path;

	private final AttributeDef attributeDef;

	public PathExpression(String path, AttributeDef attributeDef) {
		this.path = path;
		this.attributeDef = attributeDef;
	}

	public AttributeDef getAttributeDef() {
		return attributeDef;
	}

	@Override
	public String toString() {
		return path;
	}
}
