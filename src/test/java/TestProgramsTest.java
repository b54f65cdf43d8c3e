/*
 * Runs the TestBlob and TestUpdate programs against the fixture's database and checks their
 * effects: a file stored as a blob and written back unchanged, and a person row stamped with a
 * user and a timestamp.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.impl.adapter.dbmapper.TestBlob;
import emds.epi.impl.adapter.dbmapper.TestUpdate;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestProgramsTest {

	@TempDir
	Path tempDir;

	@Test
	void testBlobStoresAFileAndWritesItBackUnderItsName() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Path in = Files.createDirectory(tempDir.resolve("in"));
		Path out = Files.createDirectory(tempDir.resolve("out"));
		// The byte 255 checks that values above 127 survive the round trip.
		Files.write(in.resolve("data.bin"), new byte[] { 0, 1, 2, (byte) 255 });
		new TestBlob(in.toString(), fixture.url, "sa", "").insert(7, "data.bin");
		// The second instance reads key 7 and writes the blob into its own directory under the
		// stored file name.
		new TestBlob(out.toString(), fixture.url, "sa", "").select(7);
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, Files.readAllBytes(out.resolve("data.bin")));
	}

	@Test
	void testUpdateStampsThePersonOfItsSettings() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		// TestUpdate takes its connection settings from these system properties.
		System.setProperty("testupdate.url", fixture.url);
		System.setProperty("testupdate.user", "sa");
		System.setProperty("testupdate.password", "");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		// run in a time zone where it is 3 p.m. now: the stamp shows hour 15
		TimeZone zone = TimeZone.getDefault();
		// Picks the offset that makes the local hour 15: at 10 UTC floorMod(5, 24) is 5, giving
		// UTC+5; at 20 UTC floorMod(-5, 24) is 19, which is above 14 and becomes -5, so the offset
		// stays between -9 and +14.
		int offset = Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
		try {
			TestUpdate.main(new String[0]);
		}
		finally {
			System.setOut(console);
			TimeZone.setDefault(zone);
		}
		assertEquals("updated 1 records", printed.toString().trim());
		List<String> row = fixture.query("select USERCHG, DATCHG from VM313STD.AMA_PERSON where PERS_NO = 'U01'");
		// Hour 16 is also accepted in case the clock passes the hour between computing the offset
		// and the update.
		assertTrue(row.get(0).matches("ORCHESTRA\\|\\d{4}-\\d\\d-\\d\\d-1[56]\\.\\d\\d\\.\\d\\d\\.000000"), row.toString());
	}
}
