// Stand-in for the platform's emds.util.LocalizedStringRepository: the English text of a key from
// the adapters' strings file, with the arguments formatted into it; an unknown key stands for itself.
package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public final class LocalizedStringRepository {

	private static final String STRINGS = "/emds/epi/impl/adapter/database/strings.properties";
	private static Properties texts;

	private LocalizedStringRepository() {
	}

	public static String get(String key, Object... arguments) {
		String text = texts().getProperty(key, key);
		return arguments.length == 0 ? text : MessageFormat.format(text, arguments);
	}

	private static synchronized Properties texts() {
		if (texts == null) {
			texts = new Properties();
			try (InputStream in = LocalizedStringRepository.class.getResourceAsStream(STRINGS)) {
				if (in != null)
					texts.load(in);
			}
			catch (IOException e) {
				throw new IllegalStateException("cannot read " + STRINGS, e);
			}
		}
		return texts;
	}
}
