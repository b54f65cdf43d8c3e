/*
 * Serves an outbound request-response call by running a configured query tree against a database
 * and returning the built message under the key "MSG". init loads the channel's message type to
 * find the root element's target namespace and a prefix for it. start and stop only toggle a flag,
 * and serveMethod rejects calls while the flag is off. Each call obtains a connection from the
 * landscape directory, refreshes the database metadata, copies the input properties into local
 * variables and then calls buildMessage. buildMessage initializes one TreeBuilder per subquery and
 * then lets each one add its tree to a shared message constructor. The per-call objects live in
 * fields that each call overwrites, and the counters feed getState.
 */
package emds.epi.impl.adapter.database.boreader;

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
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.adapter.database.boreader.lang.BoQueryContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Database reader adapter implementation.
 */
public class BoDatabaseReader implements OutboundChannel {

    private static Logger logger = Logger.getLogger("emds.runtime.dbreader");

    private BoDatabaseReaderConfig readerConfig;

    private List<Parameter> parameters;

    /**
     * Replaced on every call; holds the input parameter values that initialize the query context.
     */
    private LocalVars localVars;

    /**
     * Namespace URI of the message root element, used for the root QName and passed to every tree
     * builder.
     */
    private String targetNamespace;

    /**
     * Stays null when the target namespace is null or empty.
     */
    private BasicNamespaceContext namespaces;

    private QName channelName;

    private boolean started = false;

    private Date startDate;

    /**
     * Counts every call that passes the started check, including calls that later fail.
     */
    private int calls;

    /**
     * Counts only SQLExceptions caught in serveMethod; other EpiBaseExceptions are not counted.
     */
    private int numberOfErrors = 0;

    private String lastError;

    private Connection dbConnection;

    private MessageConstructor messageConstructor;

    private BoQueryContext queryContext;

    /**
     * Created on the first call from the schema of the database entry and reused afterwards; only
     * its metadata is refreshed on each call.
     */
    private DBInfo dbInfo;

    /**
     * The channel must be a BoDatabaseReaderConfig, or the cast throws ClassCastException.
     */
    public void init(Channel config) throws EpiBaseException {
        this.readerConfig = (BoDatabaseReaderConfig) config;
        this.parameters = readerConfig.getParameters();

        Reference<MessageType> messageTypeRef = readerConfig.getMessageTypeRef();
        PersistenceService persistenceService =
                ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader processScenario = persistenceService
                .getProcessScenarioReader(readerConfig.getProcessScenarioID());
        MessageType messageType = (MessageType) processScenario.load(messageTypeRef);
        RootElementDef rootElementDef = messageType.getContentTree(processScenario);
        // The schema's namespace context is used only to look up an existing prefix for the target
        // namespace.
        BasicNamespaceContext namespaces = rootElementDef.getNamespaceContext();
        targetNamespace = rootElementDef.getName().getNamespaceURI();
        // A private namespace context is built only for a non-empty target namespace. It reuses
        // the schema's own prefix or falls back to "db". Otherwise there is none.
        this.namespaces = null;
        if (targetNamespace != null && !targetNamespace.equals("")) {
            String prefix = namespaces.getRealPrefix(targetNamespace);
            this.namespaces = new BasicNamespaceContext();
            if (prefix != null) {
                this.namespaces.put(prefix, targetNamespace);
            } else {
                this.namespaces.put("db", targetNamespace);
            }
        }
    }

