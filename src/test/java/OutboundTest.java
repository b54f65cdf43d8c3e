/*
 * Tests the database outbound channel end to end: each test builds its own HostFixture in the
 * JUnit temp directory, deploys a channel by name, calls it with an argument map and checks the
 * returned map and the rows that fixture.query reads back. Rows come back as strings with their
 * columns joined by '|'. Channels come either from the example scenario or from the channel
 * helper, which stores a new config before it is deployed, so every deploy or loadChannel sees the
 * stored state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.impl.adapter.database.DatabaseMessageSelectorIntellisensePage1;
import emds.epi.impl.adapter.database.DatabaseMessageSelectorIntellisensePage2;
import emds.epi.impl.adapter.database.DatabaseOutboundConfig;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;
import emds.util.swing.ScenarioElementComboBox;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutboundTest {

	@TempDir
	Path tempDir;

	/**
	 * Deploys a fresh adapter on each call, so a change stored to the channel in between is picked
	 * up.
	 */
	private static Map<String, Object> call(HostFixture fixture, String channel, Map<String, Object> arguments) throws Exception {
		return fixture.host.call(fixture.host.deploy(channel), arguments);
	}

	/** Stores an outbound channel with the script and parameters. */
	private static DatabaseOutboundConfig channel(HostFixture fixture, String name, String script, Parameter... parameters)
			throws Exception {
		// Points the config at the SAMPLE database entry of this scenario; the parameters go into
		// a mutable ArrayList because List.of is immutable. Callers that change the config
		// afterwards must store it again, as temporaryMessageResultSetAndPreProcessor does.
		DatabaseOutboundConfig config = (DatabaseOutboundConfig) fixture.host.createChannel(name, "Database.Outbound");
		config.setDatabaseReference(new Reference<>(fixture.host.getScenario().getID(), "DatabaseEnvironmentEntry", "SAMPLE"));
		config.setDatabaseScript(script);
		config.setParameters(new ArrayList<>(List.of(parameters)));
		fixture.host.getScenario().store(config);
		return config;
	}

	@Test
	void sqlWithParametersAndJavaAssignment() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Object adapter = fixture.host.deploy("InsertPerson");
		// With ID 7 and NAME Knuth the InsertPerson script returns the greeting and inserts a row
		// whose LAST_NAME comes back in upper case with ORIGIN OUTBOUND.
		assertEquals(Map.of("GREETING", "Hello Knuth"), fixture.host.call(adapter, Map.of("ID", "7", "NAME", "Knuth")));
		assertEquals(List.of("7|KNUTH|OUTBOUND"), fixture.query("select ID, LAST_NAME, ORIGIN from TGT_PERSON"));

		DatabaseOutboundConfig changed = (DatabaseOutboundConfig) fixture.host.loadChannel("InsertPerson");
		changed.setDatabaseScript("GREETING = \"Bye \" + NAME;");
		((OutboundChannel) adapter).reConfigure(changed);
		assertEquals(Map.of("GREETING", "Bye Knuth"), fixture.host.call(adapter, Map.of("ID", "8", "NAME", "Knuth")));
	}

	@Test
	void messageOfTheRootRowsWithTheirJoinedChildRows() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		String message = call(fixture, "CustomerMessage", Map.of("CITY", "Berlin")).get("MSG").toString();
		assertTrue(message.startsWith("<Customers xmlns=\"urn:sample:customers\">"), message);
		// Splitting on the start tag gives one more part than there are matches, so this counts
		// exactly one CUSTOMER for Berlin.
		assertEquals(1, message.split("<CUSTOMER>").length - 1);
		// Orders 100 and 101 are joined under the Berlin customer, and 102 must not appear.
		assertTrue(message.contains("<ORDER_ID>100</ORDER_ID>") && message.contains("<ORDER_ID>101</ORDER_ID>")
				&& !message.contains("<ORDER_ID>102</ORDER_ID>"), message);
	}

	@Test
	void xpathOverAnInputMessage() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// The message read from customers.xml is passed as the MSG input, and the script's XPath
		// picks the name of the customer in Rome.
		Map<String, Object> result = call(fixture, "CustomerName",
				Map.of("MSG", ExampleHost.readMessage(new File("example/messages/customers.xml")), "CITY", "Rome"));
		assertEquals("Rossi", result.get("NAME"));
	}

	@Test
	void temporaryMessageResultSetAndPreProcessor() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// #PID# is a preprocessor placeholder; T is a temporary message with P rows, RS a result
		// set counting the rows with ID >= PID, N an XPath into T and C the first column of RS or
		// -1 when RS is empty.
		DatabaseOutboundConfig config = channel(fixture, "Scratch",
				"T = create temporary message { select into P: ID, LAST_NAME from SRC_PERSON where ID = #PID#; }\n"
						+ "RS = create resultset select count(*) from SRC_PERSON where ID >= #PID#;\n"
						+ "N = XPath($T/message/P/LAST_NAME);\n"
						+ "C = ((java.sql.ResultSet) RS).next() ? ((java.sql.ResultSet) RS).getInt(1) : -1;\n",
				new Parameter("PID", SimpleTypes.STRING, UsagePattern.INPUT), new Parameter("T", PropertyTypes.MESSAGE, UsagePattern.OUTPUT),
				new Parameter("RS", ExtendedTypes.RESULTSET, UsagePattern.OUTPUT), new Parameter("N", SimpleTypes.STRING, UsagePattern.OUTPUT),
				new Parameter("C", SimpleTypes.INT, UsagePattern.OUTPUT));
		// Preprocessor mode with PID as its variable makes #PID# replaced by the PID argument; the
		// config was already stored by channel, so it is stored again here.
		config.setPreProcessorMode(true);
		config.setPreProcessorVars("PID");
		fixture.host.getScenario().store(config);
		Object adapter = fixture.host.deploy("Scratch");
		Map<String, Object> result = fixture.host.call(adapter, Map.of("PID", "2"));
		assertEquals("Turing", result.get("N"));
		assertEquals(2, result.get("C"));
		// A second call on the same adapter with PID 3 gives Hopper, so the substitution is redone
		// per call and not fixed at deploy time.
		assertEquals("Hopper", fixture.host.call(adapter, Map.of("PID", "3")).get("N"));
	}

	@Test
	void aSyntaxErrorIsRefusedWithItsLine() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		channel(fixture, "Broken", "GREETING = 'x';\ninsert into TGT_PERSON (ID) values (:Java(1)\n",
				new Parameter("GREETING", SimpleTypes.STRING, UsagePattern.OUTPUT));
		List<String> findings = fixture.host.validate(fixture.host.loadChannel("Broken"));
		assertTrue(findings.size() == 1 && findings.get(0).contains("line 3"), findings.toString());
		// Deploying the broken channel fails as well, with the line number in the message of the
		// cause.
		EpiBaseException e = assertThrows(EpiBaseException.class, () -> fixture.host.deploy("Broken"));
		assertTrue(e.getCause().getMessage().contains("line 3"), e.getCause().getMessage());

		channel(fixture, "Undeclared", "X = 1;\n");
		assertTrue(fixture.host.validate(fixture.host.loadChannel("Undeclared")).get(0).contains("line 1: variable X is not declared"));
	}

	@Test
	void theMessageSelectorWizardWritesAScriptThatRuns() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		DatabaseMessageSelectorIntellisensePage1 page1 = new DatabaseMessageSelectorIntellisensePage1(fixture.host.getScenario());
		// The message type box is a private field, so it is read by reflection to select Customers
		// as a user would.
		Field types = DatabaseMessageSelectorIntellisensePage1.class.getDeclaredField("inboundMessageBox");
		types.setAccessible(true);
		@SuppressWarnings("unchecked")
		ScenarioElementComboBox<MessageType> typeBox = (ScenarioElementComboBox<MessageType>) types.get(page1);
		typeBox.selectByReference(new Reference<>(fixture.host.getScenario().getID(), "MessageType", "Customers"));
		DatabaseMessageSelectorIntellisensePage2 page2 = new DatabaseMessageSelectorIntellisensePage2(page1, fixture.host.getScenario());
		page2.onActivate();
		// With no where condition the generated script selects every customer with its orders;
		// hyphenated columns such as CUST-NO are quoted.
		String script = page2.createSelectStatement("MSG = create message", null, true);
		assertTrue(script.contains("select into ORDERS: ORDER_ID AS 'ORDER_ID', \"CUST-NO\" AS 'CUST-NO'"), script);
		channel(fixture, "Wizard", script, new Parameter("MSG", PropertyTypes.MESSAGE, UsagePattern.OUTPUT));
		String message = call(fixture, "Wizard", Map.of()).get("MSG").toString();
		// The sample data yields three CUSTOMER and three ORDERS elements.
		assertEquals(3, message.split("<CUSTOMER>").length - 1);
		assertEquals(3, message.split("<ORDERS>").length - 1);
	}
}
