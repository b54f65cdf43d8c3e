package emds.epi.impl.adapter.database.inbound;

import emds.epi.impl.adapter.database.ColumnDefinition;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;

/**
 * Chooses the key columns of the root table.
 */
public class PrimaryKeyPanel {

	private final ColumnTableModell	model = new ColumnTableModell();
	private final JScrollPane		component = new JScrollPane(new JTable(model));

	public PrimaryKeyPanel() {
		component.setPreferredSize(new Dimension(300, 100));
	}

	public Component getComponent() {
		return component;
	}

	public void setListener(TableModelListener listener) {
		// Adds a listener rather than replacing one; each call adds another.
		model.addTableModelListener(listener);
	}

	/**
	 * Shows the columns; the key columns are those of the set, which the panel changes.
	 */
	public void init(List<ColumnDefinition> columns, Set<ColumnDefinition> keys) {
		model.init(columns, keys);
		// Listeners are told on every init as well as on user edits.
		model.fireTableDataChanged();
	}

	public Set<ColumnDefinition> getKeyData() {
		return model.getSelection();
	}
}
