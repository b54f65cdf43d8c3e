/*
 * Turns the rows of a database query into messages: for each row, the binary stream in the
 * configured column becomes one message, and the messages are returned as a single list. init (or
 * reConfigure) copies the settings from a BlobReaderConfig and builds the inbound stream chain.
 * start then builds the SQL statement from table, column and where part, and only after that sets
 * the running flag. serveMethod refuses every call until start has succeeded, so the required
 * order is init, start, serveMethod. The call counter, error counter and last error are shared
 * with getState and are cleared by resetAdapterState.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.database.interpreter.QueryContext;
import emds.epi.impl.adapter.database.interpreter.SimpleSQLStatement;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class BlobReader implements OutboundChannel
{
    private QName                     name;
    /**
     * Set true only at the end of a successful start and set false by stop; serveMethod and
     * getState both branch on it.
     */
    private boolean                   running            = false;
    private Date                      startDate;
    private String                    lastError;
    private String                    table;
    private String                    column;
    private String                    wherePart;
    private long                      numberOfCalls      = 0;
    /**
     * Only SQLExceptions caught in serveMethod raise this count; other failures leave it and
     * lastError untouched.
     */
    private long                      numberOfErrors     = 0;
    /**
     * Applied to the runtime context on every call; nothing in this class changes it from
     * VOLATILE.
     */
    private QualityOfService          qualityOfService   = QualityOfService.VOLATILE;

    private Reference<DatabaseEnvironmentEntry> databaseRef;
    private BlobReaderConfig configuration;
    private List<Parameter>           parameters;
    private MessageDeSerializer       messageSerializer = null;
    private InboundStreamChain        inboundStreamHandler;
    /**
     * Built in start and null before that; serveMethod's running check keeps it from being used
     * before it exists.
     */
    private SimpleSQLStatement        databaseScript;

    @Override
    public Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData) throws EpiBaseException
    {
        // A stopped or never-started adapter fails here before the call counter is touched.
        if (!running)
        {
            throw new TechnicalException("Adapter is currently not running", false);
        }

        // Counted before any work, so calls that later fail are included in the total.
        numberOfCalls++;
        LocalVars localVars = new LocalVars();
        Map<String, Object> data = new HashMap<String, Object>();
        ResultSet resSet = null;
        try
        {
            RuntimeContext.obtainContext().setQualityOfService(qualityOfService);

            // Binds the incoming props to localVars according to the configured parameter list,
            // with the input filter, so the statement can use them.
            TypeHelper.initExternal(this.parameters, TypeHelper.INPUT_FILTER, localVars, props);
            // Each call gets a fresh connection from getDatabaseConnection, together with the
            // bound variables and the mass-data flag.
            QueryContext context = new QueryContext(localVars, getDatabaseConnection(), configuration.getDatabaseReference(), optimizeForMassData);
            // The statement must be prepared with this context before getResults can run it.
            this.databaseScript.prepareStatement(context);
            resSet = this.databaseScript.getResults(context);

            MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
            MessageListFactory factory = messageStore.getMessageListFactory();
            // The result list is always VOLATILE, whatever the qualityOfService field holds.
            MessageList msglist = factory.createAnonymousMessageList(QualityOfService.VOLATILE);
            // An empty result set yields an empty MSGLIST, not an error.
            while (resSet.next())
            {
                InputStream in = resSet.getBinaryStream(this.column);
                Map<String, String> messageprops = new HashMap<String, String>();
                // ORIGINATOR carries only the local part of the channel QName; Content-Type is
                // taken from the config and is null if it was never set.
                messageprops.put("ORIGINATOR", this.name.getLocalPart());
                messageprops.put("Content-Type", this.configuration.getContentType());
                Message message = inboundStreamHandler.readMessageFromStream(in, messageprops, optimizeForMassData, null);
                msglist.add(message);
            }

            // The key matches the output parameter created in BlobReaderConfig.onCreation.
            data.put("MSGLIST", msglist);
            return data;
        }
        catch (SQLException e)
        {
            numberOfErrors++;
            lastError = e.getLocalizedMessage();
            throw new TechnicalException(e, true);
        }
        finally
        {
            // Runs on success and on failure, so the result set is closed and the statement's
            // resources are released after every call.
            ResourceHelper.close(resSet);
            this.databaseScript.releaseResources();
        }
    }

    @Override
    public boolean supportsGlobalTransaction()
    {
        return false;
    }

    @Override
    public QName getName()
    {
        return this.name;
    }

    @Override
    public AdapterState getState()
    {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        // The state is 1 when running and 0 otherwise; details and last error are filled in only
        // while running, so a stopped adapter reports none of them.
        adapterState.setAdapterState(this.running ? 1 : 0);
        if (running)
        {
            details.addAdapterDetail("Info", "Mode", "started");
            details.addAdapterDetail("Info", "Starttime", this.startDate);
            details.addAdapterDetail("Info", "Calls", this.numberOfCalls);
            details.addAdapterDetail("Info", "Errors", this.numberOfErrors);
            if (lastError != null)
            {
                adapterState.setLastError(lastError);
            }
        }
        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }

    @Override
    public void init(Channel channel) throws EpiBaseException
    {
        // The cast fails with a ClassCastException for any channel that is not a BlobReaderConfig.
        this.configuration = (BlobReaderConfig) channel;
        MessageSerializationConfig deserializerConfig = configuration.getSerializationConfig(SerializerMode.INGOING);
        MessageSerializerFactory serializerFactory = MessageSerializerFactoryImpl.getInstance();
        this.messageSerializer = serializerFactory.createMessageDeSerializer(configuration.getProcessScenarioID(), deserializerConfig);
        List<StreamStepConfig> inputFilters = configuration.getStreamSteps(SerializerMode.INGOING);
        // The inbound chain combines the deserializer with the ingoing stream steps; serveMethod
        // uses it to read each row's stream.
        inboundStreamHandler = new InboundStreamChain(this.messageSerializer, inputFilters, configuration);
        this.databaseRef = configuration.getDatabaseReference();
        this.parameters = configuration.getParameters();
        this.column = configuration.getColumn();
        this.table = configuration.getTable();
        // These values are copied, not read live. After reConfigure, databaseScript still holds
        // the statement from the last start until start runs again.
        this.wherePart = configuration.getWhereStatement();
    }

    @Override
    public void reConfigure(Channel channelConfiguration) throws EpiBaseException
    {
        init(channelConfiguration);
    }

    @Override
    public void resetAdapterState()
    {
        lastError = null;
        numberOfCalls = 0;
        numberOfErrors = 0;
    }

    @Override
    public void setName(QName channelName)
    {
        this.name = channelName;
    }

    @Override
    public void start() throws EpiBaseException
    {
        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        // The connection factory is passed to ScriptBuilder so it can build the select for the
        // referenced database.
        DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(this.databaseRef, DatabaseConnectionFactory.class);
        // Statement creation runs inside its own context: it is committed on success, rolled back
        // on EpiBaseException and closed in every case.
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try
        {
            ScriptBuilder scriptBuilder = new ScriptBuilder(databaseFactory);
            // The select comes from table, column and where part; the parameter list is passed
            // along for the statement to use.
            this.databaseScript = new SimpleSQLStatement(configuration, scriptBuilder.createBlobSelectMessage(this.table, this.column, this.wherePart), this.parameters, null);
            handle.commit();
        }
        catch (EpiBaseException e)
        {
            handle.rollback();
            throw e;
        }
        finally
        {
            handle.close();
        }

        // Reached only when the statement was built; if start throws, running stays false and
        // startDate is unchanged.
        running = true;
        startDate = new Date();
    }

    @Override
    public void stop()
    {
        running = false;
    }

    /**
     * Create a Database Connection and return it.
     * 
     * @return The database connection
     * @throws EpiBaseException
     */
    private Connection getDatabaseConnection() throws EpiBaseException
    {
        // The factory is looked up again on each call instead of being cached from start.
        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(this.databaseRef, DatabaseConnectionFactory.class);
        return databaseFactory.getConnection(true);
    }

}