    /**
     * props supplies the input values, and optimizeForMassData is passed on to the message store
     * when the message builder is created.
     */
    public Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData)
            throws EpiBaseException {
        if (!started) {
            throw new TechnicalException("Adapter is currently not running", true);
        }

        calls++;
        localVars = new LocalVars();

        Map<String, Object> result = new HashMap<String, Object>();
        LandscapeDirectory landscape =
                ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        DatabaseConnectionFactory databaseFactory =
                landscape.getConnectionFactory(readerConfig.getDatabaseReference(),DatabaseConnectionFactory.class);
        DatabaseEnvironmentEntry database = databaseFactory.getEntry();
        // Only the first call reads the schema name, so a schema changed in the landscape later is
        // not picked up.
        if (dbInfo == null) {
            String schemaName = database.getSchema();
            dbInfo = new DBInfo(schemaName);
        }
		queryContext = new BoQueryContext();

        try {
            this.dbConnection = databaseFactory.getConnection(true);
            DatabaseMetaData metaData = dbConnection.getMetaData();
            dbInfo.setDBProperties(metaData);
            // Fills localVars from props, taking only the input parameters.
            TypeHelper.initExternal(parameters, TypeHelper.INPUT_FILTER, localVars, props);

            Message msg = buildMessage(readerConfig.getQuery(), optimizeForMassData);
            result.put("MSG", msg);
            return result;
        } catch (SQLException e) {
            numberOfErrors++;
            lastError = e.getLocalizedMessage();
            throw new TechnicalException(e, true);
        }
    }

    public boolean supportsGlobalTransaction() {
        return false;
    }

    /**
     * The root element name combines the target namespace with the query's element name; the
     * subqueries supply the content.
     */
    private Message buildMessage(BoQuery query, boolean optimizeForMassData)
            throws SQLException, EpiBaseException {
    	String methodName = "buildMessage";
        logger.entering(this.getClass().getName(), "buildMessage");
        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        QName rootElementName = new QName(targetNamespace, query.getElementName());
        List<TreeBuilder> treeBuilders = new ArrayList<TreeBuilder>(4);
        try {
            Map<String, String> msgProps = null;
            messageConstructor = msgStore.getMessageBuilder(
                    rootElementName, msgProps, MessageConstructor.class, optimizeForMassData);
            if (namespaces != null) {
                messageConstructor.setNamespaceContext(namespaces);
            }

            queryContext.initialize(localVars.getProperties());
            TreeBuilder builder;

            // Every subquery builder is initialized against the connection before any tree is
            // written, so an init failure happens before the message gets content.
            for (BoQuery subQuery : query.getSubQueries()) {
                builder = new TreeBuilder(dbInfo, subQuery);
                builder.init(dbConnection);
                treeBuilders.add(builder);
            }
            for (TreeBuilder b : treeBuilders) {
                b.buildTree(queryContext, messageConstructor, targetNamespace);
            }

            return messageConstructor.getMessage();
        } finally {
            logger.exiting(this.getClass().getName(), "buildMessage");
            for (TreeBuilder b : treeBuilders) {
                b.release();
            }
            ResourceHelper.close(messageConstructor);
			if (queryContext.isInitialized()) {
				queryContext.releaseFrame();
			}
        }
    }

	public QName getName() {
		return channelName;
	}
	
	public void setName(QName channelName) {
		this.channelName = channelName;
	}

    /**
     * The state is 1 when started and 0 otherwise; the counters and the last error are reported
     * only while started.
     */
    public AdapterState getState() {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        adapterState.setAdapterState(started ? 1 : 0);
        if (started) {
            details.addAdapterDetail("Info", "Mode", "started");
            details.addAdapterDetail("Info", "Start time", startDate);
            details.addAdapterDetail("Info", "Invocations", calls);
            details.addAdapterDetail("Info", "Errors", numberOfErrors);
            if (lastError != null) {
                adapterState.setLastError(lastError);
            }
        }
        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }

    /**
     * A running adapter is stopped, reconfigured and started again, which resets its start time
     * but keeps the counters.
     */
    public void reConfigure(Channel config) throws EpiBaseException {
        if (started) {
            stop();
            init(config);
            start();
        } else {
            init(config);
        }
    }

    public void resetAdapterState() {
        calls = 0;
        numberOfErrors = 0;
        lastError = null;
    }

    /**
     * Each start sets a new start time; the counters are left for resetAdapterState.
     */
    public void start() throws EpiBaseException {
        started = true;
        startDate = new Date();
    }

    public void stop() throws EpiBaseException {
        if (!started) {
            return;
        }
        started = false;
    }
}
