// Stand-in for the platform's emds.epi.graph.dialogs.PropertiesPanelDescriptor: the table of a
// channel's interface parameters (name, type, usage, required, description). The types offered are
// the simple types and the given ones.
package emds.epi.graph.dialogs;

import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.SimpleTypes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class PropertiesPanelDescriptor {

	private static final String[] COLUMNS = { "Name", "Type", "Usage", "Required", "Description" };

	private final List<Object[]> rows = new ArrayList<Object[]>();
	private final Model model = new Model();
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTable table = new JTable(model);
	private int minRowCount = 4;

	/**
	 * @param parameters the parameters shown first, or null
	 * @param types the types offered besides the simple types, or null
	 * @param owner the owner of the table (not used here)
	 * @param editable whether rows may be added and removed
	 */
	public PropertiesPanelDescriptor(List<Parameter> parameters, BaseType[] types, Object owner, boolean editable) {
		Set<BaseType> offered = new LinkedHashSet<BaseType>(List.of(SimpleTypes.values()));
		if (types != null)
			offered.addAll(List.of(types));
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<Object>(offered.toArray())));
		table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<Object>(UsagePattern.values())));
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		if (editable) {
			JButton add = new JButton("Add");
			add.addActionListener(e -> {
				rows.add(new Object[] { "", SimpleTypes.STRING, UsagePattern.INPUT, Boolean.FALSE, "" });
				model.fireTableDataChanged();
			});
			JButton remove = new JButton("Remove");
			remove.addActionListener(e -> {
				if (table.getSelectedRow() >= 0) {
					rows.remove(table.getSelectedRow());
					model.fireTableDataChanged();
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
			buttons.add(add);
			buttons.add(remove);
			panel.add(buttons, BorderLayout.SOUTH);
		}
		setMinRowCount(minRowCount);
		setProperties(parameters);
	}

	public void setMinRowCount(int minRowCount) {
		this.minRowCount = minRowCount;
		table.setPreferredScrollableViewportSize(new Dimension(450, minRowCount * table.getRowHeight()));
	}

	public Component getPanelComponent() {
		return panel;
	}

	public TableModel getTableModel() {
		return model;
	}

	public void setProperties(List<Parameter> parameters) {
		rows.clear();
		if (parameters != null) {
			for (Parameter p : parameters)
				rows.add(new Object[] { p.getName(), p.getType(), p.getUsagePattern(), p.isRequired(), p.getDescription() });
		}
		model.fireTableDataChanged();
	}

	/** The parameters of the rows that have a name. */
	public List<Parameter> getProperties() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		List<Parameter> result = new ArrayList<Parameter>();
		for (Object[] row : rows) {
			String name = ((String) row[0]).trim();
			if (!name.isEmpty())
				result.add(new Parameter(name, (BaseType) row[1], (UsagePattern) row[2], (Boolean) row[3], (String) row[4]));
		}
		return result;
	}

	/** Shows the table in a dialog; true if the user confirmed it. */
	public boolean showDialog(Component parent, String title, Dimension size) {
		if (size != null)
			panel.setPreferredSize(size);
		setMinRowCount(minRowCount);
		return JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	private class Model extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 3 ? Boolean.class : Object.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		@Override
		public Object getValueAt(int row, int column) {
			return rows.get(row)[column];
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			rows.get(row)[column] = value;
			fireTableCellUpdated(row, column);
		}
	}
}
