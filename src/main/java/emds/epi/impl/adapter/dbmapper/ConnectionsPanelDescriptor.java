/*
 * Wizard panel that puts a target database chooser in front of the source connection choices of
 * its base class. On activation it shows the target stored in the mapper configuration. Input
 * passes only when the base checks pass and a target is selected. On deactivation the reference is
 * written back, and any failure is shown as an error.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;

/**
 * this is the panel to select the target database and the data source
 * connections
 * 
 * 
 */
@SuppressWarnings("serial")
public class ConnectionsPanelDescriptor extends SourceConnectionsDescriptor {

	private JEnvironmentPanel<DatabaseEnvironmentEntry> targetDBPanel = new JEnvironmentPanel<DatabaseEnvironmentEntry>(
			DatabaseEnvironmentEntry.class);

	private Reference<DatabaseEnvironmentEntry> targetDBReference;

	/**
	 * The constructor of this panel requires
	 * 
	 * @param prev
	 *            the previous panel descriptor
	 * @param scenario
	 * @param mapperConfiguration
	 */
	public ConnectionsPanelDescriptor(LinkedPanelDescriptor prev, ProcessScenario scenario, DBMapperConfig mapperConfiguration) {
		super(prev, scenario, mapperConfiguration);

		targetDBPanel.initialize(scenario);
	}

	@Override
	protected void layout() {
		// Appended before the base rows, so the target chooser and separator appear first.
		builder.append(LocalizedStringRepository
				.get("description.target_database"), targetDBPanel);
		builder.appendSeparator(LocalizedStringRepository
				.get("description.possible_data_sources"));
		super.layout();
	}

	@Override
	public String getTitle() {
		return LocalizedStringRepository
				.get("description.select_connections");
	}

	@Override
	public void onActivate() {
		super.onActivate();
		targetDBReference = mapperConfiguration.getTargetDBReference();
		targetDBPanel.selectByReference(targetDBReference);
	}

	@Override
	public boolean checkInputFields() {
		if (super.checkInputFields()) {
			// Kept in the field so that onDeactivate can save it.
			targetDBReference = targetDBPanel.getSelectedReference();
			return (targetDBReference != null);
		}
		return false;
	}

	@Override
	public void onDeactivate() {
		super.onDeactivate();
		try {
			// Saves the reference from the last checkInputFields call, or the one loaded in
			// onActivate if no check ran since.
			mapperConfiguration.setTargetDBReference(scenario, targetDBReference);
		} catch (EpiBaseException ebe){
			showError(ebe);
		}
	}

}
