// Stand-in for the platform's emds.util.intellisense.TextUtil: gives a script pane its proposals:
// Ctrl+Space shows them in a popup (those for the current line, or the general ones on an empty
// line); choosing one inserts its text at the cursor.
package emds.util.intellisense;

import emds.epi.decl.intellisense.ContextInfo;
import emds.epi.decl.intellisense.ContextInfoEntry;
import emds.epi.decl.intellisense.IntelliSense;
import emds.epi.decl.intellisense.NamespaceResolver;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

public final class TextUtil {

	private TextUtil() {
	}

	public static void attachAll(JTextPane pane, IntelliSense intellisense, NamespaceResolver namespaceResolver) {
		pane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "intellisense");
		pane.getActionMap().put("intellisense", new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				showProposals(pane, intellisense, namespaceResolver);
			}
		});
	}

	/** Shows the proposals for the text before the cursor. */
	public static void showProposals(JTextPane pane, IntelliSense intellisense, NamespaceResolver namespaceResolver) {
		try {
			int caret = pane.getCaretPosition();
			String before = pane.getDocument().getText(0, caret);
			String line = before.substring(before.lastIndexOf('\n') + 1);
			ContextInfo info = line.trim().isEmpty() ? intellisense.getContextMenu()
					: intellisense.inferContext(before, new ArrayList<>());
			JPopupMenu menu = new JPopupMenu();
			for (ContextInfoEntry entry : info.getEntries()) {
				JMenuItem item = new JMenuItem(entry.getInfo());
				item.addActionListener(a -> {
					String text = entry.getReplacementText(intellisense, pane, namespaceResolver);
					if (text != null && !text.isEmpty())
						pane.replaceSelection(text);
				});
				menu.add(item);
			}
			Rectangle at = pane.modelToView2D(caret).getBounds();
			menu.show(pane, at.x, at.y + at.height);
		}
		catch (BadLocationException e) {
			// the caret is always inside the document
		}
	}
}
