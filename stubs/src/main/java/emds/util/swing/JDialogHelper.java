// Stand-in for the platform's emds.util.swing.JDialogHelper.
package emds.util.swing;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

public final class JDialogHelper {

	private JDialogHelper() {
	}

	public static JDialog createDialog(Frame owner, JPanel content, String title, boolean modal) {
		JDialog dialog = new JDialog(owner, title, modal);
		dialog.setContentPane(content);
		dialog.pack();
		return dialog;
	}
}
