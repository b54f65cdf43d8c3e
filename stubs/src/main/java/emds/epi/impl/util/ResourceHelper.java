// Stand-in for the platform's emds.epi.impl.util.ResourceHelper: closes resources quietly; null is
// ignored.
package emds.epi.impl.util;

import emds.epi.decl.server.message.MessageBuilder;
import emds.mapping.data.StructuredValue;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ResourceHelper {

	private ResourceHelper() {
	}

	public static void close(AutoCloseable resource) {
		try {
			if (resource != null)
				resource.close();
		}
		catch (Exception e) {
			Logger.getLogger("emds.epi").log(Level.FINE, "close failed", e);
		}
	}

	public static void close(MessageBuilder builder) {
		try {
			if (builder != null)
				builder.close();
		}
		catch (Exception e) {
			Logger.getLogger("emds.epi").log(Level.FINE, "close failed", e);
		}
	}

	public static void close(StructuredValue value) {
		if (value != null)
			value.close();
	}
}
