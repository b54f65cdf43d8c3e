import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.persistence.ScenarioFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The example host: does the platform's part for the database adapters on a scenario folder (see
 * ScenarioFolder for its layout). It registers the stand-in services, deploys channels of the types
 * the plug-in descriptor names and calls them.
 *
 * <pre>
 * ExampleHost [-s scenario] setup                      run each database's setup script
 * ExampleHost [-s scenario] call channel [name=value | name=@message.xml ...]
 * </pre>
 */
public class ExampleHost {

	private final ScenarioFolder scenario;

	public ExampleHost(File scenarioFolder) throws Exception {
		scenario = new ScenarioFolder(scenarioFolder);
		for (String service : new String[] { "PersistenceService", "LandscapeDirectory", "SecurityService",
				"EnvironmentSettingsService", "EditorService" })
			ServiceRegistry.registerService(service, scenario);
		ServiceRegistry.registerService("MessageStore", new MessageStore());
		ServiceRegistry.registerService("TimerService", new TimerFactory());
	}

	public ScenarioFolder getScenario() {
		return scenario;
	}

	/** Runs the setup script of each database entry that names one (database.name.setup). */
	public void setup() throws Exception {
		for (Object entry : scenario.getInfos("DatabaseEnvironmentEntry")) {
			String name = entry.toString();
			String script = scenario.getLandscapeValue("database." + name + ".setup");
			if (script == null)
				continue;
			try (Connection connection = DriverManager.getConnection(scenario.getLandscapeValue("database." + name + ".url"),
					scenario.getLandscapeValue("database." + name + ".user"), scenario.getLandscapeValue("database." + name + ".password"));
					Statement statement = connection.createStatement()) {
				String sql = new String(Files.readAllBytes(new File(scenario.getFolder(), script).toPath()), StandardCharsets.UTF_8);
				for (String command : sql.split(";\\s*(\\n|$)")) {
					if (!command.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty())
						statement.execute(command);
				}
			}
		}
	}

	public Channel loadChannel(String name) throws EpiBaseException {
		Channel channel = scenario.load(new Reference<Channel>(scenario.getID(), "Channel", name));
		if (channel == null)
			throw new IllegalArgumentException("no channel " + name + " in " + scenario.getFolder());
		return channel;
	}

	/** Creates the channel's runtime instance and inits and starts it, as the server deploys a channel. */
	public Object deploy(String name) throws Exception {
		Channel channel = loadChannel(name);
		ChannelDescriptor type = OrchestraModelImpl.getInstance().lookupChannelType(channel.getChannelTypeName());
		if (type == null)
			throw new IllegalArgumentException("unknown channel type " + channel.getChannelTypeName());
		Object instance = Class.forName(type.getInstanceClass()).getConstructor().newInstance();
		OutboundChannel outbound = (OutboundChannel) instance;
		inContext(() -> {
			outbound.setName(new QName(scenario.getID(), name));
			outbound.init(channel);
			outbound.start();
			return null;
		});
		return instance;
	}

	/** Calls the channel in a runtime context: committed if the call succeeds, else rolled back. */
	public Map<String, Object> call(Object instance, Map<String, Object> arguments) throws Exception {
		return inContext(() -> ((OutboundChannel) instance).serveMethod(arguments, false));
	}

	public void undeploy(Object instance) throws Exception {
		inContext(() -> {
			((OutboundChannel) instance).stop();
			return null;
		});
	}

	private interface Action<T> {
		T run() throws Exception;
	}

	private static <T> T inContext(Action<T> action) throws Exception {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			T result = action.run();
			handle.commit();
			return result;
		}
		catch (Exception e) {
			handle.rollback();
			throw e;
		}
		finally {
			handle.close();
		}
	}

	/** Reads an XML file as a message. */
	public static Message readMessage(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(file);
		String ns = document.getDocumentElement().getNamespaceURI();
		return new Message(new QName(ns != null ? ns : "", document.getDocumentElement().getLocalName()), document, null);
	}

	public static void main(String[] args) throws Exception {
		int first = 0;
		File folder = new File("example/scenario");
		if (args.length > 1 && args[0].equals("-s")) {
			folder = new File(args[1]);
			first = 2;
		}
		if (args.length <= first) {
			System.err.println("usage: ExampleHost [-s scenario] setup | call <channel> [name=value | name=@file.xml ...]");
			System.exit(2);
		}
		for (Handler handler : Logger.getLogger("").getHandlers())
			handler.setLevel(Boolean.getBoolean("verbose") ? Level.ALL : Level.WARNING);
		ExampleHost host = new ExampleHost(folder);
		String command = args[first];
		switch (command) {
		case "setup":
			host.setup();
			System.out.println("set up the databases of " + folder);
			break;
		case "call":
			Map<String, Object> arguments = new LinkedHashMap<String, Object>();
			for (int i = first + 2; i < args.length; i++) {
				String name = args[i].substring(0, args[i].indexOf('='));
				String value = args[i].substring(args[i].indexOf('=') + 1);
				arguments.put(name, value.startsWith("@") ? readMessage(new File(value.substring(1))) : value);
			}
			Object instance = host.deploy(args[first + 1]);
			try {
				Map<String, Object> result = host.call(instance, arguments);
				for (Map.Entry<String, Object> e : new TreeMap<String, Object>(result).entrySet())
					System.out.println(e.getKey() + " = " + e.getValue());
			}
			finally {
				System.out.println("state: " + ((OutboundChannel) instance).getState());
				host.undeploy(instance);
			}
			break;
		default:
			System.err.println("unknown command " + command);
			System.exit(2);
		}
	}
}
