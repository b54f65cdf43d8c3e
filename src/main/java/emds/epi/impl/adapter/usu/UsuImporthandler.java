/*
 * Handles the import command by creating a database-mapper channel configuration in the current
 * scenario and letting the user fill it in through a wizard. The configuration exists in the
 * scenario before the wizard opens, so a cancelled wizard removes it again. A finished wizard
 * completes creation, puts the channel in the scenario's base "Channel" group and stores it. The
 * directory last used for the import is written back to the editor preferences.
 */
package emds.epi.impl.adapter.usu;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.graph.base.standard.CommandHandler;
import emds.epi.graph.base.standard.GuiCommand;
import emds.epi.graph.base.standard.ScenarioGuiCommand;
import emds.epi.graph.dialogs.LinkedPanelSet;
import emds.epi.graph.dialogs.Wizard;
import emds.epi.impl.adapter.dbmapper.ConnectionsPanelDescriptor;
import emds.epi.impl.adapter.dbmapper.DBMapperConfig;
import emds.epi.impl.adapter.dbmapper.SelectCommandDescriptor;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;

import java.io.File;

import soffico.ui.editorbase.Editor;

@Deprecated
public class UsuImporthandler implements CommandHandler {

	public static final String COMMAND = "IMPORT.USU";
	
	/**
	 * getSupportedCommands returns this same array instance, not a copy.
	 */
	final static String[] COMMAND_MAP = { COMMAND };
	
	
	@Override
	public void executeCommand(GuiCommand command) throws EpiBaseException {
		
		// Only works for scenario commands; any other GuiCommand type makes this cast throw
		// ClassCastException.
		ScenarioGuiCommand scenarioCommand = (ScenarioGuiCommand) command;
		ProcessScenario scenario = scenarioCommand.getScenario();
		
		// The config is created in the scenario before the wizard opens, which is why a cancelled
		// wizard must remove it through its reference.
		DBMapperConfig mapperConfig = scenario.create(DBMapperConfig.class);
		
		// Get the suitable channel type
		OrchestraModel orchestra = OrchestraModelImpl.getInstance();
		ChannelDescriptor channelDescriptor = orchestra.lookupChannelType("Database.Mapper");
		
		// The stored import directory is handed to the command-selection panel as its starting
		// folder.
		File importDir = Editor.getPreferenceFile(Editor.importDirectoryKey);
		mapperConfig.setChannelTypeName(channelDescriptor.getName());
		
		ConnectionsPanelDescriptor selectConnections = new ConnectionsPanelDescriptor(null, scenario, mapperConfig);
		SelectCommandDescriptor selectCMDDesc = new SelectCommandDescriptor(selectConnections, importDir, scenario, mapperConfig);
		
		LinkedPanelSet panels = new LinkedPanelSet(selectConnections);
		Wizard wizard = new Wizard (command.getOwner(), this.getClass(), LocalizedStringRepository.get("description.import_usu_mapping"), panels);
		
		if(!wizard.start()) {
			// Wizard cancelled: discard the created channel
			@SuppressWarnings("unchecked")
			Reference<Channel> ref = mapperConfig.getReference();
			scenario.remove(ref);
			return;
		}
		
		// Runs only after a confirmed wizard, and before the group is set and the config is
		// stored.
		mapperConfig.onCreation(scenario);
		
		@SuppressWarnings("unchecked")
		Reference<Group<Channel>> groupRef = scenario.getBaseGroup("Channel", Channel.class).getReference();
		mapperConfig.setGroup(groupRef);
			
		scenario.store(mapperConfig);
		
		// Reached only on completion, so a cancelled import leaves the stored directory unchanged.
		Editor.setPreferenceFile(Editor.importDirectoryKey, selectCMDDesc.getLastDirectory());
	}

	@Override
	public boolean supportsCommand(GuiCommand command) {
		// Exact, case-sensitive match against "IMPORT.USU".
		return command.getCommand().equals(COMMAND);
	}

	@Override
	public String getCategory() {
		return "Channel";
	}

	@Override
	public String[] getSupportedCommands() {
		return COMMAND_MAP;
	}

}
