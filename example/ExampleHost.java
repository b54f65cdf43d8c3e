/*
 * A command-line host that builds a scenario folder, registers it and a few service objects in
 * ServiceRegistry, and then has main run one subcommand against the instance methods. Each channel
 * operation loads the channel by name from the scenario and looks up its channel type in the
 * model. It then creates the class that the type names (editor, validator, documentation emitter
 * or runtime instance) by reflection. Runtime instances are deployed, called, stopped and
 * undeployed inside inContext, which commits a runtime context when the action returns and rolls
 * it back when it throws. The edit subcommand hands the channel to a Swing window whose Save
 * validates the channel and stores it.
 */
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.ChannelPanelBuilder;
import emds.epi.graph.base.standard.CommandHandler;
import emds.epi.graph.base.standard.ScenarioGuiCommand;
import emds.epi.graph.dialogs.szenariotest.JMessagePanel;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.mappingengine.CopyMappingEngine;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.expressionservice.ExpressionServiceImpl;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.persistence.ScenarioFolder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

/**
 * The example host: does the platform's part for the database adapters on a scenario folder (see
 * ScenarioFolder for its layout). It registers the stand-in services, deploys channels of the types
 * the plug-in descriptor names and calls them.
 *
 * <pre>
 * ExampleHost [-s scenario] setup                      run each database's setup script
 * ExampleHost [-s scenario] call channel [name=value | name=@message.xml ...]
 * ExampleHost [-s scenario] poll channel seconds            run an inbound channel, print its events
 * ExampleHost [-s scenario] edit channel [type]             open the editor (of a new channel of the type)
 * ExampleHost [-s scenario] validate channel | docu channel | copy channel newName
 * ExampleHost [-s scenario] command IMPORT.USU
 * </pre>
 */
public class ExampleHost {

	/**
	 * Set once in the constructor and used by every load, create and store below, so all
	 * operations of one host work on the same scenario.
	 */
	private final ScenarioFolder scenario;

	public ExampleHost(File scenarioFolder) throws Exception {
		scenario = new ScenarioFolder(scenarioFolder);
		// The one scenario object is registered under each of these five names, while the
		// remaining services below each get a new object of their own.
		for (String service : new String[] { "PersistenceService", "LandscapeDirectory", "SecurityService",
				"EnvironmentSettingsService", "EditorService" })
			ServiceRegistry.registerService(service, scenario);
		ServiceRegistry.registerService("MessageStore", new MessageStore());
		ServiceRegistry.registerService("TimerService", new TimerFactory());
		ServiceRegistry.registerService("ExpressionService", new ExpressionServiceImpl());
		ServiceRegistry.registerService("MappingService", new CopyMappingEngine(scenario));
	}

	public ScenarioFolder getScenario() {
		return scenario;
	}

	/** Runs the setup script of each database entry that names one (database.name.setup). */
	public void setup() throws Exception {
		// Each entry's toString() is the database name that builds the landscape keys
		// database.NAME.url, .user, .password and .setup.
		for (Object entry : scenario.getInfos("DatabaseEnvironmentEntry")) {
			String name = entry.toString();
			String script = scenario.getLandscapeValue("database." + name + ".setup");
			if (script == null)
				continue;
			// Connection and statement are opened per database and closed by try-with-resources.
			// The first failing command ends setup with its SQLException, so later databases are
			// not set up.
			try (Connection connection = DriverManager.getConnection(scenario.getLandscapeValue("database." + name + ".url"),
					scenario.getLandscapeValue("database." + name + ".user"), scenario.getLandscapeValue("database." + name + ".password"));
					Statement statement = connection.createStatement()) {
				// The script path is resolved against the scenario folder, and the file is read as
				// UTF-8.
				String sql = new String(Files.readAllBytes(new File(scenario.getFolder(), script).toPath()), StandardCharsets.UTF_8);
				// Splits at a semicolon that is followed only by whitespace up to a line break or
				// the end of the text, so a semicolon within a line does not split. Example:
				// "create table t(a int);\ninsert into t values(1);" gives two commands and an
				// empty rest.
				for (String command : sql.split(";\\s*(\\n|$)")) {
					// Skips a piece that holds only whitespace and lines starting with --, such as
					// the empty rest after the last semicolon. Pieces that do run are passed on
					// with their comment lines intact.
					if (!command.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty())
						statement.execute(command);
				}
			}
		}
	}

	public Channel loadChannel(String name) throws EpiBaseException {
		// The reference is made of the scenario's ID, the kind Channel and the channel name.
		Channel channel = scenario.load(new Reference<Channel>(scenario.getID(), "Channel", name));
		if (channel == null)
			throw new IllegalArgumentException("no channel " + name + " in " + scenario.getFolder());
		return channel;
	}

