/*
 * Runs a parsed main script against a target database as an outbound channel, taking input from a
 * source database, an LDAP directory or only the call arguments. Configuration arrives through
 * init, reConfigure, initForValidation or initForTest. The runtime setup (services, connections,
 * script parsing, variable declarations) happens lazily on the first serveMethod after init,
 * guarded by needInit. Each serveMethod copies arguments into local variables, executes the main
 * script, commits, copies output variables back and then closes every connection. The parser and
 * the generators receive this instance and use its public methods for connections, mappings,
 * generators, executables and history objects, which stay cached until reConfigure.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.GlobalVariable;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;
import emds.util.type.TypeHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.xml.namespace.QName;

/**
 * One instance serves one configured channel, and all of its fields are instance state shared by
 * every call on it, so connections, caches and the state counter carry over between calls.
 */
public class DBMapper implements OutboundChannel {

    /**
     * Configuration-time messages go to this logger and per-call messages to the execution logger,
     * so each can be filtered separately.
     */
    protected static Logger configLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.config");
    protected static Logger execLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.execution");
    private static final String className = DBMapper.class.getName();
    private QName channelName;
    protected DBMapperConfig mapperConfiguration;
    private LandscapeDirectory landscapeService = null;
    private SecurityService securityService = null;
	
    /**
     * Keyed by destination table name and filled only through checkMapping, so there is at most
     * one mapping per table.
     */
    private HashMap<String, Mapping> tableMappings;
    /**
     * Keyed by script name through addExecutable; parseVariables and resetState walk all of its
     * values.
     */
    private HashMap<String, Executable> namedExecFiles;
    /**
     * One generator per table name, created on demand by lookupIDGenerator; every one of them is
     * built with the shared keyGenResIdGenerator.
     */
    private HashMap<String, IDGenerator> idGenerators;
    /**
     * Keyed by sequence name alone, so once a generator is cached, the schema passed to later
     * getGenerator calls for that name is ignored.
     */
    private HashMap<String, KeyGenerator> sequenceKeyGenerators;
    private KeyGenerator keyGenResIdGenerator;
    /**
     * Both configCon and destCon come from the target database reference; closeConnections skips
     * destCon when it is the same object as configCon so that it is not closed twice.
     */
    private Connection configCon;
    private Connection destCon; //Zielverbindung
    private DatabaseEnvironmentEntry targetDBEntry;
    private GlobalVariable historySchemaEntry;
    private Connection sourceCon; //Verbindung zur Quelldatenbank
    private DatabaseEnvironmentEntry sourceDBEntry;
    /**
     * Set by getSourceConForUpdate once autocommit is off; it decides whether tryCommit and
     * tryRollback also act on the source connection, and closeConnections clears it.
     */
    private boolean bUpdateSource = false;
    /**
     * Prepared only for an Oracle driver; checkSourceCon falls back to a metadata query when it is
     * null.
     */
    private PreparedStatement sourceConTest;
    private InitialLdapContext initialDirContext;
    private LDAPData sourceLDAPEntry;
    private Credential sourceLDAPUser;
    private RootElementDef sourceType;
    private Executable mainScript = null;
    private Map<String, Parameter> declarations;
    /**
     * Prepared once on the config connection by createHistory and reused for every table;
     * resetState drops it and stop closes it.
     */
    private PreparedStatement lookupBO;
    private KeyGenerator changeNumberGenerator;
    boolean verifyMode = false;
    boolean isConrad = false;
    boolean running = false;
    /**
     * Progress marker passed to mainScript.addStateInfo: 1 while preparing, 2 while executing, 0
     * after a successful commit, and 4 when a call ended before reaching 0 or a rollback collected
     * errors.
     */
    int state = 0;
    private Date startDate;
    /**
     * Starts empty; resetAdapterState sets it to null, which getState then leaves out.
     */
    private String lastError = "";
    /** LocalVariables */
    private LocalVars localVars;
    /**
     * True after construction, init and reConfigure; initRuntimeData clears it only after every
     * setup step has succeeded, so a failed setup is retried on the next call.
     */
    private boolean needInit = true;
	
    /**
     * Only sizes the caches; no configuration exists yet, so init or one of the initFor methods
     * must run before any other call.
     */
    public DBMapper() {
        localVars = new LocalVars();
        this.tableMappings = new HashMap<String, Mapping>(67);
        this.namedExecFiles = new HashMap<String, Executable>(67);
        this.idGenerators = new HashMap<String, IDGenerator>(7);
        this.sequenceKeyGenerators = new HashMap<String, KeyGenerator>(7);
    }
	
