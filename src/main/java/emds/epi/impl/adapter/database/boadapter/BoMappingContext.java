package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.adapter.database.bo.BooleanToYN;
import emds.epi.impl.adapter.database.bo.DateToString;
import emds.epi.impl.adapter.database.bo.DurationToInt;
import emds.epi.impl.adapter.database.bo.TimeToString;
import emds.epi.impl.adapter.database.bo.TypeConverter;
import emds.epi.impl.adapter.database.boadapter.lang.GlobalVariables;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.type.TypeHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Represents the context that is used to exchange data between mapping scripts and provides
 * information about globally changeable settings. This is typically used during a BO import.
 * 
 */
public final class BoMappingContext {
    /**
     * Use this logger to log channel specific problems
     */
    private static Logger logger = Logger.getLogger("emds.runtime.dbtarget");

    private Map<String, TypeConverter> converters;
    private final boolean useConverters;

    class ResultInfo {
        String category;
        String message;

        ResultInfo(String category, String message) {
            this.category = category;
            this.message = message;
        }
    }

    /**
     * Holds the mappings between db column names and object attributes
     */
    private class Frame {
        Frame old = null;

        /**
         * Holds the original values of an object attribute or import variable that is imported into the database.
         * Key is the name of the attribute or variable, value is the Java realization of the values.
         */
        Map<String, Object> dataTable;

        /**
         * Holds adjusted values of "dataTable"
         */
        Map<String, Object> adjustedTable;

        /**
         * Indicates, that the import of this object (business object or import frame) should be canceled. A new
         * frame inherits this flag from its enclosing frame.
         */
        boolean canceled;

        Frame(Frame frame) {
            dataTable = new HashMap<String, Object>();
            adjustedTable = new HashMap<String, Object>();
            old = frame;
            if ( frame == null ) {
                canceled = false;
            } else {
                // A nested frame starts canceled if its parent is, so canceling an object also
                // cancels everything imported beneath it; canceling a child does not propagate
                // back up.
                canceled = frame.canceled;
            }
        }

        Object getOriginalValue(String path) throws ConfigurationException {
            // Each leading "../" climbs one enclosing frame, so "../../x" reads x two frames up;
            // climbing past the outermost frame is a configuration error.
            if ( path.startsWith("../") ) {
                if ( old == null )
                    throw new ConfigurationException(LocalizedStringRepository.get(
                        "exception.wrong_lookup_path_{0}", new Object[] { path }));
                return old.getOriginalValue(path.substring(3));
            } else {
                return dataTable.get(path);
            }
        }

        Object getAdjustedValue(String path) throws ConfigurationException {
            if ( path.startsWith("../") ) {
                if ( old == null )
                    throw new ConfigurationException(LocalizedStringRepository.get(
                        "exception.wrong_lookup_path_{0}", new Object[] { path }));
                return old.getAdjustedValue(path.substring(3));
            } else {
                Object result = adjustedTable.get(path);
                // Distinguishes "adjusted to null" from "never adjusted": an explicit null stored
                // by a script is returned as null, and only a missing key falls back to the
                // original value in dataTable.
                if ( result == null && !adjustedTable.containsKey(path) ) {
                    result = dataTable.get(path);
                }
                return result;
            }
        }

        /**
         * Only adjusted values are listed, in hash-map order, each on its own line.
         */
        String getFormattedValues() {
            final String newline = System.getProperty("line.separator", "\r\n");
            StringBuilder builder = new StringBuilder(100);
            for ( Map.Entry<String, Object> entry : adjustedTable.entrySet() ) {
                builder.append(newline);
                builder.append(entry.getKey());
                Object value = entry.getValue();
                if ( value != null ) {
                    builder.append(" = [");
                    builder.append(value);
                    builder.append(']');
                } else {
                    builder.append(" is null");
                }
            }
            return builder.toString();
        }
    }

    private Frame currentFrame = null;

    /**
     * Map with globals variables refreshed on every import cycle.
     */
    private Map<String, Object> globalVars;

