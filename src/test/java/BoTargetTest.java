/*
 * Tests the CustomerBo channel, which writes customers and their orders from a message into the BO
 * tables. It also covers the CustomerBoMapped channel, the trigger-script language, the lookup
 * cache, the key generators, reading the target back, transaction control, batch mode, ID
 * generation, table modes, the error limit, the designer and the TestParser sample. Most tests
 * swap in a new after-enter script for the CUSTOMER node through withCustomerScript and store it.
 * They then call the channel with either the sample file or a message built from a fragment.
 * Checks run by querying the fixture database, whose rows are compared as pipe-joined strings, and
 * by reading the STATE and MSG results.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.database.boadapter.BoDatabaseTargetConfig;
import emds.epi.impl.adapter.database.boadapter.BoScript;
import emds.epi.impl.adapter.database.boadapter.MappingMode;
import emds.epi.impl.adapter.database.boadapter.TriggerScript;
import emds.epi.impl.adapter.database.boadapter.lang.TestParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoTargetTest {

	/**
	 * The sample message with customers C1 (two orders) and C2 (none).
	 */
	private static final String CUSTOMERS = "example/messages/bo-customers.xml";

	@TempDir
	Path tempDir;

	/**
	 * Each fragment goes into a new temporary file inside a Customers root in the urn:sample:bo
	 * namespace, so it is read the same way as the sample file.
	 */
	private Message message(String xml) throws Exception {
		Path file = Files.createTempFile(tempDir, "msg", ".xml");
		Files.writeString(file, "<Customers xmlns=\"urn:sample:bo\">" + xml + "</Customers>");
		return ExampleHost.readMessage(file.toFile());
	}

	/**
	 * Deploying before every call makes configuration stored just before take effect.
	 */
	private static Map<String, Object> call(HostFixture fixture, String channel, Message message) throws Exception {
		return fixture.host.call(fixture.host.deploy(channel), Map.of("MSG", message));
	}

	/** The CustomerBo channel with the CUSTOMER table's after-enter script replaced. */
	private static BoDatabaseTargetConfig withCustomerScript(HostFixture fixture, String afterText) throws Exception {
		// Only the script of /Customers/CUSTOMER is changed, and it must be a TriggerScript. The
		// config is stored so the next deploy uses it, and returned so callers can change more and
		// store it again.
		BoDatabaseTargetConfig config = (BoDatabaseTargetConfig) fixture.host.loadChannel("CustomerBo");
		for (BoScript script : config.getScripts()) {
			if (script.getTypeNodeId().equals("/Customers/CUSTOMER"))
				((TriggerScript) script).setAfterText(afterText);
		}
		fixture.host.getScenario().store(config);
		return config;
	}

	@Test
	void directPathInsertsThenUpdatesTheRowsAndReturnsTheResult() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Map<String, Object> result = call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		// The first write inserts both customers with IDs 1 and 2 and USERCRE ORCHESTRA, inserts
		// C1's two orders, and leaves one BO_LOG row per customer.
		assertEquals("success", result.get("STATE"));
		String resultMessage = result.get("MSG").toString();
		assertTrue(resultMessage.contains("<CUSTNO isKey=\"true\">C1</CUSTNO>") && resultMessage.contains("<note:info>customers written</note:info>"),
				resultMessage);
		assertEquals(List.of("1|C1|Berlin|49|Y|ORCHESTRA", "2|C2|Paris|33|N|ORCHESTRA"),
				fixture.query("select ID, CUSTNO, CITY, COUNTRY_ID, ACTIVE, USERCRE from BO_CUSTOMER order by ID"));
		assertEquals(List.of("1|1|Hammer|11.90|ORCHESTRA", "2|1|Saw|30.35|ORCHESTRA"),
				fixture.query("select ID, CUSTOMER_ID, ITEM, AMOUNT, USERCRE from BO_ORDER order by ID"));
		assertEquals(List.of("C1|entered Miller", "C2|entered Dupont"), fixture.query("select * from BO_LOG"));

		// C1 comes without CITY, so C2's CITY joins the compared columns
		result = call(fixture, "CustomerBo", message("<CUSTOMER><CUSTNO>C1</CUSTNO><NAME>Miller</NAME><COUNTRY>DE</COUNTRY>"
				+ "<client>01</client><ORDER><ITEM>Saw</ITEM><AMOUNT>29.99</AMOUNT></ORDER><ORDER><ITEM>Drill</ITEM></ORDER></CUSTOMER>"
				+ "<CUSTOMER><CUSTNO>C2</CUSTNO><NAME>Dupont</NAME><CITY>Lyon</CITY><COUNTRY>XX</COUNTRY><client>01</client></CUSTOMER>"));
		// C2's country code XX has no match, so the call ends with warnings and C2's COUNTRY_ID
		// becomes null.
		assertEquals("warnings", result.get("STATE"));
		assertTrue(result.get("MSG").toString().contains("no COUNTRY found for CODE=XX"), result.get("MSG").toString());
		assertEquals(List.of("1|Berlin|49", "2|Lyon|null"), fixture.query("select ID, CITY, COUNTRY_ID from BO_CUSTOMER order by ID"));
		// Saw is updated from 30.35 to 29.99, Hammer stays although it is missing from the
		// message, and the new Drill order gets ID 51.
		assertEquals(List.of("1|Hammer|11.90", "2|Saw|29.99", "51|Drill|null"), fixture.query("select ID, ITEM, AMOUNT from BO_ORDER order by ID"));
		// Only one audit row is not an insert: C2's CITY changing from Paris to Lyon, type U.
		assertEquals(List.of("2|CITY|Paris|Lyon|U"),
				fixture.query("select BO_ID, ATTR_NAME, VALUE_OLD, VALUE_NEW, CHGTYPE from AMT_AUDITEDCHG01 where CHGTYPE <> 'I'"));
	}

	@Test
	void mappingPathWritesTheMappedMessage() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// The mapped channel stores the same customers and both of C1's orders.
		assertEquals("success", call(fixture, "CustomerBoMapped", ExampleHost.readMessage(new File(CUSTOMERS))).get("STATE"));
		assertEquals(List.of("C1|Miller|Y", "C2|Dupont|N"), fixture.query("select CUSTNO, NAME, ACTIVE from BO_CUSTOMER order by ID"));
		assertEquals(List.of("2"), fixture.query("select count(*) from BO_ORDER"));
	}

	@Test
	void triggerStatementsAndFunctionsRunOnTheDatabase() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// Sets up key generator custKey with prefix K for column CUSTNO; the expected keys K00001
		// and K00002 are six characters long.
		fixture.execute("insert into AMT_KEYGEN values ('BO_CUSTOMER', '01', 'custKey', 6, 'K', '')");
		fixture.execute("insert into AMT_ATTRCOLMAP values (6, 2, 'custKey', 'CUSTNO')");
		// Traced for C1: the for loop gives n = 1+2+3 = 6, and country is Germany. The loop over
		// IDs below 40 appends FR IT. newKey gives K00001 and UPPER gives MILLER.
		// substring(NAME,0,3) plus strlen gives Mil6, and 6*7 is 42. The date reads back as
		// 2024-12-24, and (null or 'or') gives or. The cached lookup of ID 39 gives Italy, and
		// execsql appends the final dot.
		withCustomerScript(fixture, "// loops, conditions and queries\n"
				+ "$(n) = 0;\nfor $(i) from 1 to 3 do $(n) = $(n) + $(i); end\n"
				+ "select NAME into $(country) from BO_COUNTRY where ID = $(COUNTRY_ID);\n"
				+ "if $(n) = 6 and $(country) != null then $(s) = 'n=6 ' + $(country); else $(s) = 'else'; end\n"
				+ "loop select CODE into $(code) from BO_COUNTRY where ID < 40 do $(s) = $(s) + ' ' + $(code); end\n"
				+ "$(k) = newKey($(client), 'Customer', 'custKey');\n"
				+ "$(u) = call UPPER($(NAME)) as STRING;\ncall ABS(-1);\n"
				+ "$(s) = $(s) + ' ' + $(k) + ' ' + $(u) + ' ' + substring($(NAME), 0, 3) + strlen($(NAME)) + ' ' + 6 * 7;\n"
				+ "$(s) = $(s) + ' ' + dateToString(toDate('24.12.2024'), 'yyyy-MM-dd') + ' ' + (null or 'or');\n"
				+ "if dayBefore(today(), 2) < yesterday() then $(s) = $(s) + ' ' + select NAME from BO_COUNTRY where ID = 39 using cache; end\n"
				+ "if exists BO_COUNTRY where CODE = $(COUNTRY) then insert into BO_LOG (CUSTNO, NOTE) values ($(CUSTNO), $(s)); end\n"
				+ "execsql update BO_LOG set NOTE = NOTE || '.' where CUSTNO = $(CUSTNO);\n"
				+ "LOGGER.info select NAME from BO_COUNTRY where ID = $(COUNTRY_ID);\n"
				+ "RESULTMSG.info 'customer ' + $(CUSTNO);\n");
		Map<String, Object> result = call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		// RESULTMSG.info puts each customer's text in the result message; the last customer, C2,
		// is checked.
		assertTrue(result.get("MSG").toString().contains("<note:info>customer C2</note:info>"), result.get("MSG").toString());
		assertEquals(List.of("C1|n=6 Germany FR IT K00001 MILLER Mil6 42 2024-12-24 or Italy.",
				"C2|n=6 France FR IT K00002 DUPONT Dup6 42 2024-12-24 or Italy."), fixture.query("select * from BO_LOG"));
	}

	@Test
	void aWriteInAnyCaseClearsTheCachedLookupsOfItsTable() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// The insert names the table in lower case, yet the second cached lookup must see the new
		// row, so the write clears the cache of BO_COUNTRY.
		withCustomerScript(fixture, "$(a) = select NAME from BO_COUNTRY where CODE = $(CUSTNO) using cache;\n"
				+ "INSERT INTO bo_country (ID, CODE, NAME) VALUES ($(ID), $(CUSTNO), 'new');\n"
				+ "$(b) = select NAME from BO_COUNTRY where CODE = $(CUSTNO) using cache;\n"
				+ "insert into BO_LOG (CUSTNO, NOTE) values ($(CUSTNO), $(b));\n");
		call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		assertEquals(List.of("C1|new", "C2|new"), fixture.query("select * from BO_LOG"));
	}

	@Test
	void keyGeneratorsKeepTheirOwnChunkSizeWithinTheKeyWidth() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// Sets up two generators with different widths: custKey yields three-character keys such
		// as K06, and cityKey yields six-character keys such as W00001.
		fixture.execute("insert into AMT_KEYGEN values ('BO_CUSTOMER', '01', 'custKey', 3, 'K', '')");
		fixture.execute("insert into AMT_KEYGEN values ('BO_CUSTOMER', '01', 'cityKey', 6, 'W', '')");
		fixture.execute("insert into AMT_ATTRCOLMAP values (6, 2, 'custKey', 'CUSTNO')");
		fixture.execute("insert into AMT_ATTRCOLMAP values (7, 2, 'cityKey', 'CITY')");
		// custKey is drawn six times per customer and only the last key is kept; cityKey is drawn
		// once.
		withCustomerScript(fixture, "for $(i) from 1 to 6 do $(k) = newKey($(client), 'Customer', 'custKey'); end\n"
				+ "$(k) = $(k) + ' ' + newKey($(client), 'Customer', 'cityKey');\n"
				+ "insert into BO_LOG (CUSTNO, NOTE) values ($(CUSTNO), $(k));\n");
		call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		// C1's last key is K06 and C2's is K13, and afterwards the reserved custKey range K12 to
		// K22 is stored.
		assertEquals(List.of("C1|K06 W00001", "C2|K13 W00002"), fixture.query("select * from BO_LOG"));
		String ranges = "select VALUEFROM, VALUETO from AMT_KEYGENRES where ATTRIBUTENAME = 'custKey' order by VALUEFROM";
		assertEquals(List.of("K12|K22"), fixture.query(ranges));

		// a new range near the highest two-digit key ends at K99
		fixture.execute("insert into BO_CUSTOMER (ID, CUSTNO, CLIENT) values (99, 'K95', '01')");
		withCustomerScript(fixture, "$(k) = newKey($(client), 'Customer', 'custKey');\ninsert into BO_LOG (CUSTNO, NOTE) values ($(CUSTNO), $(k));\n");
		call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		// With K95 already in BO_CUSTOMER, the next keys are K96 and K97, and the new range stops
		// at K99, the highest three-character key.
		assertEquals(List.of("C1|K96", "C2|K97"), fixture.query("select * from BO_LOG where NOTE like 'K__'"));
		assertEquals(List.of("K12|K22", "K96|K99"), fixture.query(ranges));
	}

	@Test
	void theTargetLookupReadsNullIntegersAndFailsOnAnUnreadableColumn() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Path type = fixture.folder().toPath().resolve("types/CustomerBo.xsd");
		String schema = Files.readString(type);
		// Declaring COUNTRY_ID as xs:integer makes the target read that column through the integer
		// type.
		Files.writeString(type, schema.replace("\"COUNTRY_ID\" type=\"xs:int\"", "\"COUNTRY_ID\" type=\"xs:integer\""));
		String customer = "<CUSTOMER><CUSTNO>C2</CUSTNO><NAME>Dupont</NAME><CITY>7</CITY><COUNTRY>XX</COUNTRY><client>01</client></CUSTOMER>";
		// The first call inserts C2 with a null COUNTRY_ID (XX is unknown); the second must read
		// that row back, null integer included, and still end with warnings.
		call(fixture, "CustomerBo", message(customer));
		assertEquals("warnings", call(fixture, "CustomerBo", message(customer)).get("STATE"));

		// With CITY declared xs:int, the stored value Paris cannot be read, so the call throws and
		// the row keeps Paris.
		Files.writeString(type, schema.replace("\"CITY\" type=\"xs:string\"", "\"CITY\" type=\"xs:int\""));
		fixture.execute("update BO_CUSTOMER set CITY = 'Paris'");
		assertThrows(TechnicalException.class, () -> call(fixture, "CustomerBo", message(customer)));
		assertEquals(List.of("Paris"), fixture.query("select CITY from BO_CUSTOMER"));
	}

	@Test
	void rollbackUndoesTheCallCommitKeepsWhatCameBeforeAndCancelSkipsTheRow() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// C1 commits after its log row, while C2 reports a failure and rolls back. The expected
		// state is failed, and only C1's log and customer rows remain.
		BoDatabaseTargetConfig config = withCustomerScript(fixture, "insert into BO_LOG (CUSTNO, NOTE) values ($(CUSTNO), 'after');\n"
				+ "if $(CUSTNO) = 'C1' then commit transaction; else RESULTMSG.failure 'failed'; rollback transaction; end\n");
		assertEquals("failed", call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS))).get("STATE"));
		assertEquals(List.of("C1|after"), fixture.query("select * from BO_LOG"));
		assertEquals(List.of("C1"), fixture.query("select CUSTNO from BO_CUSTOMER"));

		fixture.execute("delete from BO_CUSTOMER");
		// The after-script is emptied and a before-script cancels C2, whose error note sets the
		// state to errors; only C1 is stored.
		config = withCustomerScript(fixture, "");
		((TriggerScript) config.getScripts().stream().filter(s -> s.getTypeNodeId().equals("/Customers/CUSTOMER")).findFirst().get())
				.setBeforeText("if $(CUSTNO) = 'C2' then cancel operation; end\nif is canceled then RESULTMSG.error 'skipped ' + $(CUSTNO); end\n");
		fixture.host.getScenario().store(config);
		Map<String, Object> result = call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		assertEquals("errors", result.get("STATE"));
		assertTrue(result.get("MSG").toString().contains("<note:error>skipped C2</note:error>"), result.get("MSG").toString());
		assertEquals(List.of("C1"), fixture.query("select CUSTNO from BO_CUSTOMER"));
	}

	@Test
	void inBatchModeSelectIntoSeesTheQueuedRows() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		BoDatabaseTargetConfig config = withCustomerScript(fixture, "select count(*) into $(n) from BO_CUSTOMER;\n"
				+ "insert into BO_LOG (CUSTNO, NOTE) values ($(CUSTNO), $(n));\n");
		// With batch mode on and no result message, the count still sees the queued rows: 1 for C1
		// and 2 for C2.
		config.setHasResultMsg(false);
		config.setUseBatchMode(true);
		fixture.host.getScenario().store(config);
		assertEquals("success", call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS))).get("STATE"));
		assertEquals(List.of("C1|1", "C2|2"), fixture.query("select * from BO_LOG"));
	}

	@Test
	void idsComeFromTheConfiguredGenerator() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		BoDatabaseTargetConfig config = (BoDatabaseTargetConfig) fixture.host.loadChannel("CustomerBo");
		// In REPLICATE mode with OracleSequence, the expected IDs are 1000 for C1, 1001 and 1002
		// for its orders, and 1003 for C2, with USERCRE left null.
		config.getMappingModes().put("/Customers/CUSTOMER", MappingMode.REPLICATE);
		config.setUniqueIdGenerationMethod("OracleSequence");
		fixture.host.getScenario().store(config);
		call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		assertEquals(List.of("1000|null", "1003|null"), fixture.query("select ID, USERCRE from BO_CUSTOMER order by ID"));
		assertEquals(List.of("1001|1000", "1002|1000"), fixture.query("select ID, CUSTOMER_ID from BO_ORDER order by ID"));

		fixture.execute("delete from BO_ORDER");
		// With MaxId, the new customer gets 1004, one above the highest customer ID. Its order
		// gets 1 because BO_ORDER was emptied before.
		config.setUniqueIdGenerationMethod("MaxId");
		fixture.host.getScenario().store(config);
		call(fixture, "CustomerBo", message("<CUSTOMER><CUSTNO>C3</CUSTNO><NAME>Rossi</NAME><COUNTRY>IT</COUNTRY><client>01</client>"
				+ "<ORDER><ITEM>Pasta</ITEM></ORDER></CUSTOMER>"));
		assertEquals(List.of("1004|C3"), fixture.query("select ID, CUSTNO from BO_CUSTOMER where CUSTNO = 'C3'"));
		assertEquals(List.of("1|1004"), fixture.query("select ID, CUSTOMER_ID from BO_ORDER"));
	}

	@Test
	void theTableModeDecidesBetweenInsertAndUpdate() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		call(fixture, "CustomerBo", ExampleHost.readMessage(new File(CUSTOMERS)));
		String changes = "<CUSTOMER><CUSTNO>C1</CUSTNO><NAME>Miller</NAME><CITY>Hamburg</CITY><COUNTRY>DE</COUNTRY><client>01</client></CUSTOMER>"
				+ "<CUSTOMER><CUSTNO>C3</CUSTNO><NAME>Rossi</NAME><COUNTRY>IT</COUNTRY><client>01</client></CUSTOMER>";
		BoDatabaseTargetConfig config = (BoDatabaseTargetConfig) fixture.host.loadChannel("CustomerBo");
		// INSERTNEW leaves the existing C1 with Berlin and inserts only the new C3.
		config.getMappingModes().put("/Customers/CUSTOMER", MappingMode.INSERTNEW);
		fixture.host.getScenario().store(config);
		call(fixture, "CustomerBo", message(changes));
		assertEquals(List.of("C1|Berlin", "C2|Paris", "C3|null"), fixture.query("select CUSTNO, CITY from BO_CUSTOMER order by CUSTNO"));

		fixture.execute("delete from BO_CUSTOMER where CUSTNO = 'C3'");
		// UPDATE_CHANGES updates C1's CITY to Hamburg and does not insert the deleted C3.
		config.getMappingModes().put("/Customers/CUSTOMER", MappingMode.UPDATE_CHANGES);
		fixture.host.getScenario().store(config);
		call(fixture, "CustomerBo", message(changes));
		assertEquals(List.of("C1|Hamburg", "C2|Paris"), fixture.query("select CUSTNO, CITY from BO_CUSTOMER order by CUSTNO"));
	}

	@Test
	void errorsUpToTheLimitAreReportedAndBeyondItRollBack() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// C1's 50-character NAME makes its insert fail with "Value too long"; C2 is valid.
		String customers = "<CUSTOMER><CUSTNO>C1</CUSTNO><NAME>" + "x".repeat(50) + "</NAME><COUNTRY>DE</COUNTRY><client>01</client></CUSTOMER>"
				+ "<CUSTOMER><CUSTNO>C2</CUSTNO><NAME>Dupont</NAME><COUNTRY>FR</COUNTRY><client>01</client></CUSTOMER>";
		// Under the default error limit, the failure aborts the call and no customer is kept, C2
		// included.
		assertThrows(TechnicalException.class, () -> call(fixture, "CustomerBo", message(customers)));
		assertEquals(List.of("0"), fixture.query("select count(*) from BO_CUSTOMER"));

		BoDatabaseTargetConfig config = (BoDatabaseTargetConfig) fixture.host.loadChannel("CustomerBo");
		// With a limit of 1, the error is reported in the result message and C2 is still written.
		config.setMaxErrCount(1);
		fixture.host.getScenario().store(config);
		Map<String, Object> result = call(fixture, "CustomerBo", message(customers));
		assertEquals("errors", result.get("STATE"));
		assertTrue(result.get("MSG").toString().contains("<note:error>Value too long"), result.get("MSG").toString());
		assertEquals(List.of("C2"), fixture.query("select CUSTNO from BO_CUSTOMER"));
	}

	@Test
	void designerEditsValidatesAndDocumentsTheChannel() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		BoDatabaseTargetConfig config = (BoDatabaseTargetConfig) fixture.host.loadChannel("CustomerBo");
		// The unchanged channel, saved once by the editor, validates without findings, and its
		// document lists BO_ORDER in Replicate mode.
		fixture.host.openEditor(config, false).save();
		assertEquals(List.of(), fixture.host.validate(config));
		assertTrue(fixture.host.document(config).contains("<text name=\"Table\">BO_ORDER</text><text name=\"Mapping mode\">Replicate</text>"));

		// The broken condition and the removed ORDER key give two findings; the second is the
		// missing key.
		withCustomerScript(fixture, "if $(CUSTNO) = then end");
		config = (BoDatabaseTargetConfig) fixture.host.loadChannel("CustomerBo");
		Map<String, String> keys = config.getUsedKeys();
		keys.remove("/Customers/CUSTOMER/ORDER");
		config.setUsedKeys(keys);
		List<String> findings = fixture.host.validate(config);
		assertEquals(2, findings.size(), findings.toString());
		assertTrue(findings.get(1).contains("Missing key for table BO_ORDER: mode Replicate not allowed"), findings.toString());
	}

	@Test
	void theEditorProposesScriptsForARequiredListWithRelationInfo() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Path type = fixture.folder().toPath().resolve("types/CustomerBo.xsd");
		// Adds a repeated TAG element with relationInfo before ORDER; the test only requires that
		// the editor can open and save the channel.
		Files.writeString(type, Files.readString(type).replace("<xs:element name=\"ORDER\"", "<xs:element name=\"TAG\" type=\"xs:string\" "
				+ "maxOccurs=\"unbounded\"><xs:annotation><xs:appinfo><relationInfo tablename=\"BO_TAG\"/></xs:appinfo></xs:annotation></xs:element>"
				+ "<xs:element name=\"ORDER\""));
		fixture.host.openEditor(fixture.host.loadChannel("CustomerBo"), false).save();
	}

	@Test
	void testParserPrintsItsSample() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so the capture does not
		// outlast the test even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			TestParser.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		// The printed sample must contain this newID assignment.
		assertTrue(printed.toString().contains("$(comsysid) = newID('AMA_COMPSYSTEM', 'COMPSYSTEM_ID');"), printed.toString());
	}
}
