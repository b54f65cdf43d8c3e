/*
 * Runtime outbound channel that feeds incoming properties through the configured mapping into
 * database tables. init loads the target message type and prepares a table configuration from its
 * root element. start and stop toggle a flag that serveMethod checks. serveMethod gets a
 * connection, reads the table types on the first call that needs them, and runs the mapping into a
 * TableBasedMessageConstructor. The calls and errors counters and the last error feed getState,
 * and only resetAdapterState clears them.
 */
package emds.epi.impl.adapter.database.targetmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.mappingengine.dbtarget.TableBasedMessageConstructor;
import emds.epi.impl.mappingengine.dbtarget.TableConfigurationMap;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.ValidationType;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class DatabaseTargetInstance implements OutboundChannel{
	
	private DatabaseTargetConfig targetConfig;	
	private QName channelName;
	/**
	 * Gates serveMethod and decides whether getState reports any details.
	 */
	private boolean started = false;		
	/**
	 * Built fresh in init; its column types are filled lazily by the first serveMethod call.
	 */
	private TableConfigurationMap tableConfig=null; 	
	private String lastError = null; 	
	private Date startDate;
	/**
	 * Counts serveMethod calls that got past the started check and obtained a connection.
	 */
	private int calls;
	private int errors;
	
	public boolean supportsGlobalTransaction() {
		return false;
	}
	
	public void setName(QName channelName) {
		this.channelName=channelName;
	}
	
	public QName getName() {
		return channelName;
	}
	
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();			
		// 1 means started and 0 means stopped; a stopped adapter reports no details and no last
		// error.
		adapterState.setAdapterState(started ? 1 : 0);
		if (started) {
			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", startDate);
			details.addAdapterDetail("Info", "Inbound messages", Integer.valueOf(calls));
			details.addAdapterDetail("Info", "Errors", Integer.valueOf(errors));
			if (null != lastError) {
				adapterState.setLastError(lastError);
			}
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}
	
	public void init(Channel configuration) throws EpiBaseException {
		this.targetConfig = (DatabaseTargetConfig)configuration;
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		// The scenario is read through the persistence service, using the scenario ID stored in
		// the config.
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(targetConfig.getProcessScenarioID());
		MessageType targetType =  processScenario.load(targetConfig.getTargetMessage());
		RootElementDef typeDef = targetType.getContentTree(processScenario);
		// A new map on every init, so after reConfigure the next serveMethod call reads the table
		// types again.
		this.tableConfig = new TableConfigurationMap();
		tableConfig.iniRootTables(typeDef);
	
	}
	
	public void reConfigure(Channel configuration) throws EpiBaseException {
		// Calling init again leaves the started flag, the start time and the counters as they
		// were.
		init(configuration);
	}
	
	public void resetAdapterState() {
		this.lastError = null;
		this.calls = 0;
		this.errors =0;
	}
	
	public void start() throws EpiBaseException {
		started = true;
		// Each start resets the reported start time.
		startDate = new Date();
	}
	
	public void stop() throws EpiBaseException {
		started = false;
	}

	/**
	 * Runs the configured mapping on the given properties, writing the result into the database.
	 */
	public Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData) throws EpiBaseException {
		// A stopped adapter throws here, before the call is counted.
		if (!started) throw new TechnicalException(LocalizedStringRepository.get("exception.adapter_is_currently_not_running"), true);
		LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory",
				LandscapeDirectory.class);
		DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(targetConfig.getDatabaseReference() , DatabaseConnectionFactory.class);
		Connection connection = databaseFactory.getConnection(true);
		calls ++;
		if (!tableConfig.isInitialized()){
			DatabaseEnvironmentEntry database = databaseFactory.getEntry();
			String schemaName = database.getSchema();
			// without an explicit schema the user name is used
			if (null == schemaName) schemaName = database.getUser();
			// Runs once for each table configuration, on the first call after init or reConfigure.
			tableConfig.initializeTypes(schemaName, connection);
		}		
		MappingEngine mappingEngine= null;
		ExecutableMapping mapping = null;
		VariableContainer localVars = null;		
		TableBasedMessageConstructor messageConstructor = null;
		try{
			
			messageConstructor = new TableBasedMessageConstructor(tableConfig);
			messageConstructor.setConnection(connection);
			
			mappingEngine =  ServiceRegistry.getServiceInstance("MappingService",MappingEngine.class);
			// The mapping reference is exclusive, and the finally block releases it so that other
			// callers can obtain it.
			mapping = mappingEngine.getExclusiveMappingReference(targetConfig.getMessageMapping(), 1000L);			
			
			localVars = new LocalVars(props);			
			mapping.processMapping(localVars, messageConstructor, ValidationType.NO);
		}
		catch (EpiBaseException e)
		{
			// Only EpiBaseException updates lastError and the errors counter; the exception is
			// then rethrown unchanged.
			this.lastError = e.getLocalizedMessage();
			errors ++;
			throw e;
		}
		finally {
			if (null != mapping) {
				mappingEngine.releaseMappingReference(mapping);
			}
			messageConstructor.close();
		}
	
		// The data goes to the database, so the caller always gets an empty result map.
		return new HashMap<String,Object>();
	}

}