    /**
     * Loads every entry straight from the given scenario instead of the landscape service, and
     * opens no connections. It requires a target database and at least one of a source database,
     * source LDAP entry or source message type; otherwise configError throws.
     */
    public void initForValidation(ProcessScenarioReader scenario, DBMapperConfig config)
	throws EpiBaseException {
        // Sonderfall für Prüfung einer Geschäftsprozessbeschreibung:
        // die Einträge werden direkt aus dem Prozessszenario geladen.
        this.mapperConfiguration = config;
        Reference<DatabaseEnvironmentEntry> sourceDBReference = config.getSourceDBReference();
        if (sourceDBReference != null) {
            sourceDBEntry = scenario.load(sourceDBReference);
        } else {
            this.sourceDBEntry = null;
        }
        Reference<LDAPData> sourceLDAPReference = config.getSourceLDAPReference();
        if (sourceLDAPReference != null) {
            sourceLDAPEntry = scenario.load(sourceLDAPReference);
        } else {
            sourceLDAPEntry = null;
        }
        Reference<DatabaseEnvironmentEntry> targetDBReference = config.getTargetDBReference();
        // The target reference is loaded without a null check; a missing target is reported by the
        // test further down.
        targetDBEntry = scenario.load(targetDBReference);
        Reference<GlobalVariable> historySchemaReference = config.getHistorySchema();
        if (historySchemaReference !=null) {
            this.historySchemaEntry = scenario.load(historySchemaReference);
        }
        
        Reference<MessageType> msgTypeRef = mapperConfiguration.getSourceType();
        if (msgTypeRef != null) {
            MessageType msgType = scenario.load(msgTypeRef);
            // The content tree is taken now, so getSourceType later returns it without consulting
            // the persistence service.
            sourceType = msgType.getContentTree(scenario);
        } else {
            this.sourceType = null;
        }
        if (targetDBEntry == null ) {
	        configError(LocalizedStringRepository.get("exception.no_target_database_selected"));
	    }
        if (sourceDBEntry == null && sourceLDAPEntry == null && sourceType == null) {
	        configError("not data source selected");
	    }        
        // Built only after both checks have passed, because getDestSchemaName reads targetDBEntry.
        keyGenResIdGenerator = new USUKeyGenerator(this, getDestSchemaName(), "AMT_KEYGENRES", "ID", 3);        
    }
    
    /**
     * Spezialmethode für UnitTests
     */
    public void initForTest(
      DBMapperConfig config, 
      DatabaseEnvironmentEntry targetDBEntry,
      DatabaseEnvironmentEntry sourceDBEntry,
      GlobalVariable historySchemaEntry)
    {
      // Sets the entries directly, with no scenario loading and no validation; the LDAP entry and
      // source type keep whatever values they had.
      this.mapperConfiguration = config;
      this.targetDBEntry = targetDBEntry;
      this.sourceDBEntry = sourceDBEntry;
      this.historySchemaEntry = historySchemaEntry;
      this.keyGenResIdGenerator = new USUKeyGenerator(this, getDestSchemaName(), "AMT_KEYGENRES", "ID", 3);        
    }
    
    /**
     * Stores the configuration and marks it for setup; services, connections and the script are
     * prepared on the next serveMethod. A channel that is not a DBMapperConfig fails the cast
     * here.
     */
    public void init(Channel channel) throws EpiBaseException {
        mapperConfiguration = (DBMapperConfig) channel;
        needInit = true;
    }

    private void initRuntimeData() throws EpiBaseException {
        if (!needInit) {
            return;
        }
        // Both services must be present before initConnections, which resolves references through
        // the landscape directory and credentials through the security service.
        this.landscapeService = ServiceRegistry.getServiceInstance(
		"LandscapeDirectory", LandscapeDirectory.class);
        this.securityService = ServiceRegistry.getServiceInstance(
		"SecurityService", SecurityService.class);
		        
        initConnections();
        
        Reference<GlobalVariable> historySchemaReference = mapperConfiguration.getHistorySchema();
        if (historySchemaReference !=null) {
		    ConnectionFactory variableFactory = landscapeService.
		    	getConnectionFactory(historySchemaReference, ConnectionFactory.class);
		    this.historySchemaEntry = (GlobalVariable) variableFactory.getEntry();
		} else {
		    this.historySchemaEntry = null;
		}
        // Rebuilt after connectDest has refreshed targetDBEntry from the landscape, so the
        // generator uses the schema of the live target entry.
        keyGenResIdGenerator = new USUKeyGenerator(this, getDestSchemaName(), "AMT_KEYGENRES", "ID", 3);
        try {
            // parseVariables must follow parsing, since it walks the executables registered in
            // namedExecFiles; an IOException while reading scripts becomes a
            // ConfigurationException.
            Parser parser = new Parser(this, mapperConfiguration);
            mainScript = parser.parseMainScript();
        } catch (IOException ioe) {
            throw new ConfigurationException(ioe);
        }
        parseVariables();       
        needInit = false;
    }

