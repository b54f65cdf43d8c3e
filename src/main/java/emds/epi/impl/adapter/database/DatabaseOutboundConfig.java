/*
 * Holds the settings of a database outbound channel: the script text, a reference to a database
 * environment entry, a parameter list, namespace declarations and a preprocessor flag with its
 * variables. onCreation gives a newly created channel a default request-response service
 * interface. copyState transfers every setting to another instance of this class.
 * getReferenceElements reports the database reference alongside the references the superclass
 * collects.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a database interface and allows the configuration of all its properties.
 */

public class DatabaseOutboundConfig extends Channel
{
	private String                              databaseScript;
	
	private Reference<DatabaseEnvironmentEntry> databaseReference;

	private List<Parameter>                     parameters;
	
	private List<NamespaceDeclaration>          namespaceContext;
	
	private boolean                             preProcessorMode;
	private String                              preProcessorVars;
	
	@Override
	public void getReferenceElements(final ProcessScenarioReader scenario, final List<Reference<?>> referenceList)
	{
	    super.getReferenceElements(scenario, referenceList);
	    // The database reference is appended after the inherited references as it is held, with no
	    // null check.
	    referenceList.add(this.databaseReference);    
	}

	public DatabaseOutboundConfig(final String processSenarioID, final long ID)
	{
		super(processSenarioID, ID);
	}

	public void onCreation(final ProcessScenario scenario) throws EpiBaseException
	{
		ServiceInterfaceUtil interfaceUtil;
		
		// The helper is bound to the scenario so the default interface is created within it for
		// this channel.
		interfaceUtil = new ServiceInterfaceUtil(scenario);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE,
            "DEFAULT_INTERFACE", false, null);
	}

	public boolean supportsCopy()
	{
		return true;
	}

	@Override
	public void copyState(final ProcessScenario scenario, final Channel target) throws EpiBaseException
	{
		// Precondition: the target must be a DatabaseOutboundConfig, otherwise the cast throws
		// ClassCastException before any state is copied.
		DatabaseOutboundConfig targetConfig = (DatabaseOutboundConfig) target;
		
		super.copyState(scenario, targetConfig);
		targetConfig.databaseScript = this.databaseScript;
		// The reference object is shared by source and target, while the parameters are cloned
		// through TypeHelper and the namespace declarations are rebuilt one by one below.
		targetConfig.databaseReference = this.databaseReference;
        targetConfig.parameters = TypeHelper.cloneParameterList(this.parameters);
        targetConfig.preProcessorMode = preProcessorMode;
        targetConfig.preProcessorVars = preProcessorVars;
        // When the source list is null, the target keeps whatever namespace list it already had,
        // and its getter creates an empty one on demand.
        if (this.namespaceContext != null) {
            targetConfig.namespaceContext = new ArrayList<NamespaceDeclaration>(); 
            for (NamespaceDeclaration namespaceDecl : this.namespaceContext) {
                // Each declaration is recreated from its prefix and URI, so changing a target
                // entry leaves the source untouched.
                targetConfig.namespaceContext.add(new NamespaceDeclaration(namespaceDecl.getPrefix(), namespaceDecl.getNamespaceURI()));
            }
        }
	}

	public String getDatabaseScript()
	{
		return this.databaseScript;
	}

	public void setDatabaseScript(final String databaseScript)
	{
		this.databaseScript = databaseScript;
	}

	public Reference<DatabaseEnvironmentEntry> getDatabaseReference()
	{
		return this.databaseReference;
	}

	public void setDatabaseReference(final Reference<DatabaseEnvironmentEntry> databaseReference) throws EpiBaseException
	{
        this.databaseReference = databaseReference;
	}

    public List<Parameter> getParameters()
    {
        return this.parameters;
    }

    public void setParameters(final List<Parameter> parameters)
    {
        this.parameters = parameters;
    }

    public List<NamespaceDeclaration> getNamespaceContext() {
        // The list is created on first access, so this getter never returns null, and callers that
        // add to the returned list change the stored one.
        if (this.namespaceContext == null) {
            this.namespaceContext = new ArrayList<NamespaceDeclaration>();            
        }
        return namespaceContext;
    }

    public void setNamespaceContext(List<NamespaceDeclaration> namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    /**
     * @return the preProcessorMode
     */
    public boolean isPreProcessorMode()
    {
        return this.preProcessorMode;
    }

    /**
     * @param preProcessorMode the preProcessorMode to set
     */
    public void setPreProcessorMode(boolean preProcessorMode)
    {
        this.preProcessorMode = preProcessorMode;
    }

    /**
     * @return the preProcessorVars
     */
    public String getPreProcessorVars()
    {
        return this.preProcessorVars;
    }

    /**
     * @param preProcessorVars the preProcessorVars to set
     */
    public void setPreProcessorVars(String preProcessorVars)
    {
        this.preProcessorVars = preProcessorVars;
    }
}
