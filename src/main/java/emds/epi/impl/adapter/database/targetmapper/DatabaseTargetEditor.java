/*
 * Swing form for a database target channel. createComponents builds a database environment picker
 * and a mapping combo box, layoutComponents adds them with localized labels, readChannelState
 * fills them from the config, and writeChannelState writes the selections back. The target message
 * has no field of its own and is taken from the selected mapping's target.
 */
package emds.epi.impl.adapter.database.targetmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.FormChannelEditor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.ScenarioElementComboBox;

public class DatabaseTargetEditor extends FormChannelEditor {
	
	private JEnvironmentPanel<DatabaseEnvironmentEntry> databaseConnection;
	private ScenarioElementComboBox<MessageMapping> messageMapping; 
	
	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		appendComponent(LocalizedStringRepository.get("description.database_"), databaseConnection);
		appendComponent(LocalizedStringRepository.get("description.mapping_"), messageMapping);
	}
	
	@Override
	protected void createComponents() {
		super.createComponents();
		databaseConnection = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);
		messageMapping = new ScenarioElementComboBox<MessageMapping>(MessageMapping.class);
	}

	@Override
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		DatabaseTargetConfig config = (DatabaseTargetConfig)channel;
		// Each picker is initialized with the current scenario before its stored reference is
		// selected, whether or not onInit is set.
		databaseConnection.initialize(scenario);
		databaseConnection.selectByReference(config.getDatabaseReference());
		messageMapping.initialize(scenario);
		messageMapping.selectByReference(config.getMessageMapping());
	}

	@Override
	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		DatabaseTargetConfig config = (DatabaseTargetConfig)channel;
		config.setDatabaseReference(databaseConnection.getSelectedReference());
		// This call also rebuilds the default operation's parameters from the chosen mapping.
		config.setMessageMapping(scenario, messageMapping.getSelectedReference());
		// With no mapping selected, the target message keeps its earlier value.
		if (null != messageMapping.getSelectedReference()) {
			MessageMapping mapping = scenario.load(messageMapping.getSelectedReference());
			config.setTargetMessage(mapping.getTarget());
		}
	}
	
}
