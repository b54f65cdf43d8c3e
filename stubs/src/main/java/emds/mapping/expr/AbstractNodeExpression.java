// Stand-in for the platform's emds.mapping.expr.AbstractNodeExpression: a path of element names that
// selects nodes of a message; unprefixed names are in the type's target namespace.
package emds.mapping.expr;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class AbstractNodeExpression {

	private final boolean absolute;
	private final List<QName> steps;

	AbstractNodeExpression(boolean absolute, List<QName> steps) {
		this.absolute = absolute;
		this.steps = steps;
	}

	/** The nodes the path selects, from the root node (the path's first step, if absolute). */
	public NodeIterator eval(StructuredContent content, MappingContext context) {
		List<StructuredNode> nodes = new ArrayList<StructuredNode>();
		StructuredNode root = (StructuredNode) content;
		int first = 0;
		if (absolute) {
			if (!root.getName().equals(steps.get(0)))
				return new NodeIterator(nodes);
			first = 1;
		}
		nodes.add(root);
		for (int i = first; i < steps.size(); i++) {
			List<StructuredNode> next = new ArrayList<StructuredNode>();
			for (StructuredNode node : nodes) {
				for (NodeIterator children = node.getChildren(); children.hasNext();) {
					StructuredNode child = children.next();
					if (child.getName().equals(steps.get(i)))
						next.add(child);
				}
			}
			nodes = next;
		}
		return new NodeIterator(nodes);
	}
}
