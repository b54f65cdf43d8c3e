/*
 * Builds a Swing TreeNode hierarchy that mirrors an XMLElementDef and its child definitions, with
 * the whole subtree created recursively in the constructor. Complex children are always included.
 * Simple children get a "name: type" title and are included always when expand is true, and
 * otherwise only when they have a script in the map or a lookupStatement annotation. The child
 * list is not changed after construction, and tree views read it through the TreeNode methods.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * TreeNode for displaying element definitions in a tree.
 */
public class TypeTreeNode implements TreeNode {
	private TypeTreeNode parent;
	private XMLElementDef def;
	private String title;
	private Vector<TypeTreeNode> children;

	/**
	 * Create node. Descend recursively into the child elements.
	 * @param parent
	 * @param def
	 * @param title
	 * @param expand
	 * @param elementMap
	 */
	public TypeTreeNode(TypeTreeNode parent, XMLElementDef def, String title, boolean expand, Map<String, BoScript> elementMap) {
		this.parent = parent;
		this.def = def;
		this.title = title;
		this.children = new Vector<TypeTreeNode>(4);

		// A null definition yields a childless node that shows only the title.
		if (def == null) {
			return;
		}

		for (BaseContentDef child : def.getChildDefs()) {
			XMLElementDef childDef = (XMLElementDef) child;
			String nodeName = childDef.getSimpleName();
			if (childDef.isSimple()) {
				if (expand) { // show all
					String typename = childDef.getContentType().getBaseType().getTypename();
					children.add(new TypeTreeNode(this, childDef, nodeName + ": " + typename, expand, elementMap));
				} else { // show only those which have a script
					// elementMap is keyed by element id and is consulted only when expand is
					// false, so in expand mode its contents are never read.
					if (elementMap.containsKey(childDef.getId()) ||
						childDef.hasOrchestraAnnotation("lookupStatement")) {
						String typename = childDef.getContentType().getBaseType().getTypename();
						children.add(new TypeTreeNode(this, childDef, nodeName + ": " + typename, expand, elementMap));
					}
				}
			} else {
				// Complex children are added even when none of their descendants pass the filter,
				// so in filtered mode they can appear as empty leaves.
				children.add(new TypeTreeNode(this, childDef, nodeName, expand, elementMap));
			}
		}
	}

	public XMLElementDef getElementDef() {
		return this.def;
	}

	@Override
	public String toString() {
		return title;
	}

	@Override
	public Enumeration<TypeTreeNode> children() {
		return children.elements();
	}

	@Override
	public boolean getAllowsChildren() {
		// Reports false for every node; leaf status comes from isLeaf, which checks the child
		// list.
		return false;
	}

	@Override
	public TypeTreeNode getChildAt(int index) {
		return children.get(index);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public boolean isLeaf() {
		return children.isEmpty();
	}
}