    /**
     * resetState runs first so that open connections are closed and every cached generator and
     * executable is reset while the caches still hold them; only then are the caches emptied.
     * mainScript and the declarations are replaced when the next serveMethod runs setup again.
     */
    public void reConfigure(Channel channel) throws EpiBaseException {
        resetState();
        tableMappings.clear();
        namedExecFiles.clear();
        idGenerators.clear();
        sequenceKeyGenerators.clear();
        init(channel);
    }
    
    /**
     * A source database takes precedence over an LDAP source; with neither configured, sourceType
     * is cleared so that getSourceType later loads the message type from the process scenario.
     * Connection failures are logged and rethrown as ConfigurationException carrying the same
     * message.
     */
    private void initConnections() throws EpiBaseException {
        Reference<DatabaseEnvironmentEntry> sourceDBReference = mapperConfiguration.getSourceDBReference();
        Reference<LDAPData> sourceLDAPRef = mapperConfiguration.getSourceLDAPReference(); 
        if (sourceDBReference != null) {
	        try {
	            connectDBSource();
	        } catch (SQLException sqle) {
	            String errorMessage = getSQLErrorMessage(sqle);
	            configLogger.severe(errorMessage);
	            throw new ConfigurationException(errorMessage);
	        }
	    } else if (sourceLDAPRef != null) {
	        try {
	            connectLDAPSource();
	        } catch (NamingException ne) {
	            String errorMessage = ne.getMessage();
	            configLogger.severe(errorMessage);
	            throw new ConfigurationException(errorMessage);
	        }
	    } else {
	        configLogger.info("initialize MessageSource");
	        sourceType = null;
	    }

        try {
            // Opens the target connection eagerly so that an unreachable target shows up during
            // setup; the connection then stays open in destCon.
            connectDest(); // Test, ob Destination auch erreichbar ist.
        } catch (SQLException sqle) {
            String errorMessage = getSQLErrorMessage(sqle);
            configLogger.severe(errorMessage);
            throw new ConfigurationException(errorMessage);
        }
    }
    
    /**
     * Collects the variable declarations of all executables and passes them to the configuration.
     */
    public void parseVariables() {
        // Starts a fresh map on each run, dropping declarations of a previous configuration; the
        // collected parameters are then handed to the configuration.
        declarations = new HashMap<String, Parameter>();
        for (Executable executable : namedExecFiles.values()) {
            executable.parseVariables();
        }
        mapperConfiguration.setParameters(declarations.values());
    }

    /**
     * Make sure a variable name is registered.
     * 
     * @param name
     *            name of the variable.
     */
    public void declareVariable(String name) {
        // A variable declared only by name becomes a STRING with IN_OUT usage.
        declareVariable(name, SimpleTypes.STRING, Parameter.UsagePattern.IN_OUT);
    }

    /**
     * Make sure a variable name is registered.
     * 
     * @param name
     *            name of the variable.
     * @param type
     *            variable type
     * @param pattern
     *            usage pattern
     */
    public void declareVariable(String name, BaseType type, Parameter.UsagePattern pattern) {
        // The first declaration of a name wins: declaring "x" as STRING IN_OUT and then as another
        // type leaves the STRING entry unchanged. The map exists only once parseVariables has
        // started.
        if (declarations.containsKey(name)) {
            return;
        }
        Parameter decl = new Parameter(name, type, pattern);
        declarations.put(name, decl);
    }

    /**
     * Answers from the declarations collected by the last parseVariables run.
     */
    public boolean declaresVariable(String varname) {
        return declarations.containsKey(varname);
    }

    public Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException {
        // Rejects calls between stop and start before any setup or connection work is done.
        if (!running) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.adapter_is_currently_not_running"),false);
        }
        // A no-op unless init or reConfigure has run since the last successful setup.
        initRuntimeData();
        execLogger.entering(className, "serveMethod");
        // The finally block of every earlier call closes and nulls all connections, so from the
        // second call on this check finds them closed and resets generators and executables. The
        // connections are then reopened lazily through the getters.
        checkConnections();
        // Cleared so that values left over from the previous call cannot reach this one.
        localVars.clear();

        Collection<Parameter> parameterDecls = declarations.values();