    /**
     * Pre defined variables that will be inserted into the database when there is a matching column.
     */
    private Map<String, Object> predefVars;

    private DBInfo dbInfo;
    private Date currentDate;

    // Informations used for result generation

    /**
     * Namespace of all the result elements (mostly derived from the business object involved).
     */
    private String resultNamespace = null;

    private final static String annotationNamespace = "emds:annotation";

    /**
     * Set if a message shall be generated on import.
     */
    private boolean hasResult = true;

    /**
     * The message builder that is used to construct the result message.
     */
    private MessageConstructor resultConstructor;

    /**
     * Result state of the import.
     */
    private RESULTSTATE resultState;

    /**
     * The last error that was set for this import.
     */
    private String lastError;

    /**
     * The number of errors for this import.
     */
    private int errorCount;

    /**
     * Used to store informations about child elements which are created before the parent element.
     */
    private Map<String, ResultInfo> childInfos;

    private boolean vmTarget = false; // Valuemation: allows predefined column values

    private BoDatabaseTargetInstance channelInstance;

    /**
     * Creates a new mapping context for the specified target instance.
     * 
     * @param targetConfig
     * @param channelInstance
     * @param dbInfo
     */
    public BoMappingContext(BoDatabaseTargetConfig targetConfig, BoDatabaseTargetInstance channelInstance,
            DBInfo dbInfo) {
        this.hasResult = targetConfig.hasResult();
        this.useConverters = targetConfig.isUseConverters();
        this.channelInstance = channelInstance;
        this.dbInfo = dbInfo;
        converters = new HashMap<String, TypeConverter>();
        globalVars = new HashMap<String, Object>();
        predefVars = new HashMap<String, Object>();
        if ( hasResult ) {
            childInfos = new HashMap<String, ResultInfo>();
        }
        // The outermost frame exists from construction on, so frame lookups never see a null frame
        // until release().
        createFrame();
        // dbSchemaname is always present, even if it isn't specified in the mapping.
        setGlobalVariable(GlobalVariables.DBSCHEMANAME, dbInfo.getSchemaName());
    }

    public KeyGenerator getKeyGenerator(String client, String boname, String attrname) throws SQLException,
            EpiBaseException {
        return channelInstance.getKeyGenerator(client, dbInfo, boname, attrname);
    }

