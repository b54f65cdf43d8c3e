// Stand-in for the platform's emds.mapping.data.NodeIterator: steps through nodes of a message.
package emds.mapping.data;

import java.util.Iterator;
import java.util.List;

public class NodeIterator {

	private final Iterator<StructuredNode> nodes;

	public NodeIterator(List<StructuredNode> nodes) {
		this.nodes = nodes.iterator();
	}

	public boolean hasNext() {
		return nodes.hasNext();
	}

	public StructuredNode next() {
		return nodes.next();
	}

	public void close() {
	}
}