        // initialize internal variables from the arguments.
        TypeHelper.initExternal(parameterDecls, TypeHelper.INPUT_FILTER, localVars, arguments);
        Map<String, Object>  result = new HashMap<String, Object>();
        try {
            // The state moves 1 then 2 then 0, so an exception in prepare leaves 1 and one in
            // execute or commit leaves 2, and the finally block turns either into 4.
            state = 1;
            mainScript.prepare();
            mainScript.setArguments(localVars);
            state = 2;
            mainScript.execute();
            // Commits the target and, if it was opened for update, the source; on failure it rolls
            // back and throws, so the result mapping below is skipped.
            tryCommit();
            state = 0;
            // wrap result variables
            TypeHelper.returnExternal(parameterDecls, TypeHelper.OUTPUT_FILTER, localVars, result);
            return result;
        } finally {
            // Only a call that reached state 0 keeps it; every failure path marks the adapter
            // state as 4.
            if (state !=  0) {
                state = 4;
            }
            execLogger.exiting(className, "serveMethod");
            // Connections are closed after every call, whether it succeeded or not.
            closeConnections();
        }
    }

    /**
     * The channel commits and rolls back its own connections and does not join a global
     * transaction.
     */
    public boolean supportsGlobalTransaction() {
        return false;
    }

    public QName getName() {
        // Stays null until setName has been called.
        return channelName;
    }
    
    /**
     * Reports 1 or 0 for running; a running adapter also gets its start time, the script's view of
     * the current state and the last error unless resetAdapterState cleared it.
     */
    public AdapterState getState() {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        adapterState.setAdapterState(running? 1: 0);
        if (running) {
            details.addAdapterDetail("Info", "Starttime", startDate);
            if (mainScript != null) {
                mainScript.addStateInfo(state, details);
            }
            if (lastError != null) {
                adapterState.setLastError(lastError);
            }
        } else {
            details.addAdapterDetail("Info", "state", "not running.");
        }
        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }
    
    public void resetAdapterState() {
        // Null rather than empty, so getState omits the error until setLastError or
        // getSQLErrorMessage stores a new one.
        lastError = null;
    }
    
    public void setName(QName channelName) {
        this.channelName = channelName;
    }

    /**
     * Only flags the adapter and records the start time; connections and parsing wait for the
     * first serveMethod.
     */
    public void start() throws EpiBaseException {
        running = true;
        startDate = new Date();
    }

    /**
     * Resets all persistent temporary in ram data (generators, IDs etc.)
     */
    private void resetState() {
        // Connections are closed first. lookupBO is only dropped, not closed, and the config
        // connection it was prepared on has just been closed by closeConnections.
        execLogger.fine("resetState");
        closeConnections(); // abort all connections.
        // reset ID generators (none before the first call)
        if (keyGenResIdGenerator != null) {
            keyGenResIdGenerator.reset();
        }
        for (IDGenerator generator : idGenerators.values()) {
            generator.reset();
        }
        // reset key generators
        for (KeyGenerator generator : sequenceKeyGenerators.values()) {
            generator.reset();
        }
        // reset history statements and generator
        lookupBO = null;
        if (changeNumberGenerator != null) {
	        changeNumberGenerator.reset();
	    }
        // additionally reset all executables:
        for (Executable executable : namedExecFiles.values()) {
            executable.reset();
        }
    }

    private void closeConnections() {
        execLogger.fine("closeConnections");
        try {
            // Each close is guarded by a null check because a connection may never have been
            // opened in this call, for example the config connection when no history was created.
            if ((destCon != null) && (destCon != configCon)) {
                ResourceHelper.close(destCon);
            }
            if (configCon != null) {
                ResourceHelper.close(configCon);
            }
            if (sourceCon != null) {
                ResourceHelper.close(sourceCon);
            }
            if (initialDirContext != null) {
                initialDirContext.close();
            }
        } catch (Exception e) {
            String errorMessage = e.toString();
            execLogger.severe(errorMessage);
        }
        // reset all references, so that the object can be reused.
        destCon = null;
        configCon = null;
        sourceCon = null;
        // Cleared together with sourceCon, so a newly opened source connection starts read-only
        // until getSourceConForUpdate runs again.
        bUpdateSource = false;
        initialDirContext = null;
    }

    /**
     * Releases the reservations held by every ID generator and closes the history statement; SQL
     * errors are only logged, so the connections are closed in any case. The generators stay
     * cached for a later start.
     */
    public void stop() throws EpiBaseException {
        running = false;
        // release all IDs
        try {
            for (IDGenerator generator : idGenerators.values()) {
                generator.deleteReservation();
            }
            if (lookupBO != null) {
                lookupBO.close();
            }
        } catch (SQLException sqle) {
            String errorMessage = getSQLErrorMessage(sqle);
            execLogger.severe(errorMessage);
        }
        closeConnections();	    
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Logs the message as a warning and then always throws, so a call to it never returns
     * normally.
     */
    public static void configError(String message) throws ConfigurationException {
        configLogger.warning(message);
        throw new ConfigurationException(message);
    }

    public String getDestSchemaName() {
        // Requires targetDBEntry, which the initFor methods and connectDest set; before that this
        // fails with a NullPointerException.
        return targetDBEntry.getSchema();
    }

    private String getHistorySchemaName() {
        // Without a configured history schema variable, history tables are placed in the target
        // schema.
        if (historySchemaEntry != null) {
            return historySchemaEntry.getValue();
        } else {
            return targetDBEntry.getSchema();
        }
    }
    
    protected DatabaseConnectionFactory getDBConnectionFactory(Reference<DatabaseEnvironmentEntry> dbref) throws EpiBaseException {
        // landscapeService is set only in initRuntimeData, so this works only after runtime setup
        // has started.
        return landscapeService.getConnectionFactory(dbref, DatabaseConnectionFactory.class);
    }

    private void connectDest() throws EpiBaseException, SQLException {
        configLogger.info(LocalizedStringRepository.get("description.set_target_database"));
        Reference<DatabaseEnvironmentEntry> targetDBReference = mapperConfiguration.getTargetDBReference();
        DatabaseConnectionFactory databaseFactory = getDBConnectionFactory(targetDBReference);
        // Refreshes targetDBEntry from the factory each time, and autocommit is switched off so
        // that target changes persist only through tryCommit.
        targetDBEntry = (DatabaseEnvironmentEntry) databaseFactory.getEntry();
        destCon = databaseFactory.getConnection(false);
        destCon.setAutoCommit(false);
    }

    /*
     * Connection to the target database! Do not close it (unless you make sure that it is
     * not used anymore).
     */
    public Connection getDestCon() throws EpiBaseException, SQLException {
        // Reopens the target lazily after closeConnections has cleared it.
        if (destCon == null) {
            connectDest();
        }
        return destCon;
    }

    private void connectConfig() throws EpiBaseException, SQLException {
        configLogger.info("set config database");
        Reference<DatabaseEnvironmentEntry> targetDBReference = mapperConfiguration.getTargetDBReference();
        DatabaseConnectionFactory databaseFactory = getDBConnectionFactory(targetDBReference);
        // Uses the same target reference as connectDest but requests the connection named
        // "config"; autocommit is off, and here only tryRollback and closeConnections act on it.
        configCon = databaseFactory.getConnection("config", false);
        configCon.setAutoCommit(false);
    }

    /*
     * Connection to the config database! Do not close it (unless you make sure that it is
     * not needed anymore).
     */
    public Connection getConfigCon() throws EpiBaseException, SQLException {
        if (configCon == null) {
            connectConfig();
        }
        return configCon;
    }

    public boolean hasDBSource() {
        return sourceDBEntry != null;
    }
    
    public String getSourceSchemaName() {
        return sourceDBEntry.getSchema();
    }

    private boolean sourceIsOracle() {
        // Detects Oracle by a driver name that starts with "oracle"; any other driver keeps the
        // metadata probe in checkSourceCon.
        return sourceDBEntry.getJdbcdriver().startsWith("oracle");
    }

    private void connectDBSource() throws EpiBaseException, SQLException {
        configLogger.info(LocalizedStringRepository.get("description.set_source_database"));
        Reference<DatabaseEnvironmentEntry> sourceDBReference = mapperConfiguration.getSourceDBReference();
        DatabaseConnectionFactory databaseFactory = getDBConnectionFactory(sourceDBReference);
        sourceDBEntry = (DatabaseEnvironmentEntry) databaseFactory.getEntry();
        // The autocommit setting is left as the factory returns it until getSourceConForUpdate
        // switches it off.
        sourceCon = databaseFactory.getConnection(false);
        if (sourceIsOracle()) {
            sourceConTest = sourceCon.prepareStatement("select 1 from dual");
        }
    }
    
    private void connectLDAPSource() throws EpiBaseException, NamingException {
        /*
         * lookup LDAPData (returns a ConnectionFactory)
         */
        Reference<LDAPData> sourceLDAPReference = mapperConfiguration.getSourceLDAPReference();
        // Resolves the LDAP entry through the landscape directory; its URL and factory class give
        // the context's provider and factory.
        ConnectionFactory connectionFactory = landscapeService.getConnectionFactory(
                sourceLDAPReference, ConnectionFactory.class);
        sourceLDAPEntry = (LDAPData) connectionFactory.getEntry();
        
        /*
         * get LDAPUser Data (Username, Password)
         */
        NamedReference<Credential> ldapUserRef = mapperConfiguration.getSourceUserRef();
        if (ldapUserRef != null) {
            // Without a credential reference no security entries go into the environment, so the
            // context is created without a principal.
            sourceLDAPUser = this.securityService.lookupCredential(ldapUserRef);
        } else {
            sourceLDAPUser = null;
        }
        
        /*
         * connect to LDAP-Database
         */
        Hashtable<String, String> env = new Hashtable<String, String>(11);
        String ldapSourceURL = sourceLDAPEntry.getURL();
        String factoryClass = sourceLDAPEntry.getFactory(); 
        env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClass);
        env.put(Context.PROVIDER_URL, ldapSourceURL);
        if (sourceLDAPUser != null) {
            String securityProtocol = sourceLDAPEntry.getSecurityProtocol();
            // The credential must yield password authentication data; a different type fails this
            // cast.
            PasswordAuthentication passwordData = (PasswordAuthentication)this.securityService.
                    getAuthenticationData(AuthenticationType.PASSWORD, sourceLDAPUser.getNamedReference());
            String ldapUsername = passwordData.getUserName();
            String ldapPassword = passwordData.getPassword();
            // Simple authentication sends the user name and password from the credential; a
            // security protocol is added only when the LDAP entry defines one.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, ldapUsername);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
            if (securityProtocol != null) {
                env.put(Context.SECURITY_PROTOCOL, securityProtocol);
            }
        }
        String referralPolicy = mapperConfiguration.getReferralPolicy();
        // A referral policy is passed through only when the configuration sets one; otherwise the
        // provider's default applies.
        if (referralPolicy != null) {
            env.put(Context.REFERRAL, referralPolicy);
        }
        String message = "connecting to "+ldapSourceURL;
        configLogger.info(message);      
        // Created without request controls and kept open until closeConnections.
        initialDirContext = new InitialLdapContext(env, null);
    }

    public InitialLdapContext getInitialContext() throws EpiBaseException, NamingException{
        if (initialDirContext == null) {
            connectLDAPSource();
        }
        return initialDirContext;
    }

    public RootElementDef getSourceType() throws EpiBaseException {
        // falls RootElementDef = null -> lade IMG-Objekt und setzte sourceType
        if (sourceType == null) {
            Reference<MessageType> msgTypeRef = mapperConfiguration.getSourceType();
            String scenarioID = mapperConfiguration.getProcessScenarioID();
            PersistenceService persistenceService = ServiceRegistry.getServiceInstance(
		            "PersistenceService", PersistenceService.class);
            ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(scenarioID);
            MessageType messageType = processScenario.load(msgTypeRef);
            sourceType = messageType.getContentTree(processScenario);
        }
        return sourceType;
    }
    
    public BasicNamespaceContext getSourceNamespaces() {
        BasicNamespaceContext result = mapperConfiguration.getSourceNamespaces();
        // Never returns null; an empty namespace context stands in when none is configured.
        if (result == null) {
            result = new BasicNamespaceContext();
        }
        return result;
    }

    public Connection getSourceConForUpdate() throws EpiBaseException, SQLException {
        if (sourceCon == null) {
            connectDBSource();
        }
        // Only the first call switches autocommit off; the flag then makes tryCommit and
        // tryRollback include the source connection.
        if (bUpdateSource == false) {
            sourceCon.setAutoCommit(false);
            bUpdateSource = true;
        }
        return sourceCon;
    }

    /*
     * The Connection to the sourcedatabase without applying any changes.
     */
    public Connection getSourceCon() throws EpiBaseException, SQLException {
        // Unlike getSourceConForUpdate, this leaves autocommit unchanged, so the source is not
        // part of commit or rollback.
        if (sourceCon == null) {
            connectDBSource();
        }
        return sourceCon;
    }

    private void checkSourceCon(StringBuilder connectionError) throws SQLException {
        execLogger.fine("checkSourceCon");
        // A closed connection is forgotten and reported through the buffer, which makes
        // tryRollback throw; an SQLException from a probe query goes to the caller.
        if (sourceCon.isClosed()) {
            sourceCon = null;
            connectionError.append("connection has been closed"); //KEY
        } else if (sourceConTest != null) {
            ResultSet result = sourceConTest.executeQuery();
            result.close();
        } else {
            // Testquery, ob die Verbindung noch steht.
            DatabaseMetaData metaData = sourceCon.getMetaData();
            ResultSet schemas = metaData.getSchemas();
            schemas.close();
        }
    }

    public boolean allowesIntermediateCommits() {
        // Intermediate commits are allowed only when the configured maximum count is positive;
        // zero or a negative value disables them.
        return mapperConfiguration.getCommitMaxCount() > 0;
    }
    
    public void tryCommit() throws TechnicalException {
        try {
            // The target commits first; if the source commit then fails, the rollback in the catch
            // reaches only work not yet committed.
            if (destCon != null) {
                destCon.commit();
            }
            if (bUpdateSource) {
                sourceCon.commit();
            }
        } catch (SQLException sqle) {
            String errorMessage = getSQLErrorMessage(sqle);
            execLogger.severe(errorMessage);
            tryRollback();
            // tryRollback throws its own TechnicalException when it collects errors, and that
            // exception then replaces this one.
            throw new TechnicalException(errorMessage, true);
        }
    }
    
    private void checkConnections() throws TechnicalException {
        // Starts as true so that an SQLException from isClosed counts as a closed connection.
        boolean isClosed = true;
        try { 
            // The source counts as closed only when there is neither a usable source connection
            // nor an LDAP context, which is always the case for a configuration without a source
            // database or LDAP.
            boolean sourceIsClosed = (sourceCon == null || sourceCon.isClosed()) && initialDirContext == null;
            isClosed = destCon == null || destCon.isClosed() || sourceIsClosed;
        } catch (SQLException e) {
            // do nothing
        }
        if(isClosed) {
            resetState();
        }
    }

    /**
     * Collects every problem in one buffer instead of stopping at the first. The target and config
     * connections are rolled back, and on an SQLException both are closed and forgotten.
     */
    public void tryRollback() throws TechnicalException {
        StringBuilder connectionError = new StringBuilder(200);
        try {
            execLogger.fine("tryRollback");
            if (destCon != null) {
                destCon.rollback();
            } else {
                connectionError.append("no target connection. "); //DOCU
            }
            if (configCon != null) {
                configCon.rollback();
            }
        } catch (SQLException se) {
            connectionError.append(se.getMessage());
            // When the source shares the target connection, sourceCon is forgotten as well, since
            // that connection is closed just below.
            if (sourceCon == destCon) {
                sourceCon = null;
            }
            ResourceHelper.close(destCon);
            ResourceHelper.close(configCon);
            destCon = null;
            configCon = null;
        }
        // versuche noch die Quellumgebung zurückzurollen. (Kompensationsfall)
        Reference<DatabaseEnvironmentEntry> sourceDBReference = mapperConfiguration.getSourceDBReference();
        // The source is handled only for a configured source database: rolled back if it was
        // opened for update, otherwise probed so that a broken connection is still reported.
        if (sourceDBReference != null) {
            if (sourceCon != null) {
                try {
                    if (bUpdateSource) {
                        sourceCon.rollback();
                    } else {
                        this.checkSourceCon(connectionError);
                    }
                } catch (SQLException se) {
                    connectionError.append(se.getMessage());
                    sourceCon = null;
                }
            } else {
                connectionError.append("no source connection. "); //DOCU
            }            
        }
        // Any collected text, for example "no target connection. no source connection. " when
        // nothing was open, marks state 4, resets everything and ends in a TechnicalException.
        if (connectionError.length() > 0) {
            state = 4;
            resetState();
            throw new TechnicalException(connectionError.toString(), true);
        }
    }

    public void setLastError(String msg) {
        lastError = msg;
    }
    
    /**
     * Builds a message from the exception and a suffix chosen by the SQLSTATE class, and stores it
     * as the last error as a side effect.
     */
    public String getSQLErrorMessage(SQLException sqle) {
        StringBuilder buffer = new StringBuilder(400);
        String message = sqle.getLocalizedMessage();
        if (message == null) {
            message = "Datenbankfehler";
        }
        buffer.append(message);
        int buflen = buffer.length();
        // Only one trailing newline is removed from the driver message.
        if (buflen > 0 && buffer.charAt(buflen-1) == '\n') {
            buffer.setLength(buflen-1);
        }
        String sqlstate = sqle.getSQLState();
        if (sqlstate != null) {
            sqlstate = sqlstate.trim();
        }
        // Class codes 22, 23 and 42 add a suffix, with specific texts for 22001, 23505, 42703 and
        // 42704. For example "23505" selects the unique-constraint text and "23000" the general
        // class 23 text, while "08001" or a code shorter than two characters adds nothing.
        if (sqlstate != null && sqlstate.length() > 1) {
            String classcode = sqlstate.substring(0, 2);
            if (classcode.equals("22")) {
                if (sqlstate.equals("22001")) {
                    buffer.append(": Zeichendaten wurden rechts abgeschnitten"); //TODO KEY
                } else {
                    buffer.append(": Ausnahmebedingung (Daten)"); //TODO KEY
                }
            } else if (classcode.equals("23")) {
                if (sqlstate.equals("23505")) {
                    buffer.append(": Verstoß gegen unique constraint"); //TODO KEY
                } else {
                    buffer.append(": Ungültige Integritätsbedingung"); //TODO KEY
                }
            } else if (classcode.equals("42")) {
                if (sqlstate.equals("42703")) {
                    buffer.append(": undefinierter Spalten-, Attribut- oder Parametername"); //TODO KEY
                } else if (sqlstate.equals("42704")) {
                    buffer.append(": undefinierter Name eines Objekts oder einer Integritätsbedingung"); //TODO KEY
                } else {
                    buffer.append(": Syntaxfehler oder ungültige Zugriffsregel"); //TODO KEY
                }
            }
        }
        setLastError(buffer.toString());
        return lastError;
    }
    
    public Mapping lookupMapping(String tablename) {
        // Returns null for a table without a registered mapping.
        return tableMappings.get(tablename);
    }

    public KeyGenerator getGenerator(String sequenceName, String schemaName) {
        // The first request for a sequence name creates and caches its generator; later requests
        // return that same instance.
        KeyGenerator generator = sequenceKeyGenerators.get(sequenceName);
        if (generator == null) {
            generator = new SequenceKeyGenerator(this, schemaName, sequenceName);
            sequenceKeyGenerators.put(sequenceName, generator);
        }
        return generator;
    }

    public IDGenerator lookupIDGenerator(String tablename) {
        IDGenerator generator = idGenerators.get(tablename);
        if (generator == null) {
            // Each new table generator draws on the shared keyGenResIdGenerator, so it needs the
            // target entry and that generator to exist already.
            generator = new IDGenerator(this, getDestSchemaName(), tablename, keyGenResIdGenerator);
            idGenerators.put(tablename, generator);
        }
        return generator;
    }

    public final Map<List<Object>, Object> lookupLookupTable(String tablename) {
        Mapping mapping = lookupMapping(tablename);
        // Returns null when the table has no mapping; otherwise the mapping's key map is returned
        // as it stands.
        if (mapping == null) {
            return null;
        }
        Map<List<Object>, Object> result = mapping.getKeyMap();
        return result;
    }

    public Executable lookupExecutable(String scriptFileName) {
        return namedExecFiles.get(scriptFileName);
    }

    public void setMainScriptName(String scriptName) {
        mapperConfiguration.setMainScriptName(scriptName);
    }

    public void addExecutable(DBMapperScript script, Executable executable) {
        String scriptName = script.getName();
        // A second executable with the same script name replaces the first in the cache, and the
        // script is also passed to the configuration.
        namedExecFiles.put(scriptName, executable);
        mapperConfiguration.setScript(script);
    }

    /**
     * Registers a mapping per destination table. If one exists, both must share their key columns,
     * and at most one may carry a key map. A new mapping replaces the old only when it brings the
     * key map; otherwise the old one stays, so A without and B with a key map leaves B, and A with
     * and B without leaves A.
     */
    public void checkMapping(Mapping mapping)
	throws ConfigurationException {
        String destTableName = mapping.getDestTableName();
        Mapping oldOne = lookupMapping(destTableName);
        if (oldOne != null) {
            String bothMappings = "mappings "+oldOne.getName()+" and "+mapping.getName(); //TODO KEY
            if (!oldOne.hasSameKeyColumns(mapping)) {
                configError(bothMappings+" have different keys"); //TODO KEY
            }
            if (mapping.hasKeyMap()) {
                if (oldOne.hasKeyMap()) {
                    configError(bothMappings+" have both a .PREFETCH clause"); //TODO KEY
                }
                tableMappings.put(destTableName, mapping);
            }
        } else {
            tableMappings.put(destTableName, mapping);
        }
    }
    
    /**
     * Returns null unless the first row for the table in the generic BO tables has audit enabled
     * as "Y" in any case; only that first row is read.
     */
    public History createHistory(String tablename) throws EpiBaseException, SQLException {
	    History result = null;
	    String text = "create history for for table "+tablename; //TODO KEY
	    configLogger.info(text);
	    // The statement is built and prepared once on the config connection, then rebound with
	    // each table name.
	    if (lookupBO == null) {
	        StringBuilder buffer = new StringBuilder(200);
	        buffer.append("select bo.GENERICBO_ID, bo.BONAME");
	        buffer.append(", ctrl.Enable_Audit, ctrl.Historybank_ID from ");
	        buffer.append(getDestSchemaName());
	        buffer.append(".AMT_GenericBO bo, ");
	        buffer.append(getDestSchemaName());
	        buffer.append(".AMT_AuditBOCtrl ctrl");
	        buffer.append(" where bo.Tablename = ? and ctrl.GenericBO_ID = bo.GenericBO_ID");
	        String selectText = buffer.toString();
	        configLogger.info(selectText);
	        Connection confCon = getConfigCon();
	        lookupBO = confCon.prepareStatement(selectText);
	    }
	    lookupBO.setString(1, tablename);
	    ResultSet resultSet = lookupBO.executeQuery();
	    if (resultSet.next()) {
	        String enableAudit = resultSet.getString(3);
	        if (enableAudit.equalsIgnoreCase("Y")) {
	            int boTypeId = resultSet.getInt(1);
	            String boTypeName = resultSet.getString(2);
	            int bankId = resultSet.getInt(4);
	            /*
	             * Create a key generator for the change id 
	             */
	            if (changeNumberGenerator == null) {
	                changeNumberGenerator = new USUKeyGenerator(this, 
	                        getDestSchemaName(), "AMT_AUDITEDCHG", "CHGNUMBER", 50);
	            }
	            result = new History(this, changeNumberGenerator, 
	                	getDestSchemaName(), getHistorySchemaName(), 
	                	bankId, boTypeId, boTypeName);
	        }
	    }
	    resultSet.close();
	    return result;
	}
}