	private static ChannelDescriptor channelType(String typeName) {
		// Every method here that needs the type's config, editor, validator, documentation or
		// instance class goes through this lookup, so an unknown type name fails with the same
		// message.
		ChannelDescriptor type = OrchestraModelImpl.getInstance().lookupChannelType(typeName);
		if (type == null)
			throw new IllegalArgumentException("unknown channel type " + typeName);
		return type;
	}

	private static Object newInstance(String className) throws Exception {
		// The class needs a public no-argument constructor; reflective failures surface as checked
		// exceptions.
		return Class.forName(className).getConstructor().newInstance();
	}

	/** A new channel of the type, as the designer creates one (not stored yet). */
	public Channel createChannel(String name, String typeName) throws Exception {
		@SuppressWarnings("unchecked")
		Channel channel = scenario.create((Class<? extends Channel>) Class.forName(channelType(typeName).getConfigClass()));
		channel.setName(name);
		channel.setChannelTypeName(typeName);
		// Name and type name are set before onCreation so that the hook sees them. The channel is
		// not stored here; in this host that happens only through the editor's Save.
		channel.onCreation(scenario);
		return channel;
	}

	/** The editor of the channel's type, opened on it (onInit for a new channel). */
	public ChannelPanelBuilder openEditor(Channel channel, boolean onInit) throws Exception {
		ChannelPanelBuilder editor = (ChannelPanelBuilder) newInstance(channelType(channel.getChannelTypeName()).getEditorClass());
		// onInit is true only when main has just created a new channel for edit.
		editor.initialize(scenario, channel, onInit);
		return editor;
	}

	/** The findings of the channel type's validator (none for a type without one). */
	public List<String> validate(Channel channel) throws Exception {
		ValidationResult result = new ValidationResult();
		String validator = channelType(channel.getChannelTypeName()).getValidatorClass();
		// Without a validator class the result stays empty, and the validate subcommand prints "no
		// findings".
		if (validator != null)
			((ChannelValidator) newInstance(validator)).validateChannel(scenario, channel, result);
		return result.getEntries();
	}

	/** The documentation of the channel, as XML. */
	public String document(Channel channel) throws Exception {
		String docu = channelType(channel.getChannelTypeName()).getDocuClass();
		StringWriter out = new StringWriter();
		// Writes a single documentation element with a channel attribute, and the emitter, if any,
		// writes inside it (with null as its first argument). No XML declaration is written, since
		// writeStartDocument is not called.
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		writer.writeStartElement("documentation");
		writer.writeAttribute("channel", channel.getName());
		if (docu != null)
			((DocuTypeEmitter) newInstance(docu)).emitTypeInfo(null, scenario, writer, channel);
		writer.writeEndElement();
		// close finishes the stream writer without closing the StringWriter, so the complete text
		// is still read afterwards.
		writer.close();
		return out.toString();
	}

	/** Stores a copy of the channel under the new name. */
	public Channel copy(Channel channel, String newName) throws Exception {
		// The copy is created with the runtime class of the original; its name is set before
		// copyState fills it, and it is stored at once.
		Channel copy = scenario.create(channel.getClass());
		copy.setName(newName);
		channel.copyState(scenario, copy);
		scenario.store(copy);
		return copy;
	}

	/** Runs a designer command of the plug-in on the scenario. */
	public void command(String command) throws Exception {
		// Handlers are the plug-in's entries of kind "command", keyed by command name (for example
		// IMPORT.USU), and each gets a ScenarioGuiCommand with the name, null and the scenario.
		String handler = OrchestraModelImpl.getInstance().getEntries("command").get(command);
		if (handler == null)
			throw new IllegalArgumentException("unknown command " + command);
		((CommandHandler) newInstance(handler)).executeCommand(new ScenarioGuiCommand(command, null, scenario));
	}

