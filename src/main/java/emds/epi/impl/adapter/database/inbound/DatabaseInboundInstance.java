/*
 * Polls a configured database table on a timer and turns the rows it finds into messages that it
 * hands to the process engine. init loads the channel configuration, the message content tree and
 * the per-run row limit. start builds a polling select and an update-or-delete "processed"
 * statement from the root table and its primary keys, then registers a timer job once. Each timer
 * run opens a connection, prepares both statements and reads up to the row limit. Per the
 * fetch-all setting it builds one message per row or one message for all rows, marks each row
 * processed by its primary key and publishes a FiredEvent carrying the message. The counters and
 * last error kept here feed getState, and stop unregisters the job.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerHelper;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.DatabaseInboundConfig;
import emds.epi.impl.adapter.database.DatabaseMessageDefinition;
import emds.epi.impl.adapter.database.ScriptBuilder;
import emds.epi.impl.adapter.database.TableDefinition;
import emds.epi.impl.adapter.database.interpreter.QueryContext;
import emds.epi.impl.adapter.database.interpreter.SimpleSQLStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.timer.SynchronizedTimerJob;
import emds.epi.impl.timer.TimerJobIDGenerator;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.EventHelper;
import emds.util.LogHelper;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Listener instance for database polling.
 */
public class DatabaseInboundInstance implements InboundChannel {
    
    private static final Logger logger = Logger.getLogger("emds.runtime");
    private QName name;
    private PollingStatement pollingStatement;
    private SimpleSQLStatement processedStatement;
    /**
     * One INPUT parameter per primary-key column, shared by the polling and processed statements;
     * init clears it and start appends to it.
     */
    private List<Parameter> parameters = new ArrayList<Parameter>();
    private TimerJob m_evSchedule;
    private PeriodicallyTimerBase timer;
    /**
     * Guards start and stop so that the timer job is registered and unregistered at most once per
     * start/stop cycle; getState also reads it.
     */
    private boolean m_bRunning;
    /**
     * The configured threshold is an index into this table, not a row count: threshold 0 gives 1
     * row per run, 2 gives 50, and 5 gives Integer.MAX_VALUE, which puts no practical cap on the
     * run.
     */
    private int thresholdBase [] = { 1, 10, 50, 100, 250, Integer.MAX_VALUE };
    /**
     * Maximum number of rows one timer run reads, set by init from thresholdBase.
     */
    private int thresholdLevel;
    private DatabaseInboundConfig databaseConfig;
    private Date startDate;
    private String lastError;
    /**
     * Counts published messages: one per row in per-row mode, one per run in fetch-all mode.
     */
    private int signaledMessages;
    /**
     * Counts failed runs; a run that fails mid-way adds one, however many rows it had already
     * handled.
     */
    private int errors;
    private EventPublisher publisher;
    private KpiChannelManager kpiManager = null;
    
    /**
     * Timer job for interaction with runtime
     *
     */
    private class DatabasePollingJob implements TimerJob {
        private static final long serialVersionUID = 1L;
        /**
         * Generated once per job instance; stop passes this identifier to the timer service to
         * unregister the job.
         */
        private String ID = TimerJobIDGenerator.generateID("DB_POLLING_");



        DatabasePollingJob() {
        }


        /**
         * The fetch-all flag is read on every run, so a reconfigured channel switches mode without
         * a new job.
         */
        public void execute() throws EpiBaseException {
            if (databaseConfig.isFetchAll()) {
                executeManyRecordsInOneMessageStatement();
            } else {
                executeOneRecordPerMessageStatement();
            }
        }


        public String getIdentifier() {
            return ID;
        }


        public String getDescription() {
            return "Databalse listener job for database inbound";
        }


        /**
         * Both execute paths catch their own exceptions and count them, so a failed poll is not
         * retried; the next periodic run starts afresh.
         */
        public boolean reExecuteOnError() {
            return false;
        }


        public boolean isBoundToOriginalNode() {
            return false;
        }


        public String inferTargetNode() {
            return null;
        }


        public boolean isGloballyUniqueTimer() {
            return true;
        }
    }
    


