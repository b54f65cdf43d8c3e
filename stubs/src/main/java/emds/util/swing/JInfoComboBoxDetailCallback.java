// Stand-in for the platform's emds.util.swing.JInfoComboBoxDetailCallback: summarizes a combo box's
// selection.
package emds.util.swing;

import javax.swing.JComboBox;

public class JInfoComboBoxDetailCallback implements JInfoDetailCallback {

	private final String label;
	private final JComboBox<?> comboBox;

	public JInfoComboBoxDetailCallback(String label, JComboBox<?> comboBox) {
		this.label = label;
		this.comboBox = comboBox;
	}

	@Override
	public String getInfoMessage(Object owner) {
		return label + comboBox.getSelectedItem();
	}
}
