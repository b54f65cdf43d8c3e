// Stand-in for the platform's emds.mapping.expr.MappingContext: the state a mapping's expressions are
// evaluated in: variables, namespaces and the iterators to close when it is released.
package emds.mapping.expr;

import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.type.BasicNamespaceContext;

import java.util.ArrayList;
import java.util.List;

public class MappingContext {

	private VariableContainer variables;
	private BasicNamespaceContext namespaceContext = new BasicNamespaceContext();
	private final List<NodeIterator> deferred = new ArrayList<NodeIterator>();

	public void initialize(VariableContainer variables) {
		this.variables = variables;
	}

	public VariableContainer getVariables() {
		return variables;
	}

	public void setNamespaceContext(BasicNamespaceContext namespaceContext) {
		this.namespaceContext = namespaceContext != null ? namespaceContext : new BasicNamespaceContext();
	}

	public BasicNamespaceContext getNamespaceContext() {
		return namespaceContext;
	}

	/** Opens a frame for the mapping's source nodes; no expression here reads the frame. */
	public void createFrame() {
	}

	/** No expression here reads the current source node: nothing to keep. */
	public void setCurrentSource(StructuredNode node, int position) {
	}

	/** Closes the iterator when the context is released. */
	public void defereClose(NodeIterator iterator) {
		deferred.add(iterator);
	}

	public void releaseAll() {
		for (NodeIterator iterator : deferred)
			iterator.close();
		deferred.clear();
	}
}
