/*
 * Tests the database inbound channels. Readers and blob readers are deployed and called like
 * outbound channels, while pollers are deployed with a listener that records the MSG of each
 * event. The poller tests then check how many messages arrived, what they contain and which STATUS
 * each CUSTOMER row ends with.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.impl.adapter.database.DatabaseInboundConfig;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InboundTest {

	@TempDir
	Path tempDir;

	/** Runs the inbound channel for the seconds and returns the MSG of each event it fired. */
	private static List<String> poll(HostFixture fixture, String channel, int seconds) throws Exception {
		// Events add to the list while the test thread sleeps and then reads it, hence a
		// thread-safe list.
		List<String> messages = new CopyOnWriteArrayList<String>();
		InboundChannel inbound = fixture.host.deployInbound(channel,
				(event, qos) -> messages.add(event.getEventProperties().getVariable("MSG").toString()));
		// The channel polls for a fixed time, and the tests expect every waiting row to be sent
		// within it.
		Thread.sleep(seconds * 1000L);
		fixture.host.undeployInbound(channel, inbound);
		return messages;
	}

	@Test
	void readerReturnsTheRowsOfTheWherePartWithTheirChildRows() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		String message = fixture.host.call(fixture.host.deploy("CustomerReader"), Map.of("city", "Berlin")).get("MSG").toString();
		assertTrue(message.startsWith("<Customers xmlns=\"urn:sample:customers\">"), message);
		// Splitting on <CUSTOMER> gives one more part than there are elements, so exactly one
		// Berlin customer is expected.
		assertEquals(1, message.split("<CUSTOMER>").length - 1);
		// That customer's orders 100 and 101 are nested in it, while order 102 is left out.
		assertTrue(message.contains("<ORDER_ID>100</ORDER_ID>") && message.contains("<ORDER_ID>101</ORDER_ID>")
				&& !message.contains("<ORDER_ID>102</ORDER_ID>"), message);
	}

	@Test
	void pollerSendsEachWaitingRowOnceAndMarksItProcessed() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		List<String> messages = poll(fixture, "CustomerPoller", 5);
		assertEquals(2, messages.size(), messages.toString());
		assertTrue(messages.get(0).contains("<NAME>Miller</NAME>") && messages.get(0).contains("<ORDER_ID>101</ORDER_ID>"));
		assertTrue(messages.get(1).contains("<NAME>Dupont</NAME>") && !messages.get(1).contains("<NAME>Miller</NAME>"));
		assertEquals(List.of("1|P", "2|P", "3|P"), fixture.query("select \"CUST-NO\", STATUS from CUSTOMER order by 1"));
	}

	@Test
	void aCopiedPollerKeepsTheWaitAndProcessedStates() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Path file = fixture.folder().toPath().resolve("channels/CustomerPoller.xml");
		// The channel file in the temporary scenario is rewritten to mark rows through a STATUS
		// state column, with wait state W and processed state P, instead of a where part and
		// update action. The copy made below must carry these states to poll the same two rows.
		Files.writeString(file, Files.readString(file).replace("<wherePart>STATUS = &apos;W&apos;</wherePart>", "")
				.replace("<updateAction>STATUS = &apos;P&apos;</updateAction>", "<stateColumn><columnName>STATUS</columnName>"
						+ "<attributeName>STATUS</attributeName><columnType>string</columnType></stateColumn><waitState>W</waitState><procState>P</procState>"));
		fixture.host.copy(fixture.host.loadChannel("CustomerPoller"), "PollerCopy");
		assertEquals(2, poll(fixture, "PollerCopy", 3).size());
		assertEquals(List.of("1|P", "2|P", "3|P"), fixture.query("select \"CUST-NO\", STATUS from CUSTOMER order by 1"));
	}

	@Test
	void aReconfiguredPollerStopsPolling() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		List<String> messages = new CopyOnWriteArrayList<String>();
		InboundChannel inbound = fixture.host.deployInbound("CustomerPoller",
				(event, qos) -> messages.add(event.getEventProperties().getVariable("MSG").toString()));
		// Waits at most 100 times 100 ms for the first two messages.
		for (int wait = 0; messages.size() < 2 && wait < 100; wait++)
			Thread.sleep(100);
		// The reconfigured instance is started inside a runtime context and then undeployed. A row
		// inserted afterwards with STATUS W must stay W and bring no third message within three
		// seconds.
		inbound.reConfigure(fixture.host.loadChannel("CustomerPoller"));
		RuntimeContextHandle context = RuntimeContext.createContext(true);
		inbound.start();
		context.close();
		fixture.host.undeployInbound("CustomerPoller", inbound);
		fixture.execute("insert into CUSTOMER values (4, 'Late', 'Oslo', 'W')");
		Thread.sleep(3000);
		assertEquals(2, messages.size(), messages.toString());
		assertEquals(List.of("W"), fixture.query("select STATUS from CUSTOMER where \"CUST-NO\" = 4"));
	}

	@Test
	void fetchAllSendsOneMessageAndDeletesTheRows() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		fixture.execute("delete from ORDERS");
		DatabaseInboundConfig config = (DatabaseInboundConfig) fixture.host.loadChannel("CustomerPoller");
		config.setFetchAll(true);
		config.setDeleteAction(true);
		fixture.host.getScenario().store(config);
		List<String> messages = poll(fixture, "CustomerPoller", 3);
		assertEquals(1, messages.size(), messages.toString());
		// One message holds both waiting customers, and deleteAction removes their rows, leaving
		// only customer 3.
		assertEquals(2, messages.get(0).split("<CUSTOMER>").length - 1, messages.get(0));
		assertEquals(List.of("3|P"), fixture.query("select \"CUST-NO\", STATUS from CUSTOMER"));
	}

	@Test
	void blobReaderDeserializesEachBlobOfTheWherePart() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// The pattern argument selects the blobs, and MSGLIST holds two deserialized messages
		// here.
		List<Message> list = ((MessageList) fixture.host.call(fixture.host.deploy("CustomerBlobs"), Map.of("pattern", "%.xml"))
				.get("MSGLIST")).getMessages();
		assertEquals(2, list.size());
		assertTrue(list.get(1).toString().contains("<NAME>Dupont</NAME>"), list.get(1).toString());
	}

	@Test
	void editorsWriteBackWhatTheyReadAndCopiesOfNewChannelsStillLackTheirMessage() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		for (String name : List.of("CustomerReader", "CustomerPoller", "CustomerBlobs")) {
			Channel channel = fixture.host.loadChannel(name);
			// Saving an unchanged editor must leave a channel that validates without any finding.
			fixture.host.openEditor(channel, false).save();
			assertEquals(List.of(), fixture.host.validate(channel), name);
		}
		for (String type : List.of("Database.Reader", "Database.Inbound")) {
			// A newly created channel has no inbound message yet, and its copy must still report
			// that.
			Channel copy = fixture.host.copy(fixture.host.createChannel("New", type), "Copy");
			assertTrue(fixture.host.validate(copy).toString().contains("inbound message not specified"), type);
		}
	}
}
