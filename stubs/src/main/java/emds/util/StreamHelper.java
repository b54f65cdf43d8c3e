// Stand-in for the platform's emds.util.StreamHelper.
package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper {

	private StreamHelper() {
	}

	/** Copies the whole input to the output. */
	public static void copyToStream(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		out.flush();
	}
}
