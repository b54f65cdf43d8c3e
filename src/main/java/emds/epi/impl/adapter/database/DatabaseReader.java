/*
 * Serves request calls by running one select statement against a configured database and packing
 * every returned row into a single outgoing message. init loads the message type named by the
 * channel configuration and updates the configuration's message definition with that type's
 * content tree. start then builds the select for the root table into a PollingStatement and marks
 * the adapter as running. serveMethod rejects calls until start has run, then opens a connection,
 * copies the incoming properties into local variables, runs the statement and hands the result set
 * to buildAndSendMessage, which feeds each row to the statement's message builder. Call and error
 * counters, the last error and the start time feed getState.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.inbound.PollingStatement;
import emds.epi.impl.adapter.database.interpreter.QueryContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * implementation of reading from a database to the ESB.
 *
 * On each call the reader executes the select statement of the root table. 
 * The found records are composed into one message with the complete object tree.
 *
 */
public class DatabaseReader implements OutboundChannel{
	
	/**
	 * Database landscape entry, taken from the configuration in init and used on every
	 * connection-factory lookup.
	 */
	private Reference<DatabaseEnvironmentEntry> databaseRef;
	private DatabaseReaderConfig configuration;
	private List<Parameter> parameters;

	/**
	 * Built by start and reused by every serveMethod call; reConfigure does not rebuild it.
	 */
	private PollingStatement  databaseScript;
	/**
	 * Applied to the runtime context at the start of each call; nothing in this class changes it.
	 */
	private QualityOfService qualityOfService = QualityOfService.VOLATILE;
	
	/**
	 * Set only at the end of a successful start and cleared by stop; serveMethod throws while it
	 * is false.
	 */
	private boolean running = false;
	private QName channelName = null; 
	/** last error message of calling this outbound Adapter */
	private String lastError;
	/** total number of calls */
	private long numberOfCalls = 0;
	/** total number of erroneous calls. */
	private long numberOfErrors = 0;
	/** start time of the adapter */
	private Date startDate;
	
	/**
	 * The cast throws ClassCastException for any other channel type. The message definition is
	 * updated in place, so the shared configuration object carries the loaded tree. reConfigure
	 * reruns only this method, so a changed root table or where part reaches the select only after
	 * start runs again.
	 */
	@Override
	public void init(Channel channel) throws EpiBaseException {
		// Store the passed channel configuration
		configuration = (DatabaseReaderConfig)channel;
		DatabaseMessageDefinition messageDefinition = configuration.getMessageDefinition();
		Reference<MessageType> msgTypeRef = messageDefinition.getMessageReference();
		databaseRef = configuration.getDatabaseReference();
		parameters = configuration.getParameters();
		
        // load the referenced message definition
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(msgTypeRef.getProcessScenarioID());
		MessageType messageType = processScenario.load(msgTypeRef);
		RootElementDef rootDef = messageType.getContentTree(processScenario);
		
		// Update the configuration object of the received message type
		messageDefinition.update(rootDef);
	}
	
	
	/**
	 * Reports 1 while running and 0 otherwise. Details and the last error are filled only while
	 * running, so a stopped adapter reports an empty detail list even when errors were counted.
	 */
	@Override
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		adapterState.setAdapterState(running?1:0);
		if (running) {
			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", startDate);
			details.addAdapterDetail("Info", "Calls", Long.valueOf(numberOfCalls));
			details.addAdapterDetail("Info", "Errors", Long.valueOf(numberOfErrors));
			if (lastError != null) {
				adapterState.setLastError(lastError);
			}
		}
		
