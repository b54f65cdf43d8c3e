// Stand-in for the platform's emds.epi.graph.dialogs.szenariotest.JMessagePanel: the designer's
// message list; entries are also written to the log.
package emds.epi.graph.dialogs.szenariotest;

import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JMessagePanel extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private static JMessagePanel panel;

	private final JTextArea messages = new JTextArea(4, 60);

	private JMessagePanel() {
		messages.setEditable(false);
		setViewportView(messages);
	}

	public static synchronized JMessagePanel getOrCreatePanel() {
		if (panel == null)
			panel = new JMessagePanel();
		return panel;
	}

	/**
	 * @param show whether the panel is to be brought to front (not done here)
	 */
	public void addMessageEntry(String message, boolean show) {
		messages.append(message + "\n");
		Logger.getLogger("emds.epi.graph").info(message);
	}
}
