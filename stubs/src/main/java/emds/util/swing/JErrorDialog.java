// Stand-in for the platform's emds.util.swing.JErrorDialog: shows an error.
package emds.util.swing;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public final class JErrorDialog {

	private JErrorDialog() {
	}

	public static void showErrorDialog(String title, String message, Exception cause) {
		Logger.getLogger("emds.epi.graph").log(Level.WARNING, title + ": " + message, cause);
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(null, message + "\n" + cause.getMessage(), title, JOptionPane.ERROR_MESSAGE);
	}
}
