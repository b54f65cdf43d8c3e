// Stand-in for the platform's emds.util.swing.ScenarioElementComboBox: lets the user choose an
// element of a kind of the scenario (all, or those a filter accepts).
package emds.util.swing;

import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;

import javax.swing.JComboBox;

public class ScenarioElementComboBox<T> extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	private final String kind;
	private ScenarioFilter<T> filter;

	public ScenarioElementComboBox(Class<T> elementClass) {
		kind = MessageMapping.class.isAssignableFrom(elementClass) ? "MessageMapping" : elementClass.getSimpleName();
	}

	public void setFilter(ScenarioFilter<T> filter) {
		this.filter = filter;
	}

	public void initialize(ProcessScenarioReader scenario) {
		initialize(scenario, null);
	}

	/** Fills the box; the empty text, if given, is the first entry and stands for no element. */
	public void initialize(ProcessScenarioReader scenario, String emptyText) {
		removeAllItems();
		if (emptyText != null)
			addItem(emptyText);
		for (ScenarioElementInfo<T> info : scenario.getInfos(kind)) {
			if (filter == null || filter.accept(scenario, info))
				addItem(info);
		}
	}

	public void selectByReference(Reference<T> reference) {
		for (int i = 0; i < getItemCount(); i++) {
			Object item = getItemAt(i);
			if (item instanceof ScenarioElementInfo ? ((ScenarioElementInfo<?>) item).getReference().equals(reference)
					: reference == null) {
				setSelectedIndex(i);
				return;
			}
		}
		setSelectedIndex(-1);
	}

	@SuppressWarnings("unchecked")
	public Reference<T> getSelectedReference() {
		Object item = getSelectedItem();
		return item instanceof ScenarioElementInfo ? ((ScenarioElementInfo<T>) item).getReference() : null;
	}
}
