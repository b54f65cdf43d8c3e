import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.communicationengine.OutboundChannel;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBMapperJobTest {

	@TempDir
	Path tempDir;

	@Test
	void copiesTheSourceTableThenUpdatesIt() throws Exception {
		HostFixture fixture = new HostFixture(tempDir);
		Object mapper = fixture.host.deploy("PersonCopy");
		fixture.host.call(mapper, Map.of());
		assertEquals(List.of("1|Ada|Lovelace|21|SAMPLE", "2|Alan|Turing|41|SAMPLE", "3|Grace|Hopper|61|SAMPLE"),
				fixture.query("select * from TGT_PERSON order by ID"));
		assertTrue(((OutboundChannel) mapper).getState().toString().contains("records inserted: 3"));

		fixture.execute("update SRC_PERSON set LAST_NAME = 'Byron', POINTS = 1 where ID = 1");
		fixture.host.call(mapper, Map.of());
		assertEquals(List.of("1|Ada|Byron|3|SAMPLE", "2|Alan|Turing|41|SAMPLE", "3|Grace|Hopper|61|SAMPLE"),
				fixture.query("select * from TGT_PERSON order by ID"));
		assertTrue(((OutboundChannel) mapper).getState().toString().contains("records updated: 3"));
		fixture.host.undeploy(mapper);
	}
}
