package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.adapter.database.bo.TypeConverter;
import emds.util.LogHelper;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of a database target channel
 */
public class BoDatabaseTargetConfig extends Channel
{
    /**
     * reference to database to use
     */
    private Reference<DatabaseEnvironmentEntry> databaseReference;
    /**
     * reference to BO mapping to use
     */
    private Reference<InternalMessageMapping> messageMapping;
    /**
         * target message type reference
         */
        private Reference<MessageType> targetType;
    /**
     * complete mapping scripts
     */
    private List<BoScript> scripts;
    /**
     * properties on handling / access for specific classes
     */
    private Map<String, MappingMode> mappingModes;
    /**
     * used uniqueness keys by class
     */
    private Map<String, String> usedKeys;
    /**
     * special 'processing properties' by class
     */
    private Map<String, ProcessingProps> processingProps;
    /**
     * default generation method to be used
     */
    private String defaultIdGenMethod;
    /**
     * whether the target produces no result message
     */
    private boolean noResultMsg = false;
    /**
     * max number of error per message
     */
    private int maxErrCount = 0;
    /**
     * use JDBC batchmode
     */
    private boolean useBatchMode = false;
        /**
         * whether the locally stored batch count is used instead of the global default
         */
        private boolean overrideBatchCount;
        /**
         * max length of JDBC batch
         */
        private int maxBatchCount = 100;
        /**
         * disable type converter mechanism
         */
        private boolean noConverters = false;
        /**
         * extra type converters
         */
        @SuppressWarnings("unused")
        private ArrayList<TypeConverter> typeConversions;

    /**
     * init instance 
     * @param processSenarioID ID of process scenario
     * @param ID ID of channel
     */
    public BoDatabaseTargetConfig(String processSenarioID, long ID)
	{
		super(processSenarioID, ID);
        scripts = new ArrayList<BoScript>();
		mappingModes = new HashMap<String, MappingMode>();
		usedKeys = new HashMap<String, String>();
		processingProps = new HashMap<String, ProcessingProps>();
	}

	/**
	 * access default uniqueness generation method name
	 * 
	 * @return method name
	 */
	public String getUniqueIdGenerationMethod()
	{
		// An empty or null method name falls back to the VM highest-key generator.
		if ((defaultIdGenMethod == null) || (defaultIdGenMethod.length() == 0))
			return (GeneratorFactory.getName(VmHighestKeyGeneratorFactory.class));
		return (defaultIdGenMethod);
	}


	/**
	 * set default uniqueness generation method name
	 *
	 * @param method method name to use
	 */
	public void setUniqueIdGenerationMethod(String method)
	{
		defaultIdGenMethod = method;
	}
	/**
	 * inidcate whether object can be copied
	 *
	 * @return <code>true</code>
	 */
	public boolean supportsCopy()
	{
		return(true);
	  }

  /**
   * move internal state to second (unattached) object
   *
   * @param scenario Data Object and other infrastructure providers
   * @param iTarget object instance to initialize with old configuration data
   * @throws  EpiBaseException unable to write data to / references of target instance
   */
  @Override
  public void copyState(ProcessScenario scenario, Channel iTarget) throws EpiBaseException
  {
  	BoDatabaseTargetConfig target = (BoDatabaseTargetConfig)iTarget;
      super.copyState(scenario, target);
      target.databaseReference = databaseReference;
      target.messageMapping = messageMapping;
      target.targetType = targetType;
      // Scripts are cloned, but mapping modes and processing props share their value objects with
      // the source. Changing one of those objects affects both configs.
      for(BoScript bos : scripts)
          target.scripts.add(bos.clone());
      for(Map.Entry<String, MappingMode> entry : mappingModes.entrySet())
      {
          target.mappingModes.put(entry.getKey(), entry.getValue());
      }
      // The target's maps come from its constructor and are only added to, so entries already
      // present in the target survive the copy.
      if (usedKeys != null)
          for(Map.Entry<String, String> entry : usedKeys.entrySet())
          {
              target.usedKeys.put(entry.getKey(), entry.getValue());
          }
      if (processingProps != null)
          for(Map.Entry<String, ProcessingProps> entry : processingProps.entrySet())
          {
              target.processingProps.put(entry.getKey(), entry.getValue());
          }
      target.useBatchMode = useBatchMode;
      target.overrideBatchCount = overrideBatchCount;
      target.maxBatchCount = maxBatchCount;
      target.defaultIdGenMethod = defaultIdGenMethod;
      target.noResultMsg = noResultMsg;
      target.maxErrCount = maxErrCount;
      target.noConverters = noConverters;
  }


