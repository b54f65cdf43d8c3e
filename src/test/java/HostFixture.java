/*
 * Each fixture copies the sample scenario into the test's temporary directory and publishes its
 * own database URL as database.SAMPLE.url before the host is built and set up. query and execute
 * open a new connection for each statement.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The example host on a copy of the sample scenario whose database is a new in-memory H2 database. */
class HostFixture {

	/**
	 * Numbers the in-memory databases, so each fixture in the JVM gets a new one: test1, test2 and
	 * so on.
	 */
	private static int databases;

	final ExampleHost host;
	final String url;

	HostFixture(Path tempDir) throws Exception {
		Path copy = tempDir.resolve("scenario");
		try (Stream<Path> files = Files.walk(Path.of("example/scenario"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Files.walk yields each directory before its contents, so a folder exists before
				// any file in it is copied.
				Path target = copy.resolve(Path.of("example/scenario").relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short connections of
		// query and execute.
		url = "jdbc:h2:mem:test" + (++databases) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		System.setProperty("database.SAMPLE.url", url);
		host = new ExampleHost(copy.toFile());
		host.setup();
	}

	File folder() {
		return host.getScenario().getFolder();
	}

	/** The rows of the query, each as its values joined by "|". */
	List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement();
				ResultSet r = s.executeQuery(sql)) {
			while (r.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(r.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	void execute(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
