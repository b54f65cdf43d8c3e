/*
 * Shows a database message's table hierarchy as a tree and edits the foreign key of the child
 * table picked in it. The right-hand table lists that child's column pairs: parent column in
 * column 0, child column in column 1. Each change is written straight back into the child's table
 * definition, and the tree is repainted so its bracketed join text follows. Tree selection drives
 * select, which swaps the edited list and the combo-box editors. getSQLStatement walks rootTable
 * and its child tables recursively into nested "select into" text. It returns "" until init has
 * set a root table.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.DatabaseMessageDefinition;
import emds.epi.impl.adapter.database.TOTableDefinition;
import emds.epi.impl.adapter.database.TableDefinition;
import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;
import emds.util.swing.TreeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows the root table of a database message with its child tables, and edits the foreign key of
 * the child table chosen in the tree: which column of the parent table each of its columns joins
 * on.
 */
public class ForeignKeyEditor {

	/**
	 * A null model leaves the tree empty until init supplies one.
	 */
	private final JTree					tree = new JTree((TreeModel) null);
	private final FKColumnTableModel	foreignKeys = new FKColumnTableModel();
	private final JTable				foreignKeyTable = new JTable(foreignKeys);
	private final JButton				addButton = new JButton("Add");
	private final JButton				deleteButton = new JButton("Delete");
	private final JSplitPane			component;
	/**
	 * Set only by init; while null, getSQLStatement returns "".
	 */
	private TableDefinition				rootTable;
	/**
	 * The child node whose foreign key is edited. It is null for the root node or no node, so the
	 * model listener below then writes nothing back.
	 */
	private TOTableDefinition			selected;

