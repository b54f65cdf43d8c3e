// Stand-in for the platform's emds.epi.impl.modell.OrchestraModelImpl: the model of the plug-ins,
// read from the adapters' plug-in descriptor: the channel types with their classes, the command
// handlers and the expression languages.
package emds.epi.impl.modell;

import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.OrchestraModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class OrchestraModelImpl implements OrchestraModel {

	/** The plug-in descriptor. */
	public static final String DESCRIPTOR = "/emds/epi/impl/adapter/database/plugin.properties";

	private static OrchestraModelImpl instance;

	private final Properties descriptor = new Properties();

	private OrchestraModelImpl() {
		try (InputStream in = OrchestraModelImpl.class.getResourceAsStream(DESCRIPTOR)) {
			descriptor.load(in);
		}
		catch (IOException | NullPointerException e) {
			throw new IllegalStateException("cannot read the plug-in descriptor " + DESCRIPTOR, e);
		}
	}

	public static synchronized OrchestraModelImpl getInstance() {
		if (instance == null)
			instance = new OrchestraModelImpl();
		return instance;
	}

	/** The channel type of the name, or null. */
	@Override
	public ChannelDescriptor lookupChannelType(String name) {
		String prefix = "channel." + name + ".";
		if (descriptor.getProperty(prefix + "config") == null)
			return null;
		return new ChannelDescriptor(name, descriptor.getProperty(prefix + "config"),
				descriptor.getProperty(prefix + "instance"), descriptor.getProperty(prefix + "editor"),
				descriptor.getProperty(prefix + "validator"), descriptor.getProperty(prefix + "docu"));
	}

	/** The entries of a section ("command", "expression") by name: class names. */
	public Map<String, String> getEntries(String section) {
		Map<String, String> result = new TreeMap<String, String>();
		for (String key : descriptor.stringPropertyNames()) {
			if (key.startsWith(section + "."))
				result.put(key.substring(section.length() + 1), descriptor.getProperty(key));
		}
		return result;
	}

	/** The default configuration of a deserializer. */
	public MessageSerializationConfig newSerializer(String serializerId) {
		return new MessageSerializationConfig(serializerId, serializerId.equals("in.xml") ? "text/xml" : "application/octet-stream");
	}
}