    /**
     * Initializes this context with the specified variables and cleans up left over values from the last run. Also
     * prepares the building of a result.
     * 
     * @param targetConfig
     * @param args
     *            Parameter passed from VM
     * @param optimizeForMassData
     *            true, if forward-only optimization for the result message should be used
     */
    public void initialize(BoDatabaseTargetConfig targetConfig, Map<String, Object> args, boolean optimizeForMassData)
            throws EpiBaseException {
        String generatorFactoryType = targetConfig.getUniqueIdGenerationMethod();
        // Valuemation handling, and with it the predefined DATCRE/USERCRE/DATCHG/USERCHG columns,
        // is enabled only when the configured id generation method is the VM highest-key
        // generator.
        vmTarget = GeneratorFactory.getName(VmHighestKeyGeneratorFactory.class).equals(generatorFactoryType);

        for ( Map.Entry<String, Object> entry : args.entrySet() ) {
            String argName = entry.getKey();
            // The schema name set by the constructor cannot be overridden by a passed argument.
            if ( argName.equals(GlobalVariables.DBSCHEMANAME) ) {
                // dbSchemaname is always present, even if it isn't specified in the mapping.
                continue;
            }
            Object value = entry.getValue();
            // Null arguments and values of non-simple types are silently dropped from the global
            // variables.
            if ( value != null && SimpleTypes.getType(value) != null ) {
                globalVars.put(argName, value);
            }
        }

        // One timestamp per import cycle, so all predefined date columns of a run share the same
        // value.
        currentDate = new Date();
        addConverter(new TimeToString());
        addConverter(new BooleanToYN());
        addConverter(new DateToString());
        addConverter(new DurationToInt());
        // Prepare result building
        MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",
                MessageStore.class);
        QName resultMessageName = new QName("result");
        Map<String, String> props = new HashMap<String, String>();
        final String originator = targetConfig.getQualifiedName().toString();
        props.put("ORIGINATOR", originator);
        if ( hasResult ) {
            resultConstructor = messageStore.getMessageBuilder(resultMessageName, props,
                    MessageConstructor.class, optimizeForMassData);
            // The namespace context uses resultNamespace as it stands now, so setResultNamespace
            // must be called before initialize to take effect here.
            BasicNamespaceContext namespaces = new BasicNamespaceContext(resultNamespace);
            namespaces.addNamespace("note", annotationNamespace);
            resultConstructor.setNamespaceContext(namespaces);
        }
        // State and error count reset per cycle; lastError is not reset.
        resultState = RESULTSTATE.SUCCESS;
        errorCount = 0;
    }

    /**
     * Finishes import processing; rolls back the channel if the import failed.
     */
    public void finish() throws SQLException, EpiBaseException {
        // Only FAILED rolls back; ERRORS and WARNINGS leave the channel's work in place.
        if ( resultState == RESULTSTATE.FAILED ) {
            channelInstance.rollback();
        }
    }

    /**
     * Releases all resources allocated by this context.
     */
    public void release() throws EpiBaseException {
        if ( resultConstructor != null ) {
            resultConstructor.close();
            resultConstructor = null;
        }
        // Pops the frame pushed by the constructor. Further createFrame calls need their own
        // releaseFrame, otherwise the wrong frame is dropped.
        releaseFrame();
    }

    private void addConverter(TypeConverter converter) {
        // Converters are keyed by simple class name, which is the name expected in a column's
        // "typeconversion" app info.
        converters.put(converter.getClass().getSimpleName(), converter);
    }

    /**
     * Gets the result message for this import cycle.
     * 
     * @return the resultmessage
     * @throws EpiBaseException
     */
    public Message getResultMessage() throws EpiBaseException {
        // Without a result message this returns null rather than failing.
        return hasResult ? resultConstructor.getMessage() : null;
    }

    /**
     * Returns true if this context is supposed to build a message on import finish.
     * 
     * @return
     */
    public boolean hasResultMessage() {
        return hasResult;
    }

    /**
     * Sets the namespace that is used to construct new result attributes
     * 
     * @param namespace
     */
    public void setResultNamespace(String namespace) throws EpiBaseException {
        this.resultNamespace = namespace;
    }

    /**
     * Opens an information element of the result.
     * 
     * @param name
     *            the element name
     */
    public void openResultElement(String name) throws EpiBaseException {
        // The assertion only runs with assertions enabled; otherwise a missing constructor shows
        // up as a NullPointerException.
        assert (hasResult);
        resultConstructor.createElement(new QName(resultNamespace, name), null);
    }

    /**
     * Closes an information element of the result.
     */
    public void closeResultElement() throws EpiBaseException {
        assert (hasResult);
        resultConstructor.closeElement();
    }

    private void writeResultInfo(String category, String message) throws EpiBaseException {
        assert (hasResult);
        resultConstructor.setAttribute(category, message);
        setResultState(category, message);
    }

    private void setResultState(String category, String message) {
        RESULTSTATE state = RESULTSTATE.SUCCESS;
        // "error" and "failure" both cancel the current frame and count toward errorCount;
        // "warning" and any other category only affect the state.
        if ( category.equals("warning") ) {
            state = RESULTSTATE.WARNINGS;
        } else if ( category.equals("error") ) {
            state = RESULTSTATE.ERRORS;
            setCanceled();
            setLastError(message);
        } else if ( category.equals("failure") ) {
            state = RESULTSTATE.FAILED;
            setCanceled();
            setLastError(message);
        }
        setResultState(state);
    }

    /**
     * Adds information for a key value of the result. The value is appended to the current element.
     * 
     * @param keyAttrName
     *            name of the attribute
     * @param value
     *            the original value of this key attribute
     * @param allowNullValue
     *            if true, a missing value can be added without an error
     */
    public void addResultKey(String keyAttrName, Object value, boolean allowNullValue) throws EpiBaseException {
        assert (hasResult);
        QName elementName = new QName(resultNamespace, keyAttrName);
        resultConstructor.createElement(elementName, null);
        resultConstructor.setAttribute("isKey", Boolean.TRUE);
        // Any info recorded earlier for this child via addResultInfo is consumed here, so it is
        // written at most once. A missing key value replaces the consumed info with a "missing key
        // value" error.
        ResultInfo resultInfo = childInfos.remove(keyAttrName);
        // An empty string counts as a missing key just like null unless allowNullValue is set.
        if ( !allowNullValue && (value == null || (value instanceof String && ((String) value).length() == 0)) ) {
            writeResultInfo("error", "missing key value");
        } else {
            if ( resultInfo != null ) {
                writeResultInfo(resultInfo.category, resultInfo.message);
            }
            resultConstructor.addContent(value);
        }
        resultConstructor.closeElement();
    }

    /**
     * Adds information for a certain object. The value is appended to the current element.
     * 
     * @param attrName
     *            name of the attribute
     * @param value
     *            the original value of this attribute assuming it is of a simple type
     */
    public void addResultAttr(String attrName, Object value) throws EpiBaseException {
        assert (hasResult);
        QName elementName = new QName(resultNamespace, attrName);
        // Only children with pending info need a full element with attributes; the others are
        // written as a simple element.
        ResultInfo resultInfo = childInfos.remove(attrName);
        if ( resultInfo != null ) {
            resultConstructor.createElement(elementName, null);
            writeResultInfo(resultInfo.category, resultInfo.message);
            resultConstructor.addContent(value);
            resultConstructor.closeElement();
        } else {
            resultConstructor.addSimpleElement(elementName, value);
        }
    }

    /**
     * Writes all ResultInfos (warnings and errors) of child elements that have been added to the childinfos map
     * 
     * @throws EpiBaseException
     */
    public void writeChildInfosToResult() throws EpiBaseException {
        assert (hasResult);
        try {
            for ( Map.Entry<String, ResultInfo> entry : childInfos.entrySet() ) {
                String attrName = entry.getKey();
                ResultInfo resultInfo = entry.getValue();

                QName elementName = new QName(resultNamespace, attrName);

                resultConstructor.createElement(elementName, null);
                writeResultInfo(resultInfo.category, resultInfo.message);
                resultConstructor.closeElement();
            }
        } finally {
            // The map is cleared even if writing fails, so stale infos never attach to the next
            // object.
            childInfos.clear();
        }
    }

    /**
     * Writes a result info to the result message of the context.
     * 
     * @param category
     *            category of the info (warning, error, information)
     * @param childname
     *            name of the child element for which the info is meant. It must be already openend. If null, the info
     *            is meant to be on the current object level.
     * @param value
     *            the message
     */
    public void addResultInfo(String category, String childname, String value) throws EpiBaseException {
        if ( hasResult ) {
            if ( childname == null ) {
                resultConstructor.addSimpleElement(new QName(annotationNamespace, category), value);
                setResultState(category, value);
            } else {
                // With a child name the info is only buffered, and the result state is not touched
                // until the info is written with its element. Without a result message it updates
                // the state immediately.
                childInfos.put(childname, new ResultInfo(category, value));
            }
        } else {
            setResultState(category, value);
        }
    }

    /**
     * Gets the last error which has been added to the context.
     * 
     * @return the error
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Sets a new last error message and adds to the errorCount
     * 
     * @param lastError
     *            the lastError to set
     */
    public void setLastError(String lastError) {
        this.lastError = lastError;
        errorCount++;
    }

    /**
     * Gets the number of errors and failure messages.
     * 
     * @return
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Gets the IdGenerator responsible for the specified table.
     * 
     * @param schema
     *            the db schemaname
     * @param table
     *            the db tablename
     * @param columnname
     *            the name of the key columns in the database.
     * @return the id generator for this table
     */
    public IdGenerator getIdGenerator(String schema, String table, String columnname) throws SQLException,
            EpiBaseException {
        return channelInstance.getIdGenerator(schema, table, columnname);
    }

    /**
     * Create a new frame which is initially empty.
     */
    public void createFrame() {
        currentFrame = new Frame(currentFrame);
    }

    /**
     * Removes the last frame from the stack.
     */
    public void releaseFrame() {
        // Releasing with no frame left throws a NullPointerException; after the outermost frame is
        // popped, isCanceled returns false.
        currentFrame = currentFrame.old;
    }

    /**
     * Sets the Value of the element or variable denoted by varname. The value will NOT be adjusted.
     * 
     * @param varname
     * @param value
     *            the original value
     */
    public void putElementValue(String varname, Object value) throws ConfigurationException {
        // Originals may only be written into the current frame; parent frames are read-only from
        // here.
        if ( varname.startsWith("../") ) {
            throw new ConfigurationException(LocalizedStringRepository.get(
                "exception.parent_lookup_not_allowed:_{0}", new Object[] { varname }));
        }
        currentFrame.dataTable.put(varname, value);
    }

    /**
     * Gets the untouched original value if various sources in the current data frame. No adjustments are applied on the
     * returned value.
     * 
     * @param path
     *            attr name relative to the current import frame
     * @return the original value or null, if this value doesn't exist.
     */
    public Object getOriginalValue(String path) throws ConfigurationException {
        return currentFrame.getOriginalValue(path);
    }

    private void setPredefinedValue(TableMapping tableMapping, String varname, Object value) throws EpiBaseException {
        // Do not override an existing value
        if ( currentFrame.getOriginalValue(varname) != null )
            return;

        // Check for a matching column name
        XMLElementDef columnDef = tableMapping.lookupColumnDef(varname);
        if ( columnDef == null ) {
            // The column is tried by the upper-case name first, then lower case. The key stored in
            // predefVars stays upper case, which is why getPredefinedValue and isPredefined
            // upper-case their argument.
            columnDef = tableMapping.lookupColumnDef(varname.toLowerCase());
        }
        // If not Table does not contain it
        if ( columnDef == null )
            return;

        // Convert to column type and store
        Object targetValue = translateToColumnType(value, columnDef);
        predefVars.put(varname, targetValue);
    }

    /**
     * @param varname
     *            name of the column
     * @return value of the predefined column
     */
    public Object getPredefinedValue(String varname) {
        return predefVars.get(varname.toUpperCase());
    }

    /**
     * @param varName
     *            name of the column to check
     * @return true if this a predefined column, if not then false
     */
    public boolean isPredefined(String varName) {
        return predefVars.containsKey(varName.toUpperCase());
    }

    /**
     * @return true if mapping is configured for Valuemation or false if not
     */
    public boolean isValuemationTarget() {
        return vmTarget;
    }

    /**
     * Four predefined columns are available: DATCRE, DATCHG, USERCRE, USERCHG
     * 
     * @param varName
     *            check this name
     * @return true if it is a predefined column
     */
    public boolean isPredefinedName(String varName) {
        // Outside a Valuemation target no name is treated as predefined.
        if ( !isValuemationTarget() ) {
            return false;
        }
        String colName = varName.toUpperCase();
        return colName.equals("DATCRE") || colName.equals("USERCRE") || colName.equals("DATCHG")
                || colName.equals("USERCHG");
    }

    /**
     * @param tableMapping
     *            Mapping for table with actual data
     * @throws EpiBaseException
     */
    public void setPredefinedValues(TableMapping tableMapping) throws EpiBaseException {
        // Predefined values are recomputed per table, so a column matched for one table never
        // leaks into the next.
        predefVars.clear();

        // Create MSM/VM column. Set the USERCRE/CHG to "ORCHESTRA"
        if ( isValuemationTarget() ) {
            setPredefinedValue(tableMapping, "DATCRE", currentDate);
            setPredefinedValue(tableMapping, "USERCRE", "ORCHESTRA");
            setPredefinedValue(tableMapping, "DATCHG", currentDate);
            setPredefinedValue(tableMapping, "USERCHG", "ORCHESTRA");
        }
    }

    /**
     * Converts all values of the current frame to their db types and stores them in the adjusted direction.
     * 
     * @param tableMapping
     * @throws EpiBaseException
     */
    public void adjustValues(TableMapping tableMapping) throws EpiBaseException {
        // Only attributes put as originals are adjusted. Each write goes through putAdjustedValue
        // and overwrites any value a script already set with setVariable for the same name.
        for ( String attributeName : currentFrame.dataTable.keySet() ) {
            XMLElementDef columnDef = tableMapping.lookupColumnDef(attributeName);

            Object attrValue = currentFrame.getOriginalValue(attributeName);
            Object targetValue;
            if ( columnDef == null ) {
                // Attributes without a column mapping are skipped when null, while mapped columns
                // get an explicit null so they still appear as used.
                if ( attrValue == null )
                    continue;
                targetValue = translateToDBType(attrValue);
            } else {
                targetValue = translateToColumnType(attrValue, columnDef);
            }
            putAdjustedValue(attributeName, targetValue);
        }
    }

    /**
     * Sets the value of the variable or attribute in the current frame. If varname starts with "/", the value is also
     * stored as a global variable.
     * 
     * @param varname
     *            variable or attribute name; must not refer to a parent frame
     * @param value
     *            the Java value
     */
    public void setVariable(String varname, Object value) throws ConfigurationException {
        if ( varname.startsWith("../") ) {
            throw new ConfigurationException(LocalizedStringRepository.get(
                "exception.parent_variable_{0}_must_not_be_changed", new Object[] { varname }));
        }
        // A leading "/" also publishes the value globally without the slash, but it is
        // additionally kept in the frame under the slashed name.
        if ( varname.startsWith("/") ) {
            globalVars.put(varname.substring(1), value);
        }
        currentFrame.adjustedTable.put(varname, value);
    }

    /**
     * Sets the value in the current frame directly. Variable name must NOT start with slash.
     * 
     * @param varname
     * @param value
     */
    public void putAdjustedValue(String varname, Object value) throws ConfigurationException {
        if ( varname.startsWith("../") ) {
            throw new ConfigurationException(LocalizedStringRepository.get(
                "exception.parent_variable_{0}_must_not_be_changed", new Object[] { varname }));
        }
        currentFrame.adjustedTable.put(varname, value);
    }

    /**
     * Gets the Value of the adjusted element or variable denoted by varname. If the requested value isn't adjusted yet,
     * the original value (if present) will be returned.
     * 
     * @param path
     *            the name of the object attribute or variable (a global variable if prefixed with "/")
     * @return the value
     */
    public Object getAdjustedValue(String path) throws ConfigurationException {
        // A leading "/" reads only the global variables and never looks at frames.
        if ( path.startsWith("/") ) {
            return globalVars.get(path.substring(1));
        } else {
            return currentFrame.getAdjustedValue(path);
        }
    }

    public void logValues() {
        logger.warning(currentFrame.getFormattedValues());
    }

    /**
     * Sets a global variable to a specific value.
     * 
     * @param varname
     * @param value
     */
    public void setGlobalVariable(String varname, Object value) {
        globalVars.put(varname, value);
    }

    /**
     * Gets the value of the global variable denoted by varname.
     * 
     * @param varname
     * @return the variable value or null if such a variable doesn't exist
     */
    public Object getGlobalVariable(String varname) {
        return globalVars.get(varname);
    }

    /**
     * @return the globalVars
     */
    public Map<String, Object> getGlobalVariables() {
        // The live map is returned, so callers' changes affect lookups.
        return globalVars;
    }

    /**
     * setCanceled set import cancel flag for current frame and all childs
     */
    public void setCanceled() {
        currentFrame.canceled = true;
    }

    /**
     * @return has cancel flag been set or not
     */
    public boolean isCanceled() {
        return (currentFrame != null && currentFrame.canceled);
    }

    /**
     * Sets the result state of this import.
     * 
     * @param state
     */
    public void setResultState(RESULTSTATE state) {
        // Result states only escalate: a state replaces the current one only if its enum ordinal
        // is higher, so a later SUCCESS or WARNINGS never hides an earlier ERRORS or FAILED.
        // Reordering the RESULTSTATE constants changes this ranking.
        if ( state.ordinal() > resultState.ordinal() ) {
            resultState = state;
        }
    }

    /**
     * @return current result state
     */
    public RESULTSTATE getResultState() {
        return resultState;
    }

    /**
     * Checks, if the result is failed.
     * 
     * @return true if the result state is FAILED
     */
    public boolean isFailed() {
        return resultState == RESULTSTATE.FAILED;
    }

    /**
     * @return the names of all attributes in the current Frame
     */
    public Set<String> getInputVarNames() {
        // The live key set is returned; removing from it removes originals from the frame.
        return currentFrame.dataTable.keySet();
    }

    /**
     * @param attrName
     *            name of a column
     * @return true if this column gets a value via mapping script
     */
    public boolean isUsed(String attrName) {
        return (currentFrame.adjustedTable.containsKey(attrName));
    }

    /**
     * @param allColumnDefs
     *            list with all column definitions (most probable use tableMapping.getColumnDefs()
     * @return List of columns names that are assigned a value
     */
    public Collection<String> getUsedAttrNames(Map<String, XMLElementDef> allColumnDefs) {
        List<String> result = new ArrayList<String>();

        // Check script assigned values
        for ( String key : currentFrame.adjustedTable.keySet() ) {
            XMLElementDef attrDef = allColumnDefs.get(key);
            if ( attrDef != null ) {
                result.add(key);
            }
        }

        // Check predefined values too
        for ( String key : predefVars.keySet() ) {
            // Always uppercase
            XMLElementDef attrDef = allColumnDefs.get(key);
            if ( attrDef == null ) {
                attrDef = allColumnDefs.get(key.toLowerCase());
            }
            if ( attrDef != null ) {
                result.add(attrDef.getSimpleName());
            }
        }
        return result;
    }

    /**
     * Gets a {@link TypeConverter} corresponding to a name.
     * 
     * @param converterName
     * 
     * @return the converter or null, if no matching converter is found
     */
    public TypeConverter getConverter(String converterName) {
        return converters.get(converterName);
    }

    @SuppressWarnings("unchecked")
    private <T extends TypeConverter> T getConverter(Class<T> cls) throws ConfigurationException {
        String converterName = cls.getSimpleName();
        T result = (T) converters.get(converterName);
        if ( result == null ) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.unknown_type_converter_{0}",
                new Object[] { converterName }));
        }
        return result;
    }

    /**
     * Converts a column info to a type specifier for "java.sql.Types"
     * 
     * @param columnDef
     *            the column definition for the attribute
     * @return the java.sql.Types for this column
     */
    public int getSQLType(XMLElementDef columnDef) throws ConfigurationException {
        String converterName = columnDef.lookupOrchestraAppInfo("typeconversion");
        if ( converterName != null ) {
            TypeConverter converter = getConverter(converterName);
            if ( converter != null ) {
                return converter.getSQLType();
            }
        }
        SimpleTypeDefInterface typeDef = columnDef.getContentType();
        SimpleType baseType = typeDef.getBaseType();

        return TypeHelper.getSQLTypeFor(baseType);
    }

    private Object translateToColumnType(Object attrValue, XMLElementDef columnDef) throws EpiBaseException {
        // Try to apply converters, if this is switched on
        if ( useConverters ) {
            String converterName = columnDef.lookupOrchestraAppInfo("typeconversion");
            if ( converterName != null ) {
                // getConverter(String) returns null for an unknown name, so a misspelled
                // typeconversion falls through silently to base-type conversion instead of
                // failing.
                TypeConverter converter = getConverter(converterName);
                // BooleanToYN is deliberately bypassed here and the value passes through
                // unchanged, whereas every other configured converter is applied. getSQLType still
                // reports the BooleanToYN SQL type for such a column.
                if ( converter instanceof BooleanToYN ) {
                    return attrValue;
                } else if ( converter != null ) {
                    return converter.convert(attrValue);
                }
            }
        }

        // Convert according to column baseType
        SimpleTypeDefInterface typeDef = columnDef.getContentType();
        SimpleType baseType = typeDef.getBaseType();

        // A STRING column turns any non-null value into text, with dates formatted by
        // DateToString; null stays null.
        if ( baseType == SimpleTypes.STRING ) {
            if ( attrValue instanceof Date ) {
                // The class-based lookup throws a ConfigurationException if the converter was not
                // registered, so this path requires initialize() to have run first.
                DateToString converter = getConverter(DateToString.class);
                return converter.dateToString((Date) attrValue);
            } else if ( attrValue instanceof XMLGregorianCalendar ) {
                DateToString converter = getConverter(DateToString.class);
                return converter.xmlCalendarToString((XMLGregorianCalendar) attrValue);
            } else {
                // Just form a String in other cases
                return attrValue == null ? null : attrValue.toString();
            }
        } else if ( attrValue instanceof BigInteger ) {
            // On Oracle a BigInteger is bound as BigDecimal; other databases receive the
            // BigInteger as is.
            if ( dbInfo.isDBType("Oracle") ) {
                return new BigDecimal((BigInteger) attrValue);
            } else {
                return attrValue;
            }
        } else if ( attrValue instanceof XMLGregorianCalendar ) {
            XMLGregorianCalendar calendar = (XMLGregorianCalendar) attrValue;
            QName schemaType = calendar.getXMLSchemaType();
            GregorianCalendar javaCalendar = calendar.toGregorianCalendar();
            long timeInMillis = javaCalendar.getTimeInMillis();
            // Schema types are compared by reference against the DatatypeConstants QNames. Any
            // other kind (such as gYear or gMonthDay) throws here, while translateToDBType passes
            // it through unchanged.
            if ( schemaType == DatatypeConstants.DATETIME ) {
                return new Timestamp(timeInMillis);
            } else if ( schemaType == DatatypeConstants.DATE ) {
                return new java.sql.Date(timeInMillis);
            } else if ( schemaType == DatatypeConstants.TIME ) {
                return new Time(timeInMillis);
            } else {
                throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_type_format_received"),
                    false);
            }
        } else if ( attrValue instanceof Duration ) {
            Duration duration = (Duration) attrValue;
            DurationToInt converter = getConverter(DurationToInt.class);
            return converter.toNumber(duration);
        } else if ( baseType == SimpleTypes.DATETIME ) {
            if ( attrValue instanceof Date ) {
                Date date = (Date) attrValue;
                return new Timestamp(date.getTime());
            }
        } else if ( baseType == SimpleTypes.DATE ) {
            if ( attrValue instanceof Date ) {
                Date date = (Date) attrValue;
                return new java.sql.Date(date.getTime());
            }
        }
        return attrValue;
    }

    /**
     * Translates a Java value to a value that can be stored directly in the database table.
     * 
     * @param attrValue
     *            original Java value
     * @return the value that shall be bound as a parameter in a sql statement
     */
    private Object translateToDBType(Object attrValue) {
        if ( attrValue instanceof BigInteger ) {
            if ( dbInfo.isDBType("Oracle") ) {
                return new BigDecimal((BigInteger) attrValue);
            } else {
                return attrValue;
            }
        } else if ( attrValue instanceof XMLGregorianCalendar ) {
            XMLGregorianCalendar calendar = (XMLGregorianCalendar) attrValue;
            QName schemaType = calendar.getXMLSchemaType();
            GregorianCalendar javaCalendar = calendar.toGregorianCalendar();
            long timeInMillis = javaCalendar.getTimeInMillis();
            if ( schemaType == DatatypeConstants.DATETIME ) {
                return new Timestamp(timeInMillis);
            } else if ( schemaType == DatatypeConstants.DATE ) {
                return new java.sql.Date(timeInMillis);
            } else if ( schemaType == DatatypeConstants.TIME ) {
                return new Time(timeInMillis);
            }
        }
        return attrValue;
    }

}
