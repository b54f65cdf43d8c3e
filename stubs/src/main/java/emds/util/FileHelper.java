// Stand-in for the platform's emds.util.FileHelper.
package emds.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileHelper {

	private FileHelper() {
	}

	/** The file's content, read as UTF-8. */
	public static String readStringContent(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
