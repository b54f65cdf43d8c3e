/*
 * Tests the CustomerBoReader channel, which reads one customer object by its key into a namespaced
 * message. Each test first stores the sample customers through the CustomerBo channel, then calls
 * the reader with a custno. The tests cover the nested result, the statements and conditions of a
 * query, and how the editor builds the query tree from the chosen message type. A final check
 * shows that a copied channel gets its own tree.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.database.boreader.BoDatabaseReaderConfig;
import emds.epi.impl.adapter.database.boreader.BoDatabaseReaderEditor;
import emds.epi.impl.adapter.database.boreader.BoQuery;
import emds.util.swing.ScenarioElementComboBox;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoReaderTest {

	/**
	 * JUnit gives each test a fresh directory, so every fixture starts from its own scenario and
	 * database.
	 */
	@TempDir
	Path tempDir;

	/** The sample scenario with the customers of the BO target's sample message in its tables. */
	private HostFixture fixture() throws Exception {
		// Writing the sample message first gives the reader rows to find: customers C1 and C2, and
		// the orders of C1.
		HostFixture fixture = new HostFixture(tempDir);
		fixture.host.call(fixture.host.deploy("CustomerBo"),
				Map.of("MSG", ExampleHost.readMessage(new File("example/messages/bo-customers.xml"))));
		return fixture;
	}

	/**
	 * Deploys the reader anew on each call, so configuration stored just before is in effect; the
	 * MSG result is compared as text.
	 */
	private static String read(HostFixture fixture, String custno) throws Exception {
		return fixture.host.call(fixture.host.deploy("CustomerBoReader"), Map.of("custno", custno)).get("MSG").toString();
	}

	@Test
	void readsTheNestedObjectOfTheKey() throws Exception {
		HostFixture fixture = fixture();
		String miller = read(fixture, "C1");
		assertTrue(miller.startsWith("<b:Customers xmlns:b=\"urn:sample:bo\">"), miller);
		assertTrue(miller.contains("<b:NAME>MILLER</b:NAME>") && miller.contains("<b:COUNTRY>DE</b:COUNTRY>")
				&& miller.contains("<b:ACTIVE>true</b:ACTIVE>") && !miller.contains("<b:COUNTRY_ID>"), miller);
		// Splitting on the tag yields one more piece than there are occurrences, so 3 pieces minus
		// 1 means two ORDER elements.
		assertEquals(2, miller.split("<b:ORDER>").length - 1, miller);
		String dupont = read(fixture, "C2");
		assertTrue(dupont.contains("<b:COUNTRY>FR</b:COUNTRY>") && !dupont.contains("<b:ORDER>"), dupont);
		// An unknown key still yields the root element, with no children.
		assertEquals("<b:Customers xmlns:b=\"urn:sample:bo\"/>", read(fixture, "C9"));
	}

	@Test
	void statementsReadTheirRowTheParentRowAndTheCallsParameters() throws Exception {
		HostFixture fixture = fixture();
		BoDatabaseReaderConfig config = (BoDatabaseReaderConfig) fixture.host.loadChannel("CustomerBoReader");
		// The ORDER query nested below the CUSTOMER query; its statements run once for each order
		// row.
		BoQuery orders = config.getQuery().lookupQuery("CUSTOMER").lookupQuery("ORDER");
		// $(../COUNTRY_ID) reads the parent customer row and $(/custno) the call parameter. For C1
		// the test expects ITEM to become Germany and usercre to become 1.
		orders.setStatements("select NAME into $(ITEM) from BO_COUNTRY where ID = $(../COUNTRY_ID);\n"
				+ "$(usercre) = toUpperCase(substring(trim($(/custno)), 1, 1));");
		// Extends the existing condition, so the Saw order is dropped and one of the two orders
		// remains.
		orders.setCondition(orders.getCondition() + " and ITEM <> 'Saw'");
		fixture.host.getScenario().store(config);
		String miller = read(fixture, "C1");
		assertEquals(1, miller.split("<b:ORDER>").length - 1, miller);
		assertTrue(miller.contains("<b:ITEM>Germany</b:ITEM>") && miller.contains("<b:usercre>1</b:usercre>"), miller);

		// The second statement is malformed, so the call has to fail with the parser's "expected a
		// statement".
		orders.setStatements("$(ITEM) = trim($(ITEM));\nslect x");
		fixture.host.getScenario().store(config);
		EpiBaseException e = assertThrows(EpiBaseException.class, () -> read(fixture, "C1"));
		assertTrue(String.valueOf(e.getMessage()).contains("expected a statement"), e.getMessage());
	}

	@Test
	void editorBuildsTheQueryTreeFromTheTypeAndCopiesKeepTheirOwnTree() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		BoDatabaseReaderConfig config = (BoDatabaseReaderConfig) fixture.host.createChannel("NewReader", "Database.BoReader");
		BoDatabaseReaderEditor editor = (BoDatabaseReaderEditor) fixture.host.openEditor(config, true);
		// The type combo box is a private field of the editor, so reflection is used to drive it.
		Field types = BoDatabaseReaderEditor.class.getDeclaredField("typeSelectBox");
		types.setAccessible(true);
		@SuppressWarnings("unchecked")
		ScenarioElementComboBox<MessageType> typeBox = (ScenarioElementComboBox<MessageType>) types.get(editor);
		// The editor first selects Customers and then CustomerBo; the asserted tree is the one
		// built for CustomerBo.
		typeBox.selectByReference(new Reference<>(fixture.host.getScenario().getID(), "MessageType", "Customers"));
		typeBox.selectByReference(new Reference<>(fixture.host.getScenario().getID(), "MessageType", "CustomerBo"));
		editor.save();
		BoQuery customers = config.getQuery().lookupQuery("CUSTOMER");
		assertEquals("BO_CUSTOMER", customers.getFrom());
		assertEquals("select CODE into $(COUNTRY) from BO_COUNTRY where ID = $(COUNTRY_ID);\n", customers.getStatements());
		assertEquals("CUSTOMER_ID = $(ID)", customers.lookupQuery("ORDER").getCondition());

		// Changing the copy's condition leaves the original CUSTOMER query's condition null, so
		// the copy did not share the original's tree.
		BoDatabaseReaderConfig copy = (BoDatabaseReaderConfig) fixture.host.copy(config, "CopiedReader");
		copy.getQuery().lookupQuery("CUSTOMER").setCondition("CUSTNO = 'C1'");
		assertEquals(null, customers.getCondition());
	}
}