    /**
     * Responses are ignored; this channel only emits events.
     */
    public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject) {

    }

    /**
     * Accumulated QoS requirement; its QoS is set on the runtime context and on every published
     * event, and its mass-data flag is passed to the query context and message builders.
     */
    private ChannelQOSLevel qosLevel = new ChannelQOSLevel();


    /**
     * Merges the new requirement into the existing level instead of replacing it.
     */
    public void setRequiredQOS(ChannelQOSLevel qosLevel) {
        this.qosLevel.combine(qosLevel);
    }


    public QName getName() {
        return name;
    }

    /**
     * Reports state 1 when running and 0 otherwise; the detail list is filled only while running,
     * so a stopped channel reports an empty detail list and no last error.
     */
    public AdapterState getState() {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        adapterState.setAdapterState(m_bRunning ? 1 : 0);
        if (m_bRunning) {
            details.addAdapterDetail("Info", "Mode", "started");
            details.addAdapterDetail("Info", "Starttime", startDate);
            details.addAdapterDetail("Info", "Inbound messages", signaledMessages);
            details.addAdapterDetail("Info", "Errors", errors);
            details.addAdapterDetail("Info", "Roottable", databaseConfig.getRootTable());
            details.addAdapterDetail("Info", "Wait condition", databaseConfig.getWaitCondition());
            if (databaseConfig.getOrderColumns() != null) {
                details.addAdapterDetail("Info", "Order by", databaseConfig.getOrderColumns());
            }
            details.addAdapterDetail("Info", "Commit action", databaseConfig.getUpdateAction());
            // resetAdapterState leaves lastError as an empty string, which is not null, so it is
            // still passed on here.
            if (lastError != null) {
                adapterState.setLastError(lastError);
            }
        }
        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }

    
    /**
     * Initialize this inbound adapter
     */
    public void init(Channel channel) throws EpiBaseException {
        // KPI tracking is per channel; every poll reports invocation start, success or error to
        // this manager.
        kpiManager = KpiChannelFactory.getOrInit(channel);

        // start appends the primary-key parameters, so they are cleared here before a re-init;
        // otherwise a reconfigure followed by start would add each key a second time.
        parameters.clear();
        databaseConfig = (DatabaseInboundConfig) channel;

        DatabaseMessageDefinition messageDefinition = databaseConfig.getMessageDefinition();
        Reference<MessageType> msgTypeRef = 
            messageDefinition.getMessageReference();
        PersistenceService persistenceService =
            ServiceRegistry.getServiceInstance("PersistenceService",
                                               PersistenceService.class);
        ProcessScenarioReader processScenario =
            persistenceService.getProcessScenarioReader(msgTypeRef.getProcessScenarioID());
        // Loads the message type from its process scenario so that the message definition can be
        // updated with the content tree that buildMessage maps the columns into.
        MessageType messageType = 
                (MessageType) processScenario.load(msgTypeRef);
        RootElementDef rootDef = messageType.getContentTree(processScenario);
        messageDefinition.update(rootDef);

        // Threshold example: 3 selects 100 rows per run; -1 or 6 fall outside the table and give
        // the default of 10.
        if(databaseConfig.getThreshold()>=0  && databaseConfig.getThreshold()< thresholdBase.length ) {
            thresholdLevel = thresholdBase[databaseConfig.getThreshold()];
        } else {
            thresholdLevel = 10;
        }

        // The job is created once: a running job registered before a reConfigure is the one stop()
        // unregisters.
        if (m_evSchedule == null) {
            m_evSchedule = new DatabasePollingJob();
        }
        // The timing read here is used when start registers the job.
        timer = databaseConfig.getTiming();
    }

    /**
     * Each poll run gets a fresh connection through the landscape directory's factory for the
     * configured database reference.
     */
    private Connection getDatabaseConnection() throws EpiBaseException {
        LandscapeDirectory landscape =
            ServiceRegistry.getServiceInstance("LandscapeDirectory",
                                               LandscapeDirectory.class);
        DatabaseConnectionFactory databaseFactory =
            landscape.getConnectionFactory(databaseConfig.getDatabaseReference(),
                                           DatabaseConnectionFactory.class);
        return databaseFactory.getConnection(true);


    }


    /**
     * Sets the channel's QoS on the runtime context, then prepares both statements on the same
     * query context so that they share one connection and one variable container; it must run
     * before checkDataAvailable.
     */
    private void initProcessing(QueryContext queryContext) throws EpiBaseException, SQLException {
        RuntimeContext.obtainContext().setQualityOfService(qosLevel.getQos());
        pollingStatement.prepareStatement(queryContext);
        processedStatement.prepareStatement(queryContext);
    }
    
    /**
     * Called from the finally blocks of both poll methods, so statement resources are released
     * after every run, whether it succeeded or failed.
     */
    private void freeResources() {
        pollingStatement.releaseResources();
        processedStatement.releaseResources();
    }

    /**
     * Per-row mode: each row is built into its own message, marked processed and published before
     * the next row is read. If any step throws, the catch ends the whole run, and rows handled
     * earlier in the loop stay processed and published.
     */
    private void executeOneRecordPerMessageStatement() {
        ResultSet resSet = null;
        int counter = 0;
        try {
            LocalVars vars = new LocalVars();
            QueryContext queryContext =
                new QueryContext(vars,
                                 getDatabaseConnection(),
                                 databaseConfig.getDatabaseReference(),
                                 qosLevel.isOptimizeForMassdata());


            initProcessing(queryContext);
            resSet = pollingStatement.checkDataAvailable(queryContext);

            // resSet.next() is tested before the counter, so at the limit one more row is fetched
            // but not handled in this run. Example: with a limit of 10 and 25 matching rows, this
            // run publishes 10 messages and leaves the rest unhandled.
            while (resSet.next() && counter < thresholdLevel) {
                kpiManager.onInvocationStart();
                final Message msg = buildAndSendMessage(vars, resSet);
                // The row is marked processed only after its message has been built, so a row
                // whose message fails to build is not updated or deleted.
                processed(queryContext, resSet);

                // now emit event for local processengine
                FiredEvent fileRecognized = new FiredEvent(name, qosLevel.getQos(), databaseConfig.getReference());
                // The process engine receives the message as the event variable "MSG".
                fileRecognized.getEventProperties().setVariable("MSG", msg);
                publisher.publishEvent(fileRecognized, qosLevel);
                ++signaledMessages;
                counter++;
                kpiManager.onInvocationOk();
            }
        } catch (Exception e) {
            // The error path records the message for getState, logs the failure, reports one KPI
            // error and raises a channel error event with the channel's scenario context.
            ++errors;
            lastError = e.getLocalizedMessage();
            logger.log(Level.SEVERE, "Error during processing", e);
            LogHelper.logError("Error during processing", e);
            kpiManager.onInvocationErr();
            EventHelper.logException(EventType.ERROR,
                                     EventSource.CHANNEL_INSTANCE,
                                     EventAction.UNDEFINED,
                                     "database inbound listener",
                                     EventHelper.createScenarioContext("database polling",
                                                                       databaseConfig.getReference().getProcessScenarioID(),
                                                                       EventHelper.createElementContext(databaseConfig.getReference()),
                                                                       null),
                                     EventHelper.createFromThrowable("database polling",
                                                                     e));

        } finally {
            // The result set and statements are released whether the loop finished, hit the limit
            // or failed.
            ResourceHelper.close(resSet);
            freeResources();
        }
    }

    /**
     * Fetch-all mode: every row up to the limit is appended to one message, and after the loop
     * that single message is published once.
     */
    private void executeManyRecordsInOneMessageStatement() {
        ResultSet resSet = null;
        int counter = 0;
        MessageStore msgStore =
            ServiceRegistry.getServiceInstance("MessageStore",
                                               MessageStore.class);
        MessageConstructor messageConstructor = null;
        DatabaseMessageDefinition messageDef = databaseConfig.getMessageDefinition();
        QName messageType =
            messageDef.getMessageName();
        
        Message msg = null;
        
        try {
            LocalVars vars = new LocalVars();
            QueryContext queryContext =
                new QueryContext(vars,
                                 getDatabaseConnection(),
                                 databaseConfig.getDatabaseReference(),
                                 qosLevel.isOptimizeForMassdata());
            initProcessing(queryContext);
            resSet = pollingStatement.checkDataAvailable(queryContext);
            try {
                while (resSet.next() && counter < thresholdLevel) {
                    // The constructor is created on the first row only, so an empty result set
                    // creates no message.
                    if (messageConstructor == null) {
                        String namespace = messageType.getNamespaceURI();
                        messageConstructor =
                            msgStore.getMessageBuilder(messageType,
                                                       null,
                                                       MessageConstructor.class,
                                                       qosLevel.isOptimizeForMassdata());
                        // A namespace context is set only when the message name carries a
                        // namespace URI.
                        if (!namespace.equals("")) {
                            BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
                            messageConstructor.setNamespaceContext(namespaces);
                        }
                    }
                    // Each row is appended to the same constructor, so the rows of one run end up
                    // in one message.
                    pollingStatement.buildMessage(messageType.getNamespaceURI(), messageDef,
                                                  vars, resSet, resSet.getMetaData(),
                                                  messageConstructor);

                    // Rows are marked processed as they are appended, so by the time the message
                    // is published every row in it has already been updated or deleted.
                    processed(queryContext, resSet);
                    counter++;
                }
                // No rows: the return passes through both finally blocks, so no event is
                // published, no KPI is counted and the resources are still released.
                if (messageConstructor == null) {
                    // no data to process
                    return;
                }
                msg = messageConstructor.getMessage();
            } 
            finally {
                // Closes the constructor once its message has been taken, or on failure; closing
                // null happens on the empty path.
                ResourceHelper.close(messageConstructor);
            }
            // The KPI start and success are counted once for the combined message, not per row.
            kpiManager.onInvocationStart();
            // now emit event for local processengine
            FiredEvent fileRecognized = new FiredEvent(name, qosLevel.getQos(), databaseConfig.getReference());
            fileRecognized.getEventProperties().setVariable("MSG", msg);
            publisher.publishEvent(fileRecognized, qosLevel);
            ++signaledMessages;
            kpiManager.onInvocationOk();
        } catch (Exception e) {
            ++errors;
            lastError = e.getLocalizedMessage();
            logger.log(Level.SEVERE, "Error during processing", e);
            LogHelper.logError("Error during processing", e);
            kpiManager.onInvocationErr();
            EventHelper.logException(EventType.ERROR,
                                     EventSource.CHANNEL_INSTANCE,
                                     EventAction.UNDEFINED,
                                     "database inbound listener",
                                     EventHelper.createScenarioContext("database polling",
                                                                       databaseConfig.getReference().getProcessScenarioID(),
                                                                       EventHelper.createElementContext(databaseConfig.getReference()),
                                                                       null),
                                     EventHelper.createFromThrowable("database polling",
                                                                     e));

        } finally {
            ResourceHelper.close(resSet);
            freeResources();
        }
    }

    /**
     * Copies each primary-key column value of the current row into the context variables, under
     * the Java variable name of its column that the statement's parameters read, then runs the
     * update or delete statement for that row.
     */
    private void processed(QueryContext queryContext,
                           ResultSet resSet) throws SQLException, EpiBaseException {
        VariableContainer vars = queryContext.getExtVariables();
        for (ColumnDefinition column : databaseConfig.getPrimaryKeys()) {
            vars.setVariable(ScriptBuilder.makeJavaVariableName(column.getColumnName()),
                             resSet.getObject(column.getColumnName()));
        }
        // Runs the update or delete prepared in initProcessing for this run, bound through the
        // parameters created in start.
        processedStatement.executeStatement(queryContext);
    }

    /**
     * Builds a message from the current row only and returns it; the caller publishes it.
     */
    private Message buildAndSendMessage(VariableContainer variables,
                                            ResultSet resSet) throws EpiBaseException,
                                                                     SQLException {
        MessageStore msgStore =
            ServiceRegistry.getServiceInstance("MessageStore",
                                               MessageStore.class);
        MessageConstructor messageConstructor = null;
        DatabaseMessageDefinition messageDef = databaseConfig.getMessageDefinition();
        QName messageType =
            messageDef.getMessageName();
        try {
            String namespace = messageType.getNamespaceURI();
            messageConstructor =
                    msgStore.getMessageBuilder(messageType, null, MessageConstructor.class, qosLevel.isOptimizeForMassdata());
            if (!namespace.equals("")) {
                BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
                messageConstructor.setNamespaceContext(namespaces);
            }

            pollingStatement.buildMessage(messageType.getNamespaceURI(), messageDef,
                                          variables, resSet, resSet.getMetaData(),
                                          messageConstructor);
            return messageConstructor.getMessage();
        } finally {
            // The constructor is closed after getMessage, or when building fails, so each row's
            // builder is released before the next row.
            ResourceHelper.close(messageConstructor);
        }
    }


    /**
     * Only re-runs init: the statements and the registered timer job stay as start made them until
     * the channel is stopped and started again. Because init keeps an existing job object, stop
     * still unregisters the identifier that was registered.
     */
    public void reConfigure(Channel channel) throws EpiBaseException {
        init(channel);
    }

    /**
     * Clears the counters shown by getState and resets the channel's KPI data; the channel keeps
     * running.
     */
    public void resetAdapterState() {
        lastError = "";
        errors = 0;
        signaledMessages = 0;
        kpiManager.onResetChannel();
    }


    public void setName(QName channelName) {
        this.name = channelName;
    }


    /**
     * The statements are rebuilt on every call, but the timer job is registered only when the
     * channel is not already running. init must have run first, because this reads databaseConfig
     * and the timing.
     */
    public void start() throws EpiBaseException {
        // before starting, prepare the various statements
        DatabaseMessageDefinition messageDefinition =
            databaseConfig.getMessageDefinition();
        String rootTableName = databaseConfig.getRootTable();
        TableDefinition root = messageDefinition.getTable(rootTableName);
        LandscapeDirectory landscape =
            ServiceRegistry.getServiceInstance("LandscapeDirectory",
                                               LandscapeDirectory.class);
        DatabaseConnectionFactory databaseFactory =
            landscape.getConnectionFactory(databaseConfig.getDatabaseReference(),
                                           DatabaseConnectionFactory.class);
        ScriptBuilder scriptBuilder = new ScriptBuilder(databaseFactory);
            
        // Parameter names are built by the same makeJavaVariableName call that processed uses to
        // store the key values, so the action statement binds the current row's keys.
        for (ColumnDefinition column : databaseConfig.getPrimaryKeys()) {
            String parameterName =
                ScriptBuilder.makeJavaVariableName(column.getColumnName());
            parameters.add(new Parameter(parameterName, PropertyTypes.ANY,
                                         Parameter.UsagePattern.INPUT));
        }
            
        SQLSelectStatement selectStatement =
            scriptBuilder.createPollingStatement(root,
                                                 databaseConfig.getWaitCondition(),
                                                 databaseConfig.getOrderColumns());
        // The polling select gets the same shared parameter list as the action statement.
        pollingStatement = new PollingStatement(databaseConfig, selectStatement,
                                                parameters,
                                                null);
        SQLStatement actionStatement = null;
        // The delete or update choice is fixed here; the update form uses the configured update
        // action and selects the row by its primary keys.
        if (databaseConfig.isDeleteAction()) {
            actionStatement =
                    scriptBuilder.createDeleteStatement(root, databaseConfig.getPrimaryKeys());
        } else {
            actionStatement =
                    scriptBuilder.createUpdateStatement(root, databaseConfig.getUpdateAction(),
                                                        databaseConfig.getPrimaryKeys());
        }
        processedStatement =
                new SimpleSQLStatement(databaseConfig, actionStatement, parameters,
                                       null);
            

        // The job is registered with the VOLATILE timer service, and stop looks up the same
        // service.
        TimerService timerService =
            ServiceRegistry.getServiceInstance("TimerService",
                                               TimerFactory.class).lookupService(QualityOfService.VOLATILE);

        if (!m_bRunning) {
            // The job is wrapped with the channel reference and registered under the channel's
            // qualified name with the timing read in init.
            timerService.registerTimerJob(new SynchronizedTimerJob(m_evSchedule,
                                                                   databaseConfig.getReference()),
                                          databaseConfig.getQualifiedName(),
                                          timer, TimerHelper.createFromChannel(databaseConfig));
            // Start time reported by getState.
            startDate = new Date(System.currentTimeMillis());
            m_bRunning = true;
        }

    }


    /**
     * Unregisters by the job's identifier; calling it while stopped does nothing.
     */
    public void stop() throws EpiBaseException {
        TimerService timerService =
            ServiceRegistry.getServiceInstance("TimerService",
                                               TimerFactory.class).lookupService(QualityOfService.VOLATILE);
        if (m_bRunning) {
            timerService.unRegisterTimerEvent(m_evSchedule.getIdentifier());
            m_bRunning = false;
        }
    }

    
    /**
     * Must be assigned before the first poll, because both poll methods publish through it.
     */
    public void assignEventPublisher(EventPublisher publisher) {
        this.publisher = publisher;
    }


    /**
     * Registers the channel's timing with the timer factory at deploy time; start later registers
     * the job against that timing. The cast requires the configured timing to be a
     * PeriodicallyTimerBase.
     */
    public static void onDeploy(Channel channel) throws EpiBaseException {
        TimerFactory timerFactory =
            ServiceRegistry.getServiceInstance("TimerService",
                                               TimerFactory.class);
        DatabaseInboundConfig config = (DatabaseInboundConfig) channel;
        timerFactory.registerTiming(TimerHelper.createFromChannel(channel),
                                    (PeriodicallyTimerBase) config.getTiming());
    }


    /**
     * Removes the timing by qualified name, the key start uses when registering the job.
     */
    public static void onUnDeploy(Channel channel) throws EpiBaseException {
        TimerFactory timerFactory =
            ServiceRegistry.getServiceInstance("TimerService",
                                               TimerFactory.class);
        timerFactory.removeTiming(channel.getQualifiedName());
    }


    /**
     * Redeploy needs nothing here.
     */
    public static void onReDeploy(Channel channel) throws EpiBaseException {
    }

}
