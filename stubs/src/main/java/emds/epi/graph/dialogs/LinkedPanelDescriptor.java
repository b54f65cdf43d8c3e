// Stand-in for the platform's emds.epi.graph.dialogs.LinkedPanelDescriptor: a page of a wizard,
// linked to the page before and after it.
package emds.epi.graph.dialogs;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public abstract class LinkedPanelDescriptor {

	/** The page's log. */
	protected final Log logger = new Log();
	private final String key;
	private LinkedPanelDescriptor prev;
	private LinkedPanelDescriptor next;

	protected LinkedPanelDescriptor(String key) {
		this.key = key;
	}

	/** A page that follows the given one. */
	protected LinkedPanelDescriptor(String key, LinkedPanelDescriptor prev) {
		this(key);
		if (prev != null) {
			setPrev(prev);
			prev.setNext(this);
		}
	}

	public String getKey() {
		return key;
	}

	public void setNext(LinkedPanelDescriptor next) {
		this.next = next;
	}

	public void setPrev(LinkedPanelDescriptor prev) {
		this.prev = prev;
	}

	public LinkedPanelDescriptor getNext() {
		return next;
	}

	public LinkedPanelDescriptor getPrev() {
		return prev;
	}

	public abstract String getTitle();

	public abstract String getTaskDescription();

	/** The page's component; the wizard asks for it once. */
	public abstract Component getPanelComponent();

	/** Called when the page is shown. */
	public abstract void onActivate();

	/** Called when the page is left forward, after its input was accepted. */
	public abstract void onDeactivate();

	/** True if the page's input is complete. */
	public boolean check() {
		return true;
	}

	/** True if the page's input is accepted; asked before the page is left forward. */
	public boolean checkInputFields() {
		return true;
	}

	/** Shows this page alone in a dialog; true if the user confirmed it and its input was accepted. */
	public boolean showDialog(Component parent) {
		onActivate();
		int answer = JOptionPane.showConfirmDialog(parent, getPanelComponent(), getTitle(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION || !check() || !checkInputFields())
			return false;
		onDeactivate();
		return true;
	}

	public void showError(String message) {
		Logger.getLogger("emds.epi.graph").warning(getTitle() + ": " + message);
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(null, message, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	public void showError(Exception e) {
		showError(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
	}

	/** The log of a page. */
	public static class Log {

		public void error(String message, Throwable cause) {
			Logger.getLogger("emds.epi.graph").log(Level.SEVERE, message, cause);
		}
	}
}
