/*
 * Tests the database target mapper channel: a mapped Customers message is written as CUSTOMER rows
 * with their ORDERS child rows, and a new channel with nothing configured is refused by validation
 * with one error per missing setting.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.decl.modell.Channel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargetMapperTest {

	@TempDir
	Path tempDir;

	@Test
	void theMappedMessageIsWrittenAsRowsWithTheirChildRows() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Path message = tempDir.resolve("customers.xml");
		// Kim has one order and no CITY element; Lee has a city but no orders, so both the null
		// column and a customer without children are covered.
		Files.writeString(message, "<Customers xmlns=\"urn:sample:customers\"><CUSTOMER><CUST-NO>20</CUST-NO><NAME>Kim</NAME>"
				+ "<ORDERS><ORDER_ID>200</ORDER_ID><CUST-NO>20</CUST-NO><ITEM>Tea</ITEM><AMOUNT>3.50</AMOUNT></ORDERS></CUSTOMER>"
				+ "<CUSTOMER><CUST-NO>21</CUST-NO><NAME>Lee</NAME><CITY>Seoul</CITY></CUSTOMER></Customers>");
		fixture.host.call(fixture.host.deploy("CustomerTarget"), Map.of("MSG", ExampleHost.readMessage(message.toFile())));
		// CUST-NO >= 20 leaves out the rows the sample database already holds.
		assertEquals(List.of("20|Kim|null", "21|Lee|Seoul"), fixture.query("select \"CUST-NO\", NAME, CITY from CUSTOMER where \"CUST-NO\" >= 20"));
		assertEquals(List.of("200|20|Tea|3.50"), fixture.query("select * from ORDERS where ORDER_ID = 200"));
	}

	@Test
	void aChannelWithoutMappingOrDatabaseIsReported() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Channel channel = fixture.host.createChannel("NewTarget", "Database.TargetMapper");
		// The three errors are expected in exactly this order.
		assertEquals(List.of("ERROR NewTarget: Message mapping not specified", "ERROR NewTarget: Database entry not specified",
				"ERROR NewTarget: Target message not specified"), fixture.host.validate(channel));
	}
}