  @Override
  public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
  {
	  super.getReferenceElements(scenario, referenceList);
      // databaseReference is added even when it is null, so consumers of the list must tolerate a
      // null entry.
      referenceList.add(databaseReference);
      if (messageMapping != null)
          referenceList.add(messageMapping);
          if (targetType != null)
              referenceList.add(targetType);
  }


  public void onCreation(ProcessScenario scenario) throws EpiBaseException
  {
      ArrayList<Parameter> paramList = new ArrayList<Parameter>();

      // The default interface never carries the SKIPMAPPING parameter.
      addParameters(paramList, false);
      // The output MSG parameter is added only when a result message is produced.
      if (this.hasResult())
          paramList.add(makeResultParameter());

      ServiceInterface serviceInterface = scenario.create(ServiceInterface.class);
	  serviceInterface.setName("DEFAULT_INTERFACE");
	  serviceInterface.setExchangePattern(ServiceExchangePattern.REQUEST_RESPONSE);
	  serviceInterface.setParameter(paramList);
	  scenario.store(serviceInterface);

	  Reference<ServiceInterface> defaultOperation = serviceInterface.getReference();
      this.setDefaultInterface(defaultOperation);
      this.addInterface(scenario, defaultOperation);
  }


  /**
   * access whether a result message is produces
   *
   * @return <code>true</code> indicates a result is produced
   */
  public boolean hasResult()
  {
      return(!noResultMsg);
  }


  /**
   * set result availability state
   *
   * @param hasResultMsg <code>true</code> if produces a result message
   */
  public void setHasResultMsg(boolean hasResultMsg)
  {
      this.noResultMsg = !hasResultMsg;
  }


 /**
 * access JDBC batch mode usage
 *
 * @return <code>true</code> if using batch mode
 */
public boolean isUseBatchMode()
{
    return(useBatchMode);
}


/**
 * set JDBC batch mode usage
 *
 * @param useBatchMode  <code>true</code> if using batch mode
 */
public void setUseBatchMode(boolean useBatchMode)
{
    this.useBatchMode = useBatchMode;
}


/**
 * access JDBC batch count maximum
 *
 * @return max batch count
 */
public int getMaxBatchCount()
{
    return(maxBatchCount);
}


/**
 * set JDBC batch count maximum
 *
 * @param maxBatchCount max batch count
 */
public void setMaxBatchCount(int maxBatchCount)
{
    this.maxBatchCount = maxBatchCount;
}


/**
 * access whether global default batch count should be used instead of locally stored value
 *
 * @return <code>true</code> if global default should be used
 */
public boolean isUseDefaultBatchCount()
{
    // The stored flag is inverted: the field defaults to false, so by default the global batch
    // count applies.
    return(!overrideBatchCount);
}


/**
 * set whether global default batch count should be used instead of locally stored value
 *
 * @param useDefault <code>true</code> if global default should be used
 */
public void setUseDefaultBatchCount(boolean useDefault)
{
    this.overrideBatchCount = !useDefault;
}


/**
 * access globally configured default batch count
 *
 * @return max batch count
 */
static public int getDefaultBatchCount()
{
    // 100 is used when the parameter is missing or not an integer. A parseable zero or negative
    // value is returned unchanged.
    int result = 100;

    // Every call looks the service up again, and fails with a NullPointerException if the registry
    // returns null.
    EnvironmentSettingsService orchestraConfig = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);

    String strVal = orchestraConfig.getParameterValue("adapter.dbtarget.max.batch.count");
    if (strVal == null)
    	return result;

        try
        {
            result = Integer.parseInt(strVal);
        }
        catch(NumberFormatException e)
        {
            LogHelper.logWarning("value of configuration parameter adapter.dbtarget.max.batch.count is invalid", e);
        }
    return(result);
}


/**
 * access whether data converters are used
 *
 * @return <code>true</code> if registered data converters are used
 */
public boolean isUseConverters()
{
    return(!noConverters);
}


  /**
   * set whether data converters are used
   *
   * @param useConverters  <code>true</code> if registered data converters are used
   */
  public void setUseConverters(boolean useConverters)
  {
  	this.noConverters = !useConverters;
  }


  /**
 * access maxErrCount
 *
 * @return the maxErrCount
 */
public int getMaxErrCount()
{
    return maxErrCount;
}


