/*
 * Deploys and calls the mapper channels of the sample scenario, each test on a fresh H2 database,
 * and checks the target tables, the channel's state text and any thrown exceptions. Most tests
 * load a channel, replace one of its scripts with setScript, store it in the scenario and deploy
 * it again; runPersons does this for PersonCopy. The SRC_PERSON rows hold POINTS 10, 20 and 30 for
 * IDs 1 to 3, as the SCORE values below show. Tests that set system properties clear them in
 * finally blocks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.landscape.entries.GlobalVariable;
import emds.epi.impl.adapter.dbmapper.DBMapperConfig;
import emds.epi.impl.adapter.dbmapper.DBMapperScript;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

class DBMapperTest {

	@TempDir
	Path tempDir;

	/**
	 * The state text carries counters such as records inserted, records updated or number of
	 * errors, which the tests search for.
	 */
	private static String state(Object channel) {
		return ((OutboundChannel) channel).getState().toString();
	}

	/** Runs PersonCopy with the given mapping script instead of its own, once per argument set. */
	private static Object runPersons(HostFixture fixture, String mapping, int calls) throws Exception {
		// Renaming the channel before store lets deploy find the changed channel as Persons. The
		// header lines fix SRC_PERSON, TGT_PERSON and the key column ID, and the caller's mapping
		// adds the column rules and options such as .MODE.
		DBMapperConfig config = (DBMapperConfig) fixture.host.loadChannel("PersonCopy");
		config.setName("Persons");
		config.setScript(new DBMapperScript("persons.mcf", "MCF",
				".SOURCETABLE=SRC_PERSON\n.DESTTABLE=TGT_PERSON\n.KEYCOLUMNS=ID\n" + mapping));
		fixture.host.getScenario().store(config);
		Object mapper = fixture.host.deploy("Persons");
		for (int i = 0; i < calls; i++)
			fixture.host.call(mapper, Map.of());
		return mapper;
	}

	@Test
	void databaseSourceCopiesTheTableThenUpdatesIt() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Object mapper = fixture.host.deploy("PersonCopy");
		fixture.host.call(mapper, Map.of());
		// SCORE is POINTS * 2 + 1, the rule in persons.mcf, so POINTS 10, 20 and 30 become 21, 41
		// and 61.
		assertEquals(List.of("1|Ada|Lovelace|21|SAMPLE", "2|Alan|Turing|41|SAMPLE", "3|Grace|Hopper|61|SAMPLE"),
				fixture.query("select * from TGT_PERSON order by ID"));
		assertTrue(state(mapper).contains("records inserted: 3"));

		// With POINTS 1 the second call writes SCORE 1 * 2 + 1 = 3 for Ada, and Byron replaces
		// Lovelace in the same row.
		fixture.execute("update SRC_PERSON set LAST_NAME = 'Byron', POINTS = 1 where ID = 1");
		fixture.host.call(mapper, Map.of());
		assertEquals(List.of("1|Ada|Byron|3|SAMPLE", "2|Alan|Turing|41|SAMPLE", "3|Grace|Hopper|61|SAMPLE"),
				fixture.query("select * from TGT_PERSON order by ID"));
		// All three keys already exist, so every source row counts as updated, not just the
		// changed one.
		assertTrue(state(mapper).contains("records updated: 3"));
	}

	@Test
	void messageSourceTakesTheFilteredElementsOfTheMessage() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Object mapper = fixture.host.deploy("CustomerImport");
		fixture.host.call(mapper, Map.of("MSG", ExampleHost.readMessage(new File("example/messages/customers.xml"))));
		assertEquals(List.of("10|Berlin|Miller|MSG", "12|Rome|Rossi|MSG"),
				fixture.query("select ID, FIRST_NAME, LAST_NAME, ORIGIN from TGT_PERSON order by ID"));

		// a filter with a variable takes each call's value
		DBMapperConfig config = (DBMapperConfig) fixture.host.loadChannel("CustomerImport");
		// $(CITY) in .SOURCEFILTER is filled from each call's CITY argument.
		config.setScript(new DBMapperScript("customers.mcf", "MCF", ".SOURCEPATH=/Customers/CUSTOMER\n.DESTTABLE=TGT_PERSON\n"
				+ ".SOURCEFILTER=c:CITY != '$(CITY)'\n.KEYCOLUMNS=ID\nID=COPY,CUST-NO\nFIRST_NAME=COPY,CITY\n"));
		fixture.host.getScenario().store(config);
		mapper = fixture.host.deploy("CustomerImport");
		for (String city : new String[] { "Paris", "Berlin" }) {
			// Clearing the target before each call leaves only the last call's rows. With CITY
			// Berlin, customer 10 is dropped and Paris and Rome remain; a filter stuck on Paris
			// would have left Berlin and Rome.
			fixture.execute("delete from TGT_PERSON");
			fixture.host.call(mapper, Map.of("CITY", city, "MSG", ExampleHost.readMessage(new File("example/messages/customers.xml"))));
		}
		assertEquals(List.of("Paris", "Rome"), fixture.query("select FIRST_NAME from TGT_PERSON order by ID"));
	}

	@Test
	void ldapSourceReadsTheEntriesAndTheirMultipleValues() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// Port 0 lets the listener take a free port, so the actual port is read back with
		// getListenPort for the URL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "example/scenario/people.ldif");
		directory.startListening();
		// The URL is set before the fixture builds the host. It is cleared in finally together
		// with the server shutdown, even when an assertion fails.
		System.setProperty("ldap.DIRECTORY.url", "ldap://127.0.0.1:" + directory.getListenPort());
		try {
			HostFixture fixture = new HostFixture(tempDir);
			fixture.host.call(fixture.host.deploy("PersonLdap"), Map.of());
			assertEquals(List.of("21|Ada|Lovelace|LDAP", "22|Alan|Turing|LDAP"),
					fixture.query("select ID, FIRST_NAME, LAST_NAME, ORIGIN from TGT_PERSON order by ID"));
			// Entry 21 has two mail values, stored as TGT_TAG rows with POS 0 and 1.
			assertEquals(List.of("21|0|ada@example.com", "21|1|countess@example.com", "22|0|alan@example.com"),
					fixture.query("select ITEM_NO, POS, TAG from TGT_TAG order by ITEM_NO, POS"));
		}
		finally {
			System.clearProperty("ldap.DIRECTORY.url");
			directory.shutDown(true);
		}
	}

	@Test
	void commandsExecuteLoopSkipAndRunSqlOnBothSides() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Object log = fixture.host.deploy("PersonLog");
		for (int call = 0; call < 2; call++) {
			// Each call returns i as 3 for COUNT 3, and the two calls together still leave only
			// three TGT_LOG rows.
			Map<String, Object> result = fixture.host.call(log, Map.of("RUN", "r1", "COUNT", "3"));
			assertEquals("3", result.get("i"));
		}
		assertEquals(List.of("r1|1|for", "r1|2|for", "r1|3|for"), fixture.query("select * from TGT_LOG order by I"));
		// POINTS of person 1 starts at 10 and is 12 after the two calls.
		assertEquals(List.of("12"), fixture.query("select POINTS from SRC_PERSON where ID = 1"));
		assertEquals(List.of("0"), fixture.query("select count(*) from TGT_PERSON"));

		// MINPOINTS 15 lets persons 2 and 3 (POINTS 20 and 30) through and skips person 1, now at
		// 12.
		fixture.host.call(fixture.host.deploy("PersonLoop"), Map.of("RUN", "loop", "MINPOINTS", "15"));
		assertEquals(List.of("2|Turing|loop", "3|Hopper|loop"), fixture.query("select ID, LAST_NAME, ORIGIN from TGT_PERSON order by ID"));

		// a failing call rolls back its update of the source, in the first call and in later ones
		DBMapperConfig config = (DBMapperConfig) fixture.host.loadChannel("PersonLog");
		// The first statement zeroes POINTS of person 1 and the second tries to give it the
		// existing ID 2, which makes the call throw after a change was made. POINTS still at 12
		// afterwards shows that this change was rolled back.
		config.setScript(new DBMapperScript("mark.sql", "SQL", "update SRC_PERSON set POINTS = 0 where ID = 1;\nupdate SRC_PERSON set ID = 2 where ID = 1;\n"));
		fixture.host.getScenario().store(config);
		Object failing = fixture.host.deploy("PersonLog");
		for (int call = 0; call < 2; call++)
			assertThrows(TechnicalException.class, () -> fixture.host.call(failing, Map.of("RUN", "r2", "COUNT", "1")));
		assertEquals(List.of("12"), fixture.query("select POINTS from SRC_PERSON where ID = 1"));
	}

	@Test
	void idGeneratorsCommitTheirFirstRangeAndKeepTheirOwnChunkSize() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// These rows register a generator with prefix K for CUSTNO of BO_CUSTOMER under client 01.
		fixture.execute("insert into AMT_ATTRCOLMAP values (6, 2, 'custKey', 'CUSTNO')");
		fixture.execute("insert into AMT_KEYGEN values ('BO_CUSTOMER', '01', 'custKey', 3, 'K', '')");
		DBMapperConfig config = (DBMapperConfig) fixture.host.loadChannel("ItemTransfer");
		config.setScript(new DBMapperScript("customers.mcf", "MCF",
				".SOURCETABLE=SRC_PERSON\n.DESTTABLE=BO_CUSTOMER\n.KEYCOLUMNS=ID\nID=COPY,ID\nCUSTNO=NEWID,'01'\nCLIENT=INIT,'01'\n"));
		config.setScript(new DBMapperScript("main", "CMD", "transfer customers.mcf\n"));
		fixture.host.getScenario().store(config);
		fixture.host.call(fixture.host.deploy("ItemTransfer"), Map.of());
		String ranges = "select VALUEFROM, VALUETO from AMT_KEYGENRES order by VALUEFROM";
		// Three customers need only three keys, yet the committed range is K01 to K11.
		assertEquals(List.of("K01|K11"), fixture.query(ranges));

		// the items' wider generator is prepared before the customers take their first key
		fixture.execute("delete from BO_CUSTOMER");
		config.setScript(new DBMapperScript("main", "CMD", "transfer customers.mcf\ntransfer items.mcf\n"));
		fixture.host.getScenario().store(config);
		fixture.host.call(fixture.host.deploy("ItemTransfer"), Map.of());
		assertEquals(List.of("IT000001|IT000101", "K01|K11", "K12|K22"), fixture.query(ranges));

		// a range near the highest two-digit number ends with it
		fixture.execute("delete from BO_CUSTOMER");
		// With K95 already in the table, the next range starts at K96 and stops at K99 instead of
		// running on to K106.
		fixture.execute("insert into BO_CUSTOMER (ID, CUSTNO, CLIENT) values (99, 'K95', '01')");
		config.setScript(new DBMapperScript("main", "CMD", "transfer customers.mcf\n"));
		fixture.host.getScenario().store(config);
		fixture.host.call(fixture.host.deploy("ItemTransfer"), Map.of());
		assertEquals(List.of("IT000001|IT000101", "K01|K11", "K12|K22", "K96|K99"), fixture.query(ranges));
	}

	@Test
	void theHistorySchemaIsAReferenceAndAReConfigureBeforeTheFirstCallTakesIt() throws Exception {
		// The property is set only while the fixture builds the host, so it cannot reach later
		// tests.
		System.setProperty("global.HISTORY", "HIST");
		HostFixture fixture;
		try {
			fixture = new HostFixture(tempDir);
		}
		finally {
			System.clearProperty("global.HISTORY");
		}
		fixture.execute("create schema HIST");
		fixture.execute("create table HIST.AMT_AUDITEDCHG01 as select * from AMT_AUDITEDCHG01");
		DBMapperConfig config = (DBMapperConfig) fixture.host.loadChannel("ItemTransfer");
		Reference<GlobalVariable> history = new Reference<GlobalVariable>(config.getProcessScenarioID(), "GlobalVariable", "HISTORY");
		config.setHistorySchema(history);
		fixture.host.getScenario().store(config);
		// Storing the channel with the reference makes it the one referrer of the HISTORY global
		// variable.
		assertEquals(1, fixture.host.getScenario().getReferrers(history).size());

		OutboundChannel items = (OutboundChannel) fixture.host.deploy("ItemTransfer");
		items.reConfigure(config);
		fixture.host.call(items, Map.of());
		// Six audit rows in HIST and none in the main schema show that the history went only to
		// the schema the variable names.
		assertEquals(List.of("6|0"), fixture.query("select (select count(*) from HIST.AMT_AUDITEDCHG01), count(*) from AMT_AUDITEDCHG01"));
	}

	@Test
	void mappingKindsKeyGeneratorsAndHistory() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Object items = fixture.host.deploy("ItemTransfer");
		fixture.host.call(items, Map.of());
		assertEquals(List.of("IT000001|01|H-1|Hammer|standard|Tools|11.90|2024-01-02 10:00:00|100|NEW|mapper|Hammer",
				"IT000002|01|S-2|Saw|basic|Tools|30.35|2024-02-03 11:30:00|101|NEW|mapper|null",
				"IT000003|01|B-3|Bread|standard|Food|2.62|2024-03-04 07:15:00|102|NEW|mapper|Bread"),
				fixture.query("select * from TGT_ITEM order by ITEM_KEY"));
		// The last column numbers all tag rows across items, 1 to 6, while POS restarts at 0 for
		// each item.
		assertEquals(List.of("IT000001|H-1|0|iron|1", "IT000001|H-1|1|wood|2", "IT000002|S-2|0|steel|3",
				"IT000003|B-3|0|fresh|4", "IT000003|B-3|1|daily|5", "IT000003|B-3|2|wheat|6"),
				fixture.query("select * from TGT_TAG order by ITEM_KEY, POS"));
		// Inserting the item writes an IC row for description and one for price, each with
		// VALUE_OLD null.
		assertEquals(List.of("IT000001|description|null|Hammer|IC", "IT000001|price|null|11.9000|IC"),
				fixture.query("select BO_ID, ATTR_NAME, VALUE_OLD, VALUE_NEW, CHGTYPE from AMT_AUDITEDCHG01 where BO_ID = 'IT000001' order by ATTR_NAME"));
		assertEquals(List.of("IT000001|IT000101"), fixture.query("select VALUEFROM, VALUETO from AMT_KEYGENRES"));

		fixture.execute("update SRC_ITEM set DESCR = 'Mallet' where ITEM_NO = 'H-1'");
		fixture.host.call(items, Map.of());
		// The changed DESCR of H-1 gives IT000001 a U row from Hammer to Mallet, and the item
		// count stays at three.
		assertEquals(List.of("Hammer|Mallet|U"), fixture.query(
				"select VALUE_OLD, VALUE_NEW, CHGTYPE from AMT_AUDITEDCHG01 where BO_ID = 'IT000001' and ATTR_NAME = 'description' and CHGTYPE = 'U'"));
		assertEquals(List.of("3"), fixture.query("select count(*) from TGT_ITEM"));
	}

	@Test
	void modesDecideBetweenInsertUpdateAndDelete() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		runPersons(fixture, ".MODE=updateOnly\nID=COPY,ID\nLAST_NAME=COPY,LAST_NAME\n", 1);
		assertEquals(List.of("0"), fixture.query("select count(*) from TGT_PERSON"));

		fixture.execute("insert into TGT_PERSON (ID, LAST_NAME) values (1, 'old')");
		// insertNew keeps row 1 with LAST_NAME old and inserts rows 2 and 3, without counting the
		// existing key as an error.
		Object mapper = runPersons(fixture, ".MODE=insertNew\nID=COPY,ID\nLAST_NAME=COPY,LAST_NAME\nSCORE=COND, ID = '2', POINTS\n", 1);
		assertFalse(state(mapper).contains("number of errors"), state(mapper));
		assertEquals(List.of("1|old", "2|Turing", "3|Hopper"), fixture.query("select ID, LAST_NAME from TGT_PERSON order by ID"));

		runPersons(fixture, ".MODE=updateOnly\nID=COPY,ID\nLAST_NAME=COPY,LAST_NAME\n", 1);
		assertEquals(List.of("1|Lovelace"), fixture.query("select ID, LAST_NAME from TGT_PERSON where ID = 1"));

		fixture.execute("delete from SRC_PERSON where ID = 3");
		// delete removes the target rows whose keys are still in the source (IDs 1 and 2) and
		// leaves 3, which was deleted from the source.
		runPersons(fixture, ".MODE=delete\nID=COPY,ID\n", 1);
		assertEquals(List.of("3"), fixture.query("select ID from TGT_PERSON"));
	}

	@Test
	void errorsAreCountedUpToTheLimit() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		String insertOnly = ".MODE=insertOnly\nID=COPY,ID\n";
		// The second call finds all three keys already inserted, giving three errors, which is
		// within the limit of five.
		Object mapper = runPersons(fixture, insertOnly + ".MAXERRORS=5\n", 2);
		assertTrue(state(mapper).contains("number of errors: 3"));
		// With limit 1 the same duplicates make the call throw, and the message carries the
		// primary key violation.
		TechnicalException e = assertThrows(TechnicalException.class, () -> runPersons(fixture, insertOnly + ".MAXERRORS=1\n", 1));
		assertTrue(e.getMessage().contains("primary key violation"), e.getMessage());
	}

	@Test
	void conditionsAndExpressions() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// Person 1 with POINTS 10 gets SCORE 10 - 3 - 2 = 5. Only Turing matches 'T.*' and only
		// POINTS 20 lies between 15 and 25, so only row 2 gets FIRST_NAME and ORIGIN Alan. Only ID
		// 1 gets LAST_NAME.
		String mapping = "ID=COPY,ID\nSCORE=JEXPR, POINTS - 3 - 2\nFIRST_NAME=COND, LAST_NAME like 'T.*', LAST_NAME\n"
				+ "ORIGIN=COND, POINTS between '15' and '25', rtrim(FIRST_NAME)\nLAST_NAME=COND, ID = '1', LAST_NAME\n";
		runPersons(fixture, mapping, 1);
		// After this marking, the second run shows that a false condition leaves the column
		// unchanged on update, while on insert FIRST_NAME was left null.
		fixture.execute("update TGT_PERSON set ORIGIN = 'kept', LAST_NAME = 'kept'");
		runPersons(fixture, mapping, 1);
		assertEquals(List.of("1|null|Lovelace|5|kept", "2|Turing|kept|15|Alan", "3|null|kept|25|kept"),
				fixture.query("select * from TGT_PERSON order by ID"));
	}
}
