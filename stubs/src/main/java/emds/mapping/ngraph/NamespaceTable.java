// Stand-in for the platform's emds.mapping.ngraph.NamespaceTable: a table of prefixes and namespace
// URIs with buttons that add and remove rows.
package emds.mapping.ngraph;

import emds.mapping.type.NamespaceTableModel;

import javax.swing.JButton;
import javax.swing.JTable;

public class NamespaceTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final NamespaceTableModel model;

	public NamespaceTable(NamespaceTableModel model) {
		super(model);
		this.model = model;
	}

	public JButton createAddButton(String label) {
		JButton button = new JButton(label);
		button.addActionListener(e -> model.addRow());
		return button;
	}

	public JButton createRemoveButton(String label) {
		JButton button = new JButton(label);
		button.addActionListener(e -> {
			if (getSelectedRow() >= 0)
				model.removeRow(getSelectedRow());
		});
		return button;
	}
}
