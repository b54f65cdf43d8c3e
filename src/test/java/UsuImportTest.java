/*
 * Drives the IMPORT.USU wizard without a screen: a mapper config is created, the connection page
 * and the command-file page are stepped through in order with the SAMPLE database and a chosen
 * file, and the channel is stored only if every page accepts its input. The stored channel is then
 * deployed and run, and a command file that does not parse must be refused before anything is
 * stored.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.impl.adapter.dbmapper.ConnectionsPanelDescriptor;
import emds.epi.impl.adapter.dbmapper.DBMapperConfig;
import emds.epi.impl.adapter.dbmapper.SelectCommandDescriptor;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IMPORT.USU command: its wizard pages as UsuImporthandler joins them, then what it does after the wizard. */
class UsuImportTest {

	@TempDir
	Path tempDir;

	@Test
	void anImportedCommandFileBecomesAChannelThatRunsItAndOneThatDoesNotParseIsRefused() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		ProcessScenario scenario = fixture.host.getScenario();
		// The channel takes the name of the imported file.
		assertTrue(importFile(scenario, new File("example/usu/scores.commands")));
		fixture.host.call(fixture.host.deploy("scores.commands"), Map.of());
		assertEquals(List.of("1|Lovelace|10|USU", "2|Turing|20|USU", "3|Hopper|30|USU"),
				fixture.query("select ID, LAST_NAME, SCORE, ORIGIN from TGT_PERSON order by ID"));

		// This command file does not parse, so one of the wizard's checks fails and importFile
		// returns false.
		Path broken = Files.writeString(tempDir.resolve("broken.commands"), "loop select ID from SRC_PERSON begin end");
		assertFalse(importFile(scenario, broken.toFile()));
	}

	/** Steps through the wizard's pages with the sample database and the file chosen; stores the channel if they are accepted. */
	private static boolean importFile(ProcessScenario scenario, File commandFile) throws Exception {
		DBMapperConfig mapperConfig = scenario.create(DBMapperConfig.class);
		mapperConfig.setChannelTypeName("Database.Mapper");
		ConnectionsPanelDescriptor selectConnections = new ConnectionsPanelDescriptor(null, scenario, mapperConfig);
		// The instance is not kept; the loop below reaches the pages that follow only through
		// getNext.
		new SelectCommandDescriptor(selectConnections, commandFile.getAbsoluteFile().getParentFile(), scenario, mapperConfig);
		// Each page gets its component, is activated, filled, checked and deactivated before the
		// next one is taken.
		for (LinkedPanelDescriptor page = selectConnections; page != null; page = page.getNext()) {
			Component component = page.getPanelComponent();
			page.onActivate();
			// The file page gets the command file; every other page has SAMPLE chosen in each of
			// its boxes.
			if (component instanceof JFileChooser)
				((JFileChooser) component).setSelectedFile(commandFile.getAbsoluteFile());
			else
				choose((Container) component, "SAMPLE");
			// A failed check returns before onCreation and store, so nothing is left in the
			// scenario.
			if (!page.check() || !page.checkInputFields())
				return false;
			page.onDeactivate();
		}
		mapperConfig.onCreation(scenario);
		@SuppressWarnings("unchecked")
		Reference<Group<Channel>> groupRef = scenario.getBaseGroup("Channel", Channel.class).getReference();
		// The channel is put into the scenario's base Channel group before it is stored.
		mapperConfig.setGroup(groupRef);
		scenario.store(mapperConfig);
		return true;
	}

	/** Selects the entry of that name in each box of the page that offers it. */
	private static void choose(Container container, String name) {
		for (Component child : container.getComponents()) {
			// A JComboBox is itself a Container, so it is checked first and not searched as a
			// nested container.
			if (child instanceof JComboBox) {
				JComboBox<?> box = (JComboBox<?>) child;
				for (int i = 0; i < box.getItemCount(); i++) {
					// If several entries match, the last one stays selected; if none match, the
					// selection is left unchanged.
					if (String.valueOf(box.getItemAt(i)).equals(name))
						box.setSelectedIndex(i);
				}
			}
			else if (child instanceof Container)
				choose((Container) child, name);
		}
	}
}