	/** Shows the editor in a window: Save writes it into the channel, validates and stores it. */
	private void showEditor(Channel channel, ChannelPanelBuilder editor) {
		JFrame frame = new JFrame(channel.getName() + " - " + channel.getChannelTypeName());
		JButton save = new JButton("Save");
		JButton cancel = new JButton("Cancel");
		// Save writes the editor into the channel, prints the findings without acting on them,
		// stores the channel and closes the window. Any exception leaves the window open and
		// reports the message on stdout and in the message panel.
		save.addActionListener(e -> {
			try {
				editor.save();
				for (String finding : validate(channel))
					System.out.println(finding);
				scenario.store(channel);
				System.out.println("stored " + channel.getName());
				editor.onEditorClose();
				frame.dispose();
			}
			catch (Exception ex) {
				System.out.println("not saved: " + ex.getMessage());
				JMessagePanel.getOrCreatePanel().addMessageEntry("not saved: " + ex.getMessage(), true);
			}
		});
		// Cancel only calls onEditorClose and disposes of the window; it neither calls save nor
		// stores the channel.
		cancel.addActionListener(e -> {
			editor.onEditorClose();
			frame.dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(save);
		buttons.add(cancel);
		JPanel bottom = new JPanel(new BorderLayout());
		// The shared panel from getOrCreatePanel is the same one that Save's failures are written
		// to.
		bottom.add(JMessagePanel.getOrCreatePanel(), BorderLayout.CENTER);
		bottom.add(buttons, BorderLayout.SOUTH);
		frame.getContentPane().add(editor.getComponent(), BorderLayout.CENTER);
		frame.getContentPane().add(bottom, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		// After pack the size is clamped to 900 to 1200 wide and 700 to 900 high; for example, a
		// packed 640x1000 frame becomes 900x900.
		frame.setSize(Math.min(Math.max(frame.getWidth(), 900), 1200), Math.min(Math.max(frame.getHeight(), 700), 900));
		frame.setVisible(true);
	}

	/** Creates the channel's runtime instance and inits and starts it, as the server deploys a channel. */
	public Object deploy(String name) throws Exception {
		Channel channel = loadChannel(name);
		// The instance is cast to OutboundChannel, so this path suits only outbound types; an
		// instance class that is not outbound fails with ClassCastException before any context is
		// opened.
		Object instance = newInstance(channelType(channel.getChannelTypeName()).getInstanceClass());
		OutboundChannel outbound = (OutboundChannel) instance;
		// Naming, init and start share one runtime context, so if start throws, the context is
		// rolled back and no instance is returned.
		inContext(() -> {
			outbound.setName(new QName(scenario.getID(), name));
			outbound.init(channel);
			outbound.start();
			return null;
		});
		return instance;
	}

	/**
	 * Deploys an inbound channel as the server does (its static onDeploy, then init and start) with
	 * the publisher for its events.
	 */
	public InboundChannel deployInbound(String name, EventPublisher publisher) throws Exception {
		Channel channel = loadChannel(name);
		Class<?> type = Class.forName(channelType(channel.getChannelTypeName()).getInstanceClass());
		// onDeploy is static and found by reflection, so invoke takes null as target. It runs
		// before the instance exists and outside any runtime context, and an exception it throws
		// arrives wrapped in InvocationTargetException.
		type.getMethod("onDeploy", Channel.class).invoke(null, channel);
		InboundChannel inbound = (InboundChannel) type.getConstructor().newInstance();
		inbound.setName(new QName(scenario.getID(), name));
		// Name, a default QOS level and the publisher are all set before init and start run in the
		// context.
		inbound.setRequiredQOS(new ChannelQOSLevel());
		inbound.assignEventPublisher(publisher);
		inContext(() -> {
			inbound.init(channel);
			inbound.start();
			return null;
		});
		return inbound;
	}

	/** Stops an inbound channel and undeploys it (its static onUnDeploy). */
	public void undeployInbound(String name, InboundChannel inbound) throws Exception {
		// The stop runs in its own context before the static onUnDeploy, so if stop throws,
		// onUnDeploy is never called.
		inContext(() -> {
			inbound.stop();
			return null;
		});
		// The channel is loaded again by name because onUnDeploy takes the Channel, not the
		// instance.
		Channel channel = loadChannel(name);
		Class.forName(channelType(channel.getChannelTypeName()).getInstanceClass()).getMethod("onUnDeploy", Channel.class)
				.invoke(null, channel);
	}

	/** Calls the channel in a runtime context: committed if the call succeeds, else rolled back. */
	public Map<String, Object> call(Object instance, Map<String, Object> arguments) throws Exception {
		// serveMethod gets the argument map and false; its result map is returned only after the
		// context has committed.
		return inContext(() -> ((OutboundChannel) instance).serveMethod(arguments, false));
	}

	public void undeploy(Object instance) throws Exception {
		inContext(() -> {
			((OutboundChannel) instance).stop();
			return null;
		});
	}

	/**
	 * An action that returns a value (null for the void ones here) and may throw any Exception.
	 */
	private interface Action<T> {
		T run() throws Exception;
	}

	private static <T> T inContext(Action<T> action) throws Exception {
		// Opened with true; the handle is closed in every case, after a commit on success or after
		// a rollback on an exception.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			T result = action.run();
			// The commit sits inside the try, so a commit that throws is caught below and rolled
			// back too.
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
		// Namespace awareness makes getLocalName and getNamespaceURI return values; DOM gives a
		// null local name for a parse without it.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(file);
		String ns = document.getDocumentElement().getNamespaceURI();
		// The message name is the root's namespace and local name, with an empty namespace when
		// the root has none; for example, <order xmlns="urn:x"> gives {urn:x}order.
		return new Message(new QName(ns != null ? ns : "", document.getDocumentElement().getLocalName()), document, null);
	}

	public static void main(String[] args) throws Exception {
		// first is the index of the subcommand: 0, or 2 after "-s folder".
		int first = 0;
		File folder = new File("example/scenario");
		if (args.length > 1 && args[0].equals("-s")) {
			folder = new File(args[1]);
			first = 2;
		}
		// With no subcommand left, the usage is printed and the process exits with 2.
		if (args.length <= first) {
			System.err.println("usage: ExampleHost [-s scenario] setup | call <channel> [name=value | name=@file.xml ...]"
					+ " | poll <channel> <seconds> | edit <channel> [<type>] | validate <channel> | docu <channel> | copy <channel> <new> | command <command>");
			System.exit(2);
		}
		// Only the root handlers' levels change: WARNING by default, ALL when the system property
		// verbose is true (-Dverbose=true).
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
			// Arguments start after the subcommand and channel name, each split at its first '=':
			// "id=7" puts the string 7 under id, and "msg=@in.xml" puts the Message read from
			// in.xml. An argument without '=' gives indexOf -1, and substring throws.
			for (int i = first + 2; i < args.length; i++) {
				String name = args[i].substring(0, args[i].indexOf('='));
				String value = args[i].substring(args[i].indexOf('=') + 1);
				arguments.put(name, value.startsWith("@") ? readMessage(new File(value.substring(1))) : value);
			}
			// All argument files are read before deploying, so a bad file fails before any channel
			// starts.
			Object instance = host.deploy(args[first + 1]);
			try {
				Map<String, Object> result = host.call(instance, arguments);
				// Copying into a TreeMap prints the result keys in sorted order.
				for (Map.Entry<String, Object> e : new TreeMap<String, Object>(result).entrySet())
					System.out.println(e.getKey() + " = " + e.getValue());
			}
			finally {
				// The finally block prints the state and undeploys even when the call throws.
				System.out.println("state: " + ((OutboundChannel) instance).getState());
				host.undeploy(instance);
			}
			break;
		case "poll":
			// The publisher prints each event's local name and its MSG variable, synchronizing on
			// System.out so that each line is written whole.
			InboundChannel inbound = host.deployInbound(args[first + 1], (event, qos) -> {
				synchronized (System.out) {
					System.out.println("event " + event.getName().getLocalPart() + ": MSG = "
							+ event.getEventProperties().getVariable("MSG"));
				}
			});
			// The channel runs for the given seconds (for example, 5 gives a 5000 ms sleep) before
			// its state is printed and it is undeployed.
			Thread.sleep(1000L * Integer.parseInt(args[first + 2]));
			System.out.println("state: " + inbound.getState());
			host.undeployInbound(args[first + 1], inbound);
			break;
		case "edit":
			// A third argument after edit is the type of a new channel; without it, the stored
			// channel is loaded.
			boolean isNew = args.length > first + 2;
			Channel channel = isNew ? host.createChannel(args[first + 1], args[first + 2]) : host.loadChannel(args[first + 1]);
			// The editor is built and shown on the Swing event thread. invokeAndWait returns once
			// the window is visible, not when it closes, and an exception thrown inside comes back
			// wrapped in InvocationTargetException.
			SwingUtilities.invokeAndWait(() -> {
				try {
					host.showEditor(channel, host.openEditor(channel, isNew));
				}
				catch (Exception e) {
					// Runnable cannot throw checked exceptions, so they are wrapped in an
					// unchecked one.
					throw new IllegalStateException(e);
				}
			});
			break;
		case "validate":
			List<String> findings = host.validate(host.loadChannel(args[first + 1]));
			System.out.println(findings.isEmpty() ? "no findings" : String.join("\n", findings));
			break;
		case "docu":
			System.out.println(host.document(host.loadChannel(args[first + 1])));
			break;
		case "copy":
			System.out.println("stored " + host.copy(host.loadChannel(args[first + 1]), args[first + 2]).getName());
			break;
		case "command":
			host.command(args[first + 1]);
			break;
		default:
			System.err.println("unknown command " + command);
			// An unknown subcommand exits with code 2, the same code as a missing one.
			System.exit(2);
		}
	}
}
