// Stand-in for the platform's emds.epi.graph.dialogs.Wizard: a modal dialog that steps through its
// pages with Back, Next, Finish and Cancel.
package emds.epi.graph.dialogs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Wizard {

	private final Window owner;
	private final String title;
	private final LinkedPanelDescriptor first;
	private boolean finished;

	/**
	 * @param positionKey where the wizard was placed last (not kept here)
	 */
	public Wizard(Window owner, Object positionKey, String title, LinkedPanelSet panels) {
		this(owner, positionKey, title, panels.getFirst());
	}

	public Wizard(Window owner, Object positionKey, String title, LinkedPanelDescriptor first) {
		this.owner = owner;
		this.title = title;
		this.first = first;
	}

	/** Shows the wizard; true if the user finished it, false if cancelled. */
	public boolean start() {
		JDialog dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		CardLayout cards = new CardLayout();
		JPanel pages = new JPanel(cards);
		List<LinkedPanelDescriptor> shown = new ArrayList<LinkedPanelDescriptor>();
		JLabel description = new JLabel();
		description.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JButton back = new JButton("< Back");
		JButton next = new JButton("Next >");
		JButton cancel = new JButton("Cancel");
		LinkedPanelDescriptor[] current = { null };
		Runnable show = () -> {
			LinkedPanelDescriptor page = current[0];
			if (!shown.contains(page)) {
				shown.add(page);
				pages.add(page.getPanelComponent(), page.getKey());
			}
			page.onActivate();
			cards.show(pages, page.getKey());
			dialog.setTitle(title + " - " + page.getTitle());
			description.setText(page.getTaskDescription());
			back.setEnabled(page.getPrev() != null);
			next.setText(page.getNext() != null ? "Next >" : "Finish");
			dialog.pack();
		};
		back.addActionListener(e -> {
			current[0] = current[0].getPrev();
			show.run();
		});
		next.addActionListener(e -> {
			LinkedPanelDescriptor page = current[0];
			if (!page.check() || !page.checkInputFields())
				return;
			page.onDeactivate();
			if (page.getNext() == null) {
				finished = true;
				dialog.dispose();
				return;
			}
			current[0] = page.getNext();
			show.run();
		});
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(back);
		buttons.add(next);
		buttons.add(cancel);
		dialog.getContentPane().add(description, BorderLayout.NORTH);
		dialog.getContentPane().add(pages, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		current[0] = first;
		show.run();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return finished;
	}
}
