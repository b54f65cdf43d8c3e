// Stand-in for the platform's emds.util.swing.AbstractTreeObject: a row of a tree table with its
// parent and children; cells are read-only unless a subclass says otherwise.
package emds.util.swing;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTreeObject implements TreeObject {

	private final TreeObject parent;
	private final List<TreeObject> children = new ArrayList<TreeObject>();

	protected AbstractTreeObject(TreeObject parent) {
		this.parent = parent;
	}

	protected void addChild(TreeObject child) {
		children.add(child);
	}

	@Override
	public TreeObject getParent() {
		return parent;
	}

	@Override
	public List<TreeObject> getChildren() {
		return children;
	}

	@Override
	public boolean isCellEditable(int column) {
		return false;
	}

	@Override
	public void setValueAt(int column, Object value) {
	}
}
