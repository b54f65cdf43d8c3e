// Stand-in for the platform's emds.util.swing.JStringComboBox: a combo box of texts; the first
// text stands for false, the second for true.
package emds.util.swing;

import javax.swing.JComboBox;

public class JStringComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public JStringComboBox(String[] items) {
		super(items);
	}

	public boolean getBooleanVal() {
		return getSelectedIndex() == 1;
	}

	public void selectByBoolean(boolean value) {
		setSelectedIndex(value ? 1 : 0);
	}
}
