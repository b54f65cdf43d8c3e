/*
 * Stacks three rows: the message type box, the root table box and an error label. When the user
 * picks a message type, it is loaded from the scenario into a DatabaseMessageDefinition, and the
 * root table box is refilled with its tables. A user choice in either box then calls changed,
 * which tells the listener only when a message and a root table are both present. The setting flag
 * mutes both box listeners while the code fills or selects the boxes itself. init must come before
 * any user choice, since loading a type reads the scenario.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.database.DatabaseMessageDefinition;
import emds.epi.impl.adapter.database.TableDefinition;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses the message type of a database message and its root table. A choice of the user is told
 * to the listener as an action event whose source is this selection.
 */
public class MessageSelection {

	private final ScenarioElementComboBox<MessageType>	messageTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
	private final JComboBox<Object>						rootTableBox = new JComboBox<Object>();
	private final JLabel								errorLabel = new JLabel();
	private final JPanel								container = new JPanel(new GridLayout(0, 1));
	private ProcessScenario								scenario;
	private DatabaseMessageDefinition					databaseMessage;
	private ActionListener								listener;
	/**
	 * True while this code changes the boxes itself; the box listeners ignore events in that time.
	 */
	private boolean										setting;

	public MessageSelection() {
		container.add(messageTypeBox);
		container.add(rootTableBox);
		container.add(errorLabel);
		messageTypeBox.addActionListener(e -> {
			if (!setting) {
				loadMessage();
				changed();
			}
		});
		rootTableBox.addActionListener(e -> {
			if (!setting) {
				changed();
			}
		});
	}

	public Component getContainer() {
		return container;
	}

	public void init(ProcessScenario scenario) {
		this.scenario = scenario;
		// With setting on, filling and resetting the type box neither loads a message nor tells
		// the listener.
		setting = true;
		messageTypeBox.initialize(scenario);
		messageTypeBox.selectByReference(null);
		setting = false;
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the message and its root table, without telling the listener.
	 */
	public void setBaseData(DatabaseMessageDefinition message, String rootTable) {
		setting = true;
		databaseMessage = message;
		// The message must not be null; it is dereferenced here.
		messageTypeBox.selectByReference(message.getMessageReference());
		rootTableBox.setModel(new DefaultComboBoxModel<Object>(message.getTableDefs().toArray()));
		rootTableBox.setSelectedItem(message.getTable(rootTable));
		setting = false;
	}

	public DatabaseMessageDefinition getDatabaseMessage() {
		return databaseMessage;
	}

	/**
	 * @return the name of the chosen root table, or null
	 */
	public String getRootTable() {
		// The box model holds the TableDefinition objects from getTableDefs, hence the cast.
		TableDefinition table = (TableDefinition) rootTableBox.getSelectedItem();
		return table != null ? table.getTableName() : null;
	}

	public void showError(String message) {
		errorLabel.setText(message);
	}

	private void loadMessage() {
		Reference<MessageType> reference = messageTypeBox.getSelectedReference();
		// With no type chosen, the previous databaseMessage stays.
		if (reference == null) {
			return;
		}
		try {
			MessageType messageType = scenario.load(reference);
			databaseMessage = new DatabaseMessageDefinition(reference, messageType.getContentTree(scenario));
			// Mutes the root table box's listener while its model is replaced.
			setting = true;
			rootTableBox.setModel(new DefaultComboBoxModel<Object>(databaseMessage.getTableDefs().toArray()));
			setting = false;
			// Clears an error left from an earlier failed load.
			showError("");
		} catch (EpiBaseException e) {
			Logger.getLogger(MessageSelection.class.getName()).log(Level.SEVERE, "failed to load message type", e);
			// On failure databaseMessage keeps its earlier value, and the error text is shown in
			// the label.
			showError(e.getMessage());
		}
	}

	private void changed() {
		if (listener != null && databaseMessage != null && getRootTable() != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changed"));
		}
	}
}
