// Stand-in for the platform's store of a process scenario, its landscape and its credentials: a
// scenario is a folder.
//   landscape.properties  the landscape: database.<name>.driver|url|user|password|schema,
//                         ldap.<name>.url|factory|protocol, credential.<name>.user|password,
//                         global.<name>=<value>, setting.<name>=<value> (environment settings);
//                         a system property of the same key overrides an entry
//   types/<name>.xsd      message types
//   channels/<name>.xml   channels, interfaces/<id>.xml their interfaces, mappings/<name>.xml
//                         message mappings: each element stored field by field with XStream
package emds.epi.impl.persistence;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.GlobalVariable;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.decl.server.security.SecurityService;
import emds.mapping.type.AppInfo;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.SingleValueConverter;

public class ScenarioFolder implements ProcessScenario, PersistenceService, LandscapeDirectory, SecurityService,
		EnvironmentSettingsService, EditorService {

	private static final String[] FOLDERS = { "Channel:channels", "ServiceInterface:interfaces", "MessageMapping:mappings" };

	private final File folder;
	private final String id;
	private final Properties landscape = new Properties();
	private final XStream xstream = new XStream();
	private long lastId;

	/** Reads the scenario of the folder; its id is the folder's name. */
	public ScenarioFolder(File folder) throws IOException {
		this.folder = folder;
		this.id = folder.getName();
		try (InputStream in = new FileInputStream(new File(folder, "landscape.properties"))) {
			landscape.load(in);
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.matches("(database|ldap|credential|global|setting)\\..*"))
				landscape.setProperty(key, System.getProperty(key));
		}
		xstream.allowTypesByWildcard(new String[] { "emds.**" });
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.registerConverter(new ReferenceConverter(false));
		xstream.registerConverter(new ReferenceConverter(true));
		xstream.registerConverter(new TypeConverter());
		xstream.addDefaultImplementation(SimpleType.class, BaseType.class);
		xstream.alias("property-type", PropertyTypes.ANY.getClass());
		xstream.alias("reference", Reference.class);
		xstream.alias("named-reference", NamedReference.class);
		xstream.alias("parameter", Parameter.class);
		for (String kind : FOLDERS) {
			for (File file : files(kind.substring(kind.indexOf(':') + 1), ".xml"))
				lastId = Math.max(lastId, ((ScenarioElement) xstream.fromXML(file)).getID());
		}
	}

	public File getFolder() {
		return folder;
	}

	/** The value of a landscape key, or null. */
	public String getLandscapeValue(String key) {
		return landscape.getProperty(key);
	}

	@Override
	public String getID() {
		return id;
	}

	// --- ProcessScenario

	@Override
	@SuppressWarnings("unchecked")
	public <T> T load(Reference<T> reference) {
		if (reference == null)
			return null;
		String kind = reference.getType();
		String key = reference.getKey();
		switch (kind) {
		case "MessageType":
			File schema = new File(folder, "types/" + key + ".xsd");
			return schema.exists() ? (T) new MessageType(id, key, schema) : null;
		case "DatabaseEnvironmentEntry":
			String db = "database." + key + ".";
			return landscape.getProperty(db + "url") == null ? null
					: (T) new DatabaseEnvironmentEntry(id, key, landscape.getProperty(db + "driver"), landscape.getProperty(db + "url"),
							landscape.getProperty(db + "user"), landscape.getProperty(db + "password"), landscape.getProperty(db + "schema"));
		case "LDAPData":
			String ldap = "ldap." + key + ".";
			return landscape.getProperty(ldap + "url") == null ? null
					: (T) new LDAPData(id, key, landscape.getProperty(ldap + "url"),
							landscape.getProperty(ldap + "factory", "com.sun.jndi.ldap.LdapCtxFactory"), landscape.getProperty(ldap + "protocol"));
		case "Credential":
			String credential = "credential." + key + ".";
			return landscape.getProperty(credential + "user") == null ? null
					: (T) new Credential(id, key, landscape.getProperty(credential + "user"), landscape.getProperty(credential + "password"));
		case "GlobalVariable":
			return landscape.getProperty("global." + key) == null ? null : (T) new GlobalVariable(id, key, landscape.getProperty("global." + key));
		default:
			File file = file(kind, key);
			return file != null && file.exists() ? (T) xstream.fromXML(file) : null;
		}
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<ScenarioElementInfo> getInfos(String kind) {
		List<ScenarioElementInfo> result = new ArrayList<ScenarioElementInfo>();
		for (String key : keys(kind)) {
			Reference reference = new Reference(id, kind, key);
			Map<String, String> properties = new HashMap<String, String>();
			if (kind.equals("MessageType")) {
				try {
					for (Map.Entry<String, AppInfo> e : appInfos(load((Reference<MessageType>) reference)).entrySet())
						properties.put(e.getKey(), e.getValue().getContent());
				}
				catch (EpiBaseException e) {
					properties.put("error", e.getMessage());
				}
			}
			result.add(new ScenarioElementInfo(reference, properties));
		}
		return result;
	}

	private static Map<String, AppInfo> appInfos(MessageType type) throws EpiBaseException {
		Map<String, AppInfo> result = new LinkedHashMap<String, AppInfo>();
		for (String name : new String[] { "isBoType" }) {
			AppInfo info = type.getContentTree(null).getOrchestraAppInfo(name);
			if (info != null)
				result.put(name, info);
		}
		return result;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<ScenarioElementInfo<?>> getReferrers(Reference<?> reference) {
		List<ScenarioElementInfo<?>> result = new ArrayList<ScenarioElementInfo<?>>();
		for (String kind : new String[] { "Channel", "MessageMapping" }) {
			for (String key : keys(kind)) {
				Reference ref = new Reference(id, kind, key);
				List<Reference<?>> references = new ArrayList<Reference<?>>();
				((ScenarioElement) load(ref)).getReferenceElements(this, references);
				if (references.contains(reference))
					result.add(new ScenarioElementInfo(ref, new HashMap<String, String>()));
			}
		}
		return result;
	}

	@Override
	public synchronized <T extends ScenarioElement> T create(Class<T> elementClass) throws EpiBaseException {
		try {
			return elementClass.getConstructor(String.class, long.class).newInstance(id, ++lastId);
		}
		catch (ReflectiveOperationException e) {
			throw new ConfigurationException("cannot create a " + elementClass.getName(), e);
		}
	}

	@Override
	public void store(ScenarioElement element) throws EpiBaseException {
		File file = file(element.getKind(), (String) element.getReference().getKey());
		if (file == null || element.getReference().getKey() == null)
			throw new ConfigurationException("cannot store " + element.getKind() + " " + element.getName());
		file.getParentFile().mkdirs();
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			xstream.toXML(element, out);
		}
		catch (IOException e) {
			throw new ConfigurationException("cannot write " + file, e);
		}
	}

	@Override
	public void remove(Reference<?> reference) {
		File file = file(reference.getType(), reference.getKey());
		if (file != null)
			file.delete();
	}

	@Override
	public <T> Group<T> getBaseGroup(String kind, Class<T> elementClass) {
		return new Group<T>(id, kind);
	}

	private File file(String kind, String key) {
		for (String k : FOLDERS) {
			if (k.startsWith(kind + ":"))
				return new File(folder, k.substring(kind.length() + 1) + "/" + key + ".xml");
		}
		return null;
	}

	private List<String> keys(String kind) {
		List<String> result = new ArrayList<String>();
		if (kind.equals("MessageType")) {
			for (File file : files("types", ".xsd"))
				result.add(file.getName().replaceFirst("\\.xsd$", ""));
			return result;
		}
		String prefix = kind.equals("DatabaseEnvironmentEntry") ? "database." : kind.equals("LDAPData") ? "ldap."
				: kind.equals("Credential") ? "credential." : kind.equals("GlobalVariable") ? "global." : null;
		if (prefix != null) {
			for (String key : landscape.stringPropertyNames()) {
				String name = key.substring(prefix.length()).replaceFirst("\\..*", "");
				if (key.startsWith(prefix) && !result.contains(name))
					result.add(name);
			}
			result.sort(null);
			return result;
		}
		File file = file(kind, "x");
		if (file != null) {
			for (File f : files(file.getParentFile().getName(), ".xml"))
				result.add(f.getName().replaceFirst("\\.xml$", ""));
		}
		return result;
	}

	private List<File> files(String subFolder, String suffix) {
		List<File> result = new ArrayList<File>();
		File[] files = new File(folder, subFolder).listFiles((dir, name) -> name.endsWith(suffix));
		if (files != null) {
			for (File f : files)
				result.add(f);
		}
		result.sort(null);
		return result;
	}

	// --- the services

	@Override
	public ProcessScenarioReader getProcessScenarioReader(String processScenarioID) {
		return this;
	}

	@Override
	public ProcessScenarioReader getCurrentProcessScenario() {
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends ConnectionFactory> T getConnectionFactory(Reference<?> reference, Class<T> factoryClass)
			throws EpiBaseException {
		Object entry = load(reference);
		if (entry == null)
			throw new ConfigurationException("no landscape entry " + reference);
		if (entry instanceof DatabaseEnvironmentEntry)
			return factoryClass.cast(new JdbcConnectionFactory((DatabaseEnvironmentEntry) entry));
		ConnectionFactory factory = () -> (EnvironmentEntry) entry;
		return (T) factory;
	}

	@Override
	public Credential lookupCredential(NamedReference<Credential> reference) throws EpiBaseException {
		Credential credential = load(new Reference<Credential>(id, "Credential", reference.getName()));
		if (credential == null)
			throw new ConfigurationException("no credential " + reference.getName());
		return credential;
	}

	@Override
	public Object getAuthenticationData(AuthenticationType type, NamedReference<Credential> reference)
			throws EpiBaseException {
		Credential credential = lookupCredential(reference);
		return new PasswordAuthentication(credential.getUserName(), credential.getPassword());
	}

	@Override
	public String getParameterValue(String name) {
		return landscape.getProperty("setting." + name);
	}

	/** Writes a reference as kind:key; the scenario is this one. */
	private final class ReferenceConverter implements SingleValueConverter {

		private final boolean named;

		ReferenceConverter(boolean named) {
			this.named = named;
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class type) {
			return type == (named ? NamedReference.class : Reference.class);
		}

		@Override
		public String toString(Object obj) {
			Reference<?> reference = (Reference<?>) obj;
			return reference.getType() + ":" + reference.getKey();
		}

		@Override
		public Object fromString(String text) {
			String kind = text.substring(0, text.indexOf(':'));
			String key = text.substring(text.indexOf(':') + 1);
			return named ? new NamedReference<Object>(id, kind, key) : new Reference<Object>(id, kind, key);
		}
	}

	/** Writes a simple or property type as its name. */
	private static final class TypeConverter implements SingleValueConverter {

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class type) {
			return type == SimpleType.class || type == PropertyTypes.ANY.getClass();
		}

		@Override
		public String toString(Object obj) {
			return ((BaseType) obj).getTypename();
		}

		@Override
		public Object fromString(String text) {
			for (BaseType type : new BaseType[] { PropertyTypes.ANY, PropertyTypes.MESSAGE, PropertyTypes.MESSAGELIST }) {
				if (type.getTypename().equals(text))
					return type;
			}
			return SimpleType.lookup(text);
		}
	}
}