		adapterState.setDetailInfo(details.getData());
		return adapterState;		
	}
	
	@Override
	public boolean supportsGlobalTransaction() {
		return false;
	}
	
	/**
	 * Leaves the running flag and the start date unchanged, so the counters restart from zero
	 * without stopping the adapter.
	 */
	@Override
	public void resetAdapterState() {
		lastError = null;
		numberOfCalls = 0;
		numberOfErrors = 0;		
	}
	
	@Override
	public QName getName() {
		return channelName;
	}
	
	@Override
	public void reConfigure(Channel channelConfiguration) throws EpiBaseException {
		init(channelConfiguration);
	}

	@Override
	public void setName(QName channelName) {
		this.channelName = channelName;
	}
	
	/**
	 * Needs init to have set configuration and databaseRef first. The select is built inside a
	 * fresh runtime context, which is committed on success and rolled back on EpiBaseException.
	 * The running flag and the start date are set only if no exception escapes, so a failed build
	 * leaves the adapter stopped.
	 */
	@Override
	public void start() throws EpiBaseException {
		// initialize the configuration
		DatabaseMessageDefinition messageDefinition = configuration.getMessageDefinition();
		String rootTableName = configuration.getRootTable();
		TableDefinition rootTableDef = messageDefinition.getTable(rootTableName);
		LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
		DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(databaseRef, DatabaseConnectionFactory.class);
		RuntimeContextHandle handle =RuntimeContext.createContext(true);
		try {
			ScriptBuilder scriptBuilder = new ScriptBuilder(databaseFactory);
			databaseScript = new PollingStatement(configuration, scriptBuilder.createSelectStatement(rootTableDef, parameters), parameters, null);
			handle.commit();
		}catch (EpiBaseException e) {
			handle.rollback();
			throw e;
		}finally {
			handle.close();
		}
		running = true;
		startDate = new Date();
		
	}

	@Override
	public void stop() {
		// Clears only the flag; the built statement and the counters stay, and getState shows no
		// details until the next start.
		running =false;		
	}

	/**
	 * opens a new database connection 
	 * @return Connection New database connection
	 * @throws EpiBaseException 
	 */
	private Connection getDatabaseConnection() throws EpiBaseException {
		LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
		DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(databaseRef, DatabaseConnectionFactory.class);
		return databaseFactory.getConnection(true);		
	}
	
	/**
	 * Compose message from all remaining rows of the result set.
	 * 
	 * @param variables variables of the current call
	 * @param resSet result set containing the data from the database
	 * @param optimizeForMassData whether the message builder should be optimized for mass data
	 * @return the composed message
	 * @throws EpiBaseException
	 * @throws SQLException
	 */
	private Message buildAndSendMessage(VariableContainer variables, ResultSet resSet, boolean optimizeForMassData) throws EpiBaseException, SQLException {
		// Despite its name, it only composes the message; the caller puts it into the result map.
		MessageStore msgStore =ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageConstructor messageConstructor = null;
		DatabaseMessageDefinition messageDef = configuration.getMessageDefinition();
		QName messageType =messageDef.getMessageName();
		try {
			String namespace =messageType.getNamespaceURI();
			messageConstructor = msgStore.getMessageBuilder(messageType, null, MessageConstructor.class, optimizeForMassData);
			// if the message type has a namespace, use it as default namespace
			if (!namespace.equals("")) {
				BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
				messageConstructor.setNamespaceContext(namespaces);
			}
			// Each remaining row is passed, together with the result set's metadata, to the
			// polling statement, which appends it to the same constructor. Zero rows still return
			// whatever the builder produces without row data.
			while (resSet.next()) {
				databaseScript.buildMessage(messageType.getNamespaceURI(), messageDef, variables, resSet, resSet.getMetaData(), messageConstructor);				
			}
			return messageConstructor.getMessage();
		}finally {
			// Runs on both the success and the failure path, after getMessage has been taken.
			ResourceHelper.close(messageConstructor);
		}
	}

	/**
	 * Calls rejected because the adapter is stopped are not counted. Only SQLException increments
	 * the error count and sets lastError; an EpiBaseException from any step passes through
	 * uncounted. The message is returned under the key "MSG", which matches the output parameter
	 * that DatabaseReaderConfig.onCreation creates.
	 */
	@Override
	public Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData)	throws EpiBaseException {
		
		if (!running) {
			throw new TechnicalException("Adapter is currently not running",false);
		}
		numberOfCalls +=1;
		LocalVars localVars = new LocalVars();
		Map<String, Object> data = new HashMap<>();
		ResultSet resSet = null;
		Message msg = null;
		try {
			RuntimeContext.obtainContext().setQualityOfService(qualityOfService);
			// A new connection is opened for each call. Incoming properties are copied into
			// localVars on the next line, before prepareStatement, so the prepare step sees the
			// caller's values.
			QueryContext context = new QueryContext(localVars, getDatabaseConnection(), configuration.getDatabaseReference(), optimizeForMassData);
			TypeHelper.initExternal(parameters, TypeHelper.INPUT_FILTER, localVars, props);
			databaseScript.prepareStatement(context);
			
			// check if we have something to respond on.
			resSet = databaseScript.checkDataAvailable(context);
			
			// create the outgoing message
			msg = buildAndSendMessage(localVars, resSet, optimizeForMassData);
			data.put("MSG", msg);
			return data;
		}catch (SQLException e) {
			numberOfErrors +=1;
			lastError = e.getLocalizedMessage();
			throw new TechnicalException(e,true);
		}
		finally {
			// Runs on every path, including errors, so the result set and the statement's
			// resources are released after each call.
			ResourceHelper.close(resSet);
			databaseScript.releaseResources();
		}			
	}

}
