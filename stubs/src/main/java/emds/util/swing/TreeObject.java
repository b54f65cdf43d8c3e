// Stand-in for the platform's emds.util.swing.TreeObject: a row of a tree table.
package emds.util.swing;

import java.util.List;

public interface TreeObject {

	TreeObject getParent();

	List<TreeObject> getChildren();

	Object getValue(int column);

	boolean isCellEditable(int column);

	void setValueAt(int column, Object value);
}
