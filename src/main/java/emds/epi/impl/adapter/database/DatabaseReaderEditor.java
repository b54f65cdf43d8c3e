/*
 * Swing form that edits a DatabaseReaderConfig. createComponents builds the widgets and registers
 * this editor as the message selection's listener, and layoutComponents then places them in the
 * form. readChannelState fills the widgets from the configuration, reloading the message type so
 * the definition matches its current content tree. writeChannelState stores the values back,
 * putting the where text into the root table definition and preparing the default operation from
 * the edited properties. Choosing another message triggers actionPerformed, which calls
 * onMessageChanged to take the new definition and root table and mark the form modified.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.impl.adapter.database.inbound.ForeignKeyEditor;
import emds.epi.impl.adapter.database.inbound.MessageSelection;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JInfoCalllbackProperty;
import emds.util.swing.JInfoDetailSettingColl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JTextField;

/**
 * This class is responsible for editing the configuration of a {@link DatabaseReaderConfig} channel .
 *
 */
public class DatabaseReaderEditor extends FormChannelEditor implements ActionListener {
    private JEnvironmentPanel<DatabaseEnvironmentEntry> databaseConnection;
    private JTextField whereStatement;
    private MessageSelection messageSelection;
    private ForeignKeyEditor foreignKeyEditor;
    /**
     * Working state: loaded from the configuration, replaced by onMessageChanged and written back
     * in writeChannelState.
     */
    private DatabaseMessageDefinition databaseMessage;
    private String rootTable;
    private Set<ColumnDefinition> keyData = new HashSet<>();
    private PropertiesPanelDescriptor propPanel;
    private JInfoDetailSettingColl jxTaskPaneProp;

    /**
     * Appends the widgets built in createComponents, so it must run after that method.
     */
    protected void layoutComponents() {
        super.layoutComponents();
        appendComponent(LocalizedStringRepository.get("description.database"), databaseConnection);
        appendComponent(LocalizedStringRepository.get("description.message_type"), messageSelection.getContainer());
        
        jxTaskPaneProp.setDescription(LocalizedStringRepository.get("description.define_the_interface_parameters_of_the_channel_"));
        jxTaskPaneProp.append(propPanel.getPanelComponent());
		jxTaskPaneProp.setCallback(new JInfoCalllbackProperty(propPanel));
		appendComponent(LocalizedStringRepository.get("description.properties"), jxTaskPaneProp);

        appendSeparator(LocalizedStringRepository.get("description.inbound_processing"));
        appendComponent(LocalizedStringRepository.get("description.additional_(where_...)"), whereStatement);
        appendSeparator(LocalizedStringRepository.get("description.foreignkey_definition"));
        appendComponent("", foreignKeyEditor.getComponent());

    }

    protected void createComponents() {
        super.createComponents();
        
        databaseConnection = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);
        whereStatement = new JTextField();
        messageSelection = new MessageSelection();
        propPanel = new PropertiesPanelDescriptor(null, null, null, true);
		propPanel.setMinRowCount(4);
        jxTaskPaneProp = new JInfoDetailSettingColl();
        
        foreignKeyEditor = new ForeignKeyEditor();
        // Registers this editor so that the selection's events reach actionPerformed.
        messageSelection.setListener(this);
    }

    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
    	DatabaseReaderConfig config = (DatabaseReaderConfig) channel;
    	databaseConnection.initialize(scenario);
    	messageSelection.init(scenario);
    	databaseConnection.selectByReference(config.getDatabaseReference());
    	// Holds the same object as the configuration, so the update below and later where edits
    	// change the configuration's definition directly.
    	databaseMessage = config.getMessageDefinition();
		rootTable = config.getRootTable();
		propPanel.setProperties(config.getParameters());
		// Without a message definition, the foreign key editor, the where field and the message
		// selection keep whatever content they had.
		if (databaseMessage != null) {
			Reference<MessageType> msgTypeRef = databaseMessage.getMessageReference();
			try {
				// If loading fails, the error is logged and shown in the message selection, and
				// the steps after the failing call are skipped.
				MessageType messageType = scenario.load(msgTypeRef);
				RootElementDef rootDef = messageType.getContentTree(scenario);
				databaseMessage.update(rootDef);
				foreignKeyEditor.init(databaseMessage, rootTable);
				whereStatement.setText(databaseMessage.getTable(rootTable).getWherePart());
				messageSelection.setBaseData(databaseMessage, config.getRootTable());
			} catch (EpiBaseException e) {
				logger.log(Level.SEVERE, "couldn't read channel configuration", e);
				messageSelection.showError("failed to load message definition");
			}
		}
    }
    

    protected void writeChannelState()  throws EpiBaseException{
    	super.writeChannelState();
    	DatabaseReaderConfig config = (DatabaseReaderConfig) channel;
    	ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);

        config.setDatabaseReference(databaseConnection.getSelectedReference());
        config.setMessageDefinition(databaseMessage);
        config.setParameters(propPanel.getProperties());
		// The where text is stored on the root table definition rather than in a separate
		// configuration field, and only when a message has been chosen.
		if (databaseMessage != null) databaseMessage.getTable(rootTable).setWherePart(whereStatement.getText());
		config.setRootTable(rootTable);
		// The default operation is prepared from the same property list that was just stored in
		// the configuration.
		interfaceHelper.prepareInterface(config.getDefaultOperation(), propPanel.getProperties());
    }

	/**
	 * Reinitialises the foreign key editor for the new root table. setModified marks the form as
	 * changed, so the new choice is written by the next writeChannelState.
	 */
	public void onMessageChanged() {
		databaseMessage = messageSelection.getDatabaseMessage();
		rootTable = messageSelection.getRootTable();
		foreignKeyEditor.init(databaseMessage, rootTable);
		setModified(true);
	}

	public void actionPerformed(ActionEvent event) {
		// Only events whose source is the message selection are handled; events from other sources
		// are ignored.
		if (event.getSource() == messageSelection) {
			keyData.clear();
			onMessageChanged();
		}
	}
		
}
