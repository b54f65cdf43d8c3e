/*
 * Drives the example host the way a designer would: each test loads or creates a channel, then
 * opens its editor, validates it or generates its documentation, and checks what comes back. The
 * first test also copies and deploys the saved channel, so the saved configuration must still run
 * against the sample database.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Channel;
import emds.epi.graph.ChannelPanelBuilder;
import emds.epi.impl.adapter.dbmapper.DBMapperConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBMapperDesignerTest {

	@TempDir
	Path tempDir;

	@Test
	void editorWritesBackWhatItReadAndTheCopyRuns() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Channel channel = fixture.host.loadChannel("PersonCopy");
		ChannelPanelBuilder editor = fixture.host.openEditor(channel, false);
		// Saving an untouched editor must write the configuration back unchanged, so the start
		// script name and the JEXPR rule of persons.mcf are checked afterwards.
		editor.save();
		DBMapperConfig config = (DBMapperConfig) channel;
		assertEquals("main", config.getMainScript().getName());
		assertTrue(config.get("persons.mcf").getContent().contains("SCORE=JEXPR, POINTS * 2 + 1"));

		fixture.host.copy(channel, "PersonCopy2");
		Object copy = fixture.host.deploy("PersonCopy2");
		fixture.host.call(copy, Map.of());
		// Three rows in TGT_PERSON show that the copy ran under its new name with the copied
		// scripts.
		assertEquals(List.of("3"), fixture.query("select count(*) from TGT_PERSON"));
	}

	@Test
	void aNewChannelIsNotSavedWithoutTargetDatabase() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Channel channel = fixture.host.createChannel("NewMapper", "Database.Mapper");
		ChannelPanelBuilder editor = fixture.host.openEditor(channel, true);
		// A new channel has no target database, so save rejects it with exactly this message, and
		// validate reports it as an ERROR line, while the complete sample channel yields an empty
		// list.
		assertEquals("No target database selected", assertThrows(ConfigurationException.class, editor::save).getMessage());
		assertTrue(fixture.host.validate(channel).stream().anyMatch(f -> f.startsWith("ERROR NewMapper")));
		assertEquals(List.of(), fixture.host.validate(fixture.host.loadChannel("PersonCopy")));
	}

	@Test
	void documentationListsTheMainScriptAndTheScriptsItUses() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		String docu = fixture.host.document(fixture.host.loadChannel("PersonCopy"));
		assertTrue(docu.contains("<text name=\"Start script main\"># copies the persons"));
		assertTrue(docu.contains("<text name=\"MCF script persons.mcf\"># SRC_PERSON into TGT_PERSON"));
	}
}
