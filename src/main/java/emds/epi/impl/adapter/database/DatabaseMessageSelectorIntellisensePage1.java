/*
 * Wizard page for defining a database message: the user picks an inbound message type, then a root
 * table from the tables derived from that message, plus a column generation mode. The constructor
 * works in a fixed order: create the components, lay them out, then initialize, which loads the
 * scenario's message types and calls actionPerformed once to fill the root table box. Each later
 * selection in the message box rebuilds databaseMessage and the table list. Callers read the
 * result through getDatabaseMessage, getRootTable and wantColumnsPlain.
 */
package emds.epi.impl.adapter.database;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.mapping.type.RootElementDef;
import emds.util.swing.JStringComboBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DatabaseMessageSelectorIntellisensePage1 extends LinkedPanelDescriptor implements ActionListener {

	private DefaultFormBuilder builder;
	private ScenarioElementComboBox<MessageType> inboundMessageBox;
	private JComboBox rootTableBox;
	private DatabaseMessageDefinition databaseMessage;
	private ProcessScenario scenario;
	private JStringComboBox generateColumns;

	/**
	 * Display texts of the two mode entries, passed in this order to the mode combo box.
	 */
	static final String 	MODE_GENERATE_STAR = "Add * projection list";
	static final String 	MODE_GENERATE_ALL_COLL = "Add columns to projection list";

	public DatabaseMessageSelectorIntellisensePage1(ProcessScenario scenario) {
		super("DatabaseMessageSelectorIntellisensePage1");
		this.scenario = scenario;
		this.builder = new DefaultFormBuilder(createFromLayout());
		builder.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		createComponents();
		layoutComponents();
		initialize();
	}

	protected FormLayout createFromLayout() {
		// Three columns: a right-aligned label, a 4dlu gap and a growing field; rows are added as
		// components are appended.
		return new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
	}

	/**
	 * Appends a related-components gap row to the panel, filled with an
	 * empty label spanning all columns.
	 */
	public void appendGap() {
		builder.appendRelatedComponentsGapRow();
		// The empty label spans all three columns so the gap row has content.
		builder.append(new JLabel(""), 3);
	}

	/**
	 * Appends the given component, with given title label, in a new row
	 * after a gap.
	 *
	 * @param label
	 * @param panel
	 */
	public void appendComponent(String label, Component panel) {
		appendGap();
		builder.appendRow("top:pref");
		builder.append(label, panel);
	}

	/**
	 * Appends a titled separator in a new row after a gap.
	 * @param label
	 */
	public void appendSeparator(String label) {
		appendGap();
		builder.appendRow("top:pref");
		builder.appendSeparator(label);
	}

	protected void layoutComponents() {
		// Each call fills the label column and the field column of the form.
		builder.append("Inbound message", inboundMessageBox);
		builder.append("Root table", rootTableBox);
		builder.append("Mode", generateColumns);
	}

	protected void createComponents() {
		rootTableBox = new JComboBox();
		inboundMessageBox = new ScenarioElementComboBox(MessageType.class);

		generateColumns = new JStringComboBox(new String []{ MODE_GENERATE_STAR, MODE_GENERATE_ALL_COLL });
		

		// Only the message box triggers rebuilding; changing the root table or mode is read later
		// on demand.
		inboundMessageBox.addActionListener(this);

		generateColumns.selectByBoolean(false);		
	}

	protected void initialize() {
		inboundMessageBox.initialize(scenario);
		// A null event is fine because actionPerformed never reads it.
		actionPerformed(null);
	}



	public String getRootTable() {
		// Entries are TableDefinition objects set in actionPerformed; with no selection, e.g.
		// after a failed load emptied the box, this throws NullPointerException.
		final TableDefinition tableDef = (TableDefinition) rootTableBox.getSelectedItem();
		return tableDef.getTableName();
	}

	public DatabaseMessageDefinition getDatabaseMessage() {
		return databaseMessage;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			Reference<MessageType> messageTypeRef = inboundMessageBox.getSelectedReference();
			// With no message selected, the previous definition and table list are kept.
			if (messageTypeRef != null) {
				final MessageType messageType = scenario.load(messageTypeRef);
				RootElementDef rootNode = messageType.getContentTree(scenario);
				databaseMessage = new DatabaseMessageDefinition(messageTypeRef, rootNode);
				ComboBoxModel model = new DefaultComboBoxModel(databaseMessage.getTableDefs().toArray());
				rootTableBox.setModel(model);
			}
		} catch (EpiBaseException e) {
			// On a load failure the page resets to no definition and an empty root table list.
			logger.error("failed to re init channel", e);
			databaseMessage = null;
			rootTableBox.setModel(new DefaultComboBoxModel());
		}
	}

	public String getTitle() {
		return "Define database message";
	}

	public String getTaskDescription() {

		return "Define the database message that should be read from external";
	}

	public Component getPanelComponent() {
		return builder.getPanel();
	}

	public void onActivate() {
		// not supported
	}

	public void onDeactivate() {
		// not supported
	}

	

	/**
	 * User wants all cols in projection list or more fancy way, as '*'
	 * @return
	 */
	public boolean wantColumnsPlain() {
		// The boolean comes from the mode combo box, whose initial selection was set by
		// selectByBoolean(false).
		return generateColumns.getBooleanVal();
	}

}