	public ForeignKeyEditor() {
		// An empty list so the table starts without rows before the first selection.
		foreignKeys.setFkColumnModel(new ArrayList<FKAssignment>());
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long	serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean focus) {
				// Value 0 is the label and value 1 the join text. For example, label ITEM with
				// join X is drawn as "ITEM   [X]", and an empty or null join leaves the label
				// alone.
				TreeObject node = (TreeObject) value;
				Object join = node.getValue(1);
				String text = node.getValue(0) + (join != null && !"".equals(join) ? "   [" + join + "]" : "");
				return super.getTreeCellRendererComponent(t, text, sel, expanded, leaf, row, focus);
			}
		});
		tree.addTreeSelectionListener(e -> select(e.getPath().getLastPathComponent()));
		// Fires on any change of the model: added, deleted or edited rows.
		foreignKeys.addTableModelListener(e -> {
			if (selected != null) {
				selected.getTableDefinition().setForeignKey(foreignKeys.getAssignments());
				// The tree model announces no changes, so a repaint is what makes the renderer
				// show the new join text.
				tree.repaint();
			}
		});
		addButton.addActionListener(e -> foreignKeys.addNewRow());
		deleteButton.addActionListener(e -> {
			// getSelectedRow is -1 when no row is selected, so Delete then does nothing.
			if (foreignKeyTable.getSelectedRow() >= 0) {
				foreignKeys.deleteRow(foreignKeyTable.getSelectedRow());
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(deleteButton);
		JPanel keys = new JPanel(new BorderLayout());
		keys.add(new JScrollPane(foreignKeyTable), BorderLayout.CENTER);
		keys.add(buttons, BorderLayout.SOUTH);
		component = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), keys);
		component.setPreferredSize(new Dimension(500, 180));
		component.setResizeWeight(0.5);
		// Starts with nothing selected, which keeps Add and Delete disabled until a child table is
		// chosen.
		select(null);
	}

	public Component getComponent() {
		return component;
	}

	/**
	 * Shows the given root table of the message and the tables below it.
	 */
	public void init(DatabaseMessageDefinition message, String root) {
		// A null message leaves rootTable null, so the tree is emptied and no SQL is produced.
		rootTable = message != null ? message.getTable(root) : null;
		TOTableDefinition top = rootTable != null ? new TOTableDefinition(rootTable, null) : null;
		// Children are read from the nodes on each call, so nothing is cached here. The listener
		// methods do nothing, so structure changes are never announced.
		tree.setModel(top == null ? null : new TreeModel() {
			public Object getRoot() {
				return top;
			}

			public Object getChild(Object parent, int index) {
				return ((TreeObject) parent).getChildren().get(index);
			}

			public int getChildCount(Object parent) {
				return ((TreeObject) parent).getChildren().size();
			}

			public boolean isLeaf(Object node) {
				return ((TreeObject) node).getChildren().isEmpty();
			}

			public void valueForPathChanged(TreePath path, Object newValue) {
			}

			public int getIndexOfChild(Object parent, Object child) {
				return ((TreeObject) parent).getChildren().indexOf(child);
			}

			public void addTreeModelListener(TreeModelListener l) {
			}

			public void removeTreeModelListener(TreeModelListener l) {
			}
		});
		// Drops the old selection so edits cannot go to a node of the previous tree.
		select(null);
	}

	/** Edits the foreign key of a child table; nothing for other nodes. */
	private void select(Object node) {
		// Only nodes with a parent are child tables; the root has no parent to join to, so it gets
		// no editing.
		selected = node instanceof TOTableDefinition && ((TOTableDefinition) node).getParent() != null
				? (TOTableDefinition) node : null;
		foreignKeys.setFkColumnModel(selected != null ? selected.getTableDefinition().getForeignKey()
				: new ArrayList<FKAssignment>());
		addButton.setEnabled(selected != null);
		deleteButton.setEnabled(selected != null);
		if (selected != null) {
			// Column 0 offers the parent table's columns and column 1 the child's own. New editors
			// are made each time because the column lists differ per table.
			TableDefinition parent = ((TOTableDefinition) selected.getParent()).getTableDefinition();
			editor(0, parent);
			editor(1, selected.getTableDefinition());
		}
	}

	private void editor(int column, TableDefinition table) {
		foreignKeyTable.getColumnModel().getColumn(column).setCellEditor(
				new DefaultCellEditor(new JComboBox<Object>(table.getColumns().toArray())));
	}

	/**
	 * Returns the selects of the root table and its child tables in the database script's language,
	 * each child joined to its parent row.
	 * 
	 * @param indent the indent of the root select
	 * @param columnsPlain true to name the columns, false to select *
	 */
	public String getSQLStatement(String indent, boolean columnsPlain) {
		return rootTable == null ? "" : select(indent, rootTable, columnsPlain);
	}

	/**
	 * Example: table ORDERS with column ID (attribute id), no where part, no foreign key and no
	 * children, with indent "" and columnsPlain true, gives "select into ORDERS: ID AS 'id' from
	 * ORDERS;\n".
	 */
	private static String select(String indent, TableDefinition table, boolean columnsPlain) {
		StringBuilder text = new StringBuilder(indent).append("select into ").append(table.getTableName()).append(": ");
		if (columnsPlain) {
			String separator = "";
			for (ColumnDefinition column : table.getColumns()) {
				text.append(separator).append(sqlName(column.getColumnName())).append(" AS '")
						.append(column.getAttributeName()).append('\'');
				separator = ", ";
			}
		} else {
			text.append('*');
		}
		text.append(" from ").append(sqlName(table.getTableName()));
		// Starts as " where " and becomes " and " after the first condition, so "where" is written
		// at most once.
		String separator = " where ";
		if (table.getWherePart() != null && table.getWherePart().length() > 0) {
			text.append(separator).append(table.getWherePart());
			separator = " and ";
		}
		for (FKAssignment fk : table.getForeignKey()) {
			// Pairs with either column still unset are left out of the select.
			if (fk.getParentColumn() != null && fk.getDetailColumn() != null) {
				// With detail column ORDER_ID and parent column ID this appends " where ORDER_ID =
				// :Join(ID)". The parent column name is not passed through sqlName.
				text.append(separator).append(sqlName(fk.getDetailColumn().getColumnName())).append(" = :Join(")
						.append(fk.getParentColumn().getColumnName()).append(')');
				separator = " and ";
			}
		}
		// A table without children ends with ";". Otherwise its children follow in braces, four
		// more spaces of indent per level.
		if (table.getChildTables().isEmpty()) {
			return text.append(";\n").toString();
		}
		text.append('\n').append(indent).append("{\n");
		for (TableDefinition child : table.getChildTables()) {
			text.append(select(indent + "    ", child, columnsPlain));
		}
		return text.append(indent).append("}\n").toString();
	}

	/** The name, in double quotes if it is no plain SQL name. */
	private static String sqlName(String name) {
		// For example, ORDER_ID stays as it is, while Order Id becomes "Order Id" in double
		// quotes.
		return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : '"' + name + '"';
	}
}
