/*
 * Holds the settings of the blob reader channel on top of the stream channel settings: the
 * database reference, the interface parameters, the table, the column, the where part and the
 * content type. onCreation seeds a request-response default interface and a parameter list holding
 * the MSGLIST output. copyState transfers every field to another instance. BlobReaderEditor writes
 * these values, BlobReaderValidator checks them and BlobReader reads them in init.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Configuration class for the adapter
 */
public class BlobReaderConfig extends StreamChannel
{
    private Reference<DatabaseEnvironmentEntry> databaseReference;
    private List<Parameter>           parameters;
    private String                    whereStatement;
    private String                    table;
    private String                    column;
    /**
     * Stays null until the editor stores the deserializer's default content type.
     */
    private String                    contentType = null;

    /**
     * Constructor
     * 
     * @param processSenarioID The process scenario the configuration belongs to
     * @param ID The id of the channel
     */
    public BlobReaderConfig(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        super.getReferenceElements(scenario, referenceList);
        // The database reference is added after the inherited references, even when it is null.
        referenceList.add(this.databaseReference);
    }

    public void onCreation(ProcessScenario scenario) throws EpiBaseException
    {
        // Replaces any existing list; the new one starts with just the MSGLIST output parameter.
        this.parameters = new LinkedList<Parameter>();
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", false, null);
        // This name is the key under which BlobReader.serveMethod returns its message list.
        Parameter msgPar = new Parameter("MSGLIST", PropertyTypes.MESSAGELIST, Parameter.UsagePattern.OUTPUT, false, LocalizedStringRepository.get("description.messages_from_database"));
        this.parameters.add(msgPar);
    }

    public boolean supportsCopy()
    {
        return true;
    }

    @Override
    public void onRemove(ProcessScenario scenario) throws EpiBaseException
    {
        // Adds nothing to the inherited removal.
        super.onRemove(scenario);
    }

    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException
    {
        BlobReaderConfig targetConfig = (BlobReaderConfig) target;
        // The inherited state is copied first, then this class's fields.
        super.copyState(scenario, targetConfig);
        // The reference and the strings are assigned directly; only the parameter list goes
        // through TypeHelper.cloneParameterList.
        targetConfig.databaseReference = this.databaseReference;
        targetConfig.contentType = this.contentType;
        targetConfig.parameters = TypeHelper.cloneParameterList(this.parameters);
        targetConfig.whereStatement = this.whereStatement;
        targetConfig.table = this.table;
        targetConfig.column = this.column;
    }

    /**
     * @return the databaseReference
     */
    public Reference<DatabaseEnvironmentEntry> getDatabaseReference()
    {
        return this.databaseReference;
    }

    /**
     * @param databaseReference the databaseReference to set
     */
    public void setDatabaseReference(Reference<DatabaseEnvironmentEntry> databaseReference)
    {
        this.databaseReference = databaseReference;
    }

    /**
     * @return the parameters
     */
    public List<Parameter> getParameters()
    {
        return this.parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(List<Parameter> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * @return the whereStatement
     */
    public String getWhereStatement()
    {
        return this.whereStatement;
    }

    /**
     * @param whereStatement the whereStatement to set
     */
    public void setWhereStatement(String whereStatement)
    {
        this.whereStatement = whereStatement;
    }

    /**
     * @return the table
     */
    public String getTable()
    {
        return this.table;
    }

    /**
     * @param table the table to set
     */
    public void setTable(String table)
    {
        this.table = table;
    }

    /**
     * @return the column
     */
    public String getColumn()
    {
        return this.column;
    }

    /**
     * @param column the column to set
     */
    public void setColumn(String column)
    {
        this.column = column;
    }

    /**
     * @return the contentType
     */
    public String getContentType()
    {
        return this.contentType;
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

}
