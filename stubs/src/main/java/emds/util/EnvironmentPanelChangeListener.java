// Stand-in for the platform's emds.util.EnvironmentPanelChangeListener: told when the selection of a
// JEnvironmentPanel changes.
package emds.util;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.util.swing.JEnvironmentPanel;

public interface EnvironmentPanelChangeListener {

	void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> eventSource);
}
