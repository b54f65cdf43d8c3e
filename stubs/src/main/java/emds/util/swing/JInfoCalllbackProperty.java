// Stand-in for the platform's emds.util.swing.JInfoCalllbackProperty: summarizes a parameter table.
package emds.util.swing;

import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.util.type.Parameter;

public class JInfoCalllbackProperty implements JInfoDetailCallback {

	private final PropertiesPanelDescriptor panel;

	public JInfoCalllbackProperty(PropertiesPanelDescriptor panel) {
		this.panel = panel;
	}

	@Override
	public String getInfoMessage(Object owner) {
		StringBuilder text = new StringBuilder();
		for (Parameter p : panel.getProperties())
			text.append(text.length() > 0 ? ", " : "").append(p.getName());
		return text.toString();
	}
}