/**
 * set maxErrCount
 *
 * @param maxErrCount the maxErrCount to set
 */
public void setMaxErrCount(int maxErrCount)
{
    this.maxErrCount = maxErrCount;
}


  /**
   * access database reference
   *
   * @return database reference
   */
  public Reference<DatabaseEnvironmentEntry> getDatabaseReference()
  {
      return(databaseReference);
  }


  /**
   * set database reference
   *
   * @param databaseReference database reference
   * @throws  EpiBaseException unable to write data to / references of target instance
   */
  public void setDatabaseReference(Reference<DatabaseEnvironmentEntry> databaseReference) throws EpiBaseException
  {
      this.databaseReference = databaseReference;
  }


  /**
   * access mapping scripts
   *
   * @return mapping scripts
   */
  public List<BoScript> getScripts()
  {
      return(scripts);
  }


 /**
 * set mapping scripts
 *
 * @param scripts mapping scripts
 */
public void setScripts(List<BoScript> scripts)
{
    this.scripts = scripts;
}


	/**
	 * access DB property map
	 * 
	 * @return map (class wide)
	 */
	public Map<String, MappingMode> getMappingModes()
	{
		return(mappingModes);
	}


	/**
	 * set DB property map
	 * 
	 * @param props map (class wide)
	 */
	public void setMappingModes(Map<String, MappingMode> props)
	{
		mappingModes = props;
	}


	/**
	 * access used uniqueness key settings
	 * 
	 * @return set settings (copy)
	 */
	public Map<String, String> getUsedKeys()
	{
		// Callers always get a fresh copy, never null, so changing it does not alter this config.
		if (usedKeys == null)
			return(new HashMap<String, String>());
		return(new HashMap<String, String>(usedKeys));
	}


	/**
	 * set used uniqueness key settings
	 * 
	 * @param usedKeys set settings (copy)
	 */
	public void setUsedKeys(Map<String, String> usedKeys)
	{
		// A null argument throws a NullPointerException from the HashMap copy constructor.
		this.usedKeys = new HashMap<String, String>(usedKeys);
	}

	/**
	 * access map with special 'processing properties' by class as needed
	 * 
	 * @return map of properties (tablename: => props)
	 */
	public Map<String, ProcessingProps> getProcessingProps()
	{
		// Unlike getUsedKeys, this getter returns null rather than an empty map when no map is
		// set.
		if (processingProps == null)
			return(null);
		return(new HashMap<String, ProcessingProps>(processingProps));
	}

	/**
	 * set map with special 'processing properties' by class as needed
	 * 
	 * @param props table properties
	 */
	public void setProcessingProps(Map<String, ProcessingProps> props)
	{
		processingProps = new HashMap<String, ProcessingProps>(props);
	}

  /**
   * access messageMapping
   *
   * @return the messageMapping
   */
  public Reference<InternalMessageMapping> getMessageMapping()
  {
      return(messageMapping);
  }


  /**
   *set messageMapping
   *
   * @param messageMapping the messageMapping to set
   */
  public void setMessageMapping(Reference<InternalMessageMapping> messageMapping)
  {
      this.messageMapping = messageMapping;
  }

  /**
   * access the reference of the target type
   *
   * @return the type reference of the target type
   */
  public Reference<MessageType> getTargetType()
  {
    return targetType;
}


  /**
   * set the reference to the target type
   *
   * @param targetType the type reference of the target type to set
   */
  public void setTargetType(Reference<MessageType> targetType)
  {
    this.targetType = targetType;
}


  /**
   * add stadard parameters to parameter list
   *
   * @param paramList parameter list
   * @param useMapping whether a mapping shall be used
   */
  public static void addParameters(List<Parameter> paramList, boolean useMapping)
  {
      // MSG and STATE are always present. SKIPMAPPING sits between them only when useMapping is
      // true, so positions shift by one.
      paramList.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "source message"));
      if (useMapping)
        paramList.add(new Parameter("SKIPMAPPING", PropertyTypes.BOOLEAN, Parameter.UsagePattern.INPUT, false, "write data directly or use mapping"));
      paramList.add(new Parameter("STATE", PropertyTypes.STRING, Parameter.UsagePattern.OUTPUT, true, "result state"));
  }


  /**
   * create result message parameter description
   * 
   * @return parameter information
   */
  public static Parameter makeResultParameter()
  {
       // This MSG is the output result message; the input parameter added by addParameters shares
       // the same name.
       return(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true, "result message"));
  }

}
