// Stand-in for the platform's emds.util.swing.JEnvironmentPanel: lets the user choose an entry of a
// kind of the landscape settings.
package emds.util.swing;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.EnvironmentPanelChangeListener;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;

import javax.swing.JPanel;

public class JEnvironmentPanel<T extends EnvironmentEntry> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ScenarioElementComboBox<T> entries;

	public JEnvironmentPanel(Class<T> entryClass) {
		super(new BorderLayout());
		entries = new ScenarioElementComboBox<T>(entryClass);
		add(entries, BorderLayout.CENTER);
	}

	public void initialize(ProcessScenarioReader scenario) {
		entries.initialize(scenario, null);
	}

	/** Fills the panel; the empty text is the first entry and stands for no entry. */
	public void initialize(ProcessScenarioReader scenario, String emptyText) {
		entries.initialize(scenario, emptyText);
	}

	public void selectByReference(Reference<T> reference) {
		entries.selectByReference(reference);
	}

	public Reference<T> getSelectedReference() {
		return entries.getSelectedReference();
	}

	public void addPanelStateListener(EnvironmentPanelChangeListener listener) {
		entries.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				listener.panelStateChanged(this);
		});
	}
}
