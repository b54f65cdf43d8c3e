/*
 * Writes structured message content into database tables through a tree of TableMapping objects,
 * either event by event (createElement, addSimpleElement, closeElement) or by walking a whole
 * StructuredValue tree in writeTargetTree. Each opened element selects a mapping: a root one by
 * element name from baseMappings, or a nested one from the current mapping's children. The mapping
 * is pushed on a stack and a frame is opened in the shared BoMappingContext. Column values gather
 * in the context and are written when the next element opens or the current one closes.
 * setConnection must come before any write, since it prepares the statements, and close flushes
 * batched work and releases mappings and connection.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.XMLElementDef;
import emds.util.Base64Binary;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.type.XMLGregorianFormat;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

class BoMessageConstructor implements MessageConstructor, MessageBuilder
{
	private static Logger logger = Logger.getLogger("emds.runtime.dbtarget");
	private final BoMappingContext 			context;
	/**
	 * Set once a simple element value arrives after the last write, and passed on as
	 * hasColumnData, so an element that got no column values skips the table write itself.
	 */
	private boolean							pendingData = false;
	/**
	 * Set by createElement and cleared after the write, so each opened element is written at most
	 * once: at the next createElement or at its closeElement.
	 */
	private boolean							pendingElement = false;
	private DBConnection					connection = null;
	/**
	 * Mirrors element nesting; the top entry is always currentTableMapping, which is restored from
	 * it after every pop.
	 */
	private Stack<TableMapping>				tableMappingStack = new Stack<TableMapping>();
	private TableMapping					currentTableMapping = null;
	private List<TableMapping>				baseMappingList = null;
	private Map<String, TableMapping>		baseMappings = null;
	private TableKey						currentKey;
	/**
	 * When true, result elements mirror the input and elements are still processed after the
	 * context has failed.
	 */
	private boolean            				hasResult = true;
	/**
	 * SQL errors are only recorded until the context's error count exceeds this limit; past it the
	 * error is thrown with the rollback flag.
	 */
	private int                 			maxErrCount;
	
	@Override
	public void setNamespaceContext(BasicNamespaceContext namespaces) {
	}

	/**
	 * Root mappings are keyed by target root name; if two share a name, the later one wins in the
	 * map, while the list still keeps both for initialisation and cleanup.
	 */
	public BoMessageConstructor(BoMappingContext conversionContext, List<TableMapping> childMappingList, boolean hasResult, int maxErrCount) {
		this.context = conversionContext;
		this.baseMappingList = childMappingList;
		baseMappings = new HashMap<String, TableMapping>();
		for (TableMapping childMapping : childMappingList) {
			String elementName = childMapping.getTargetRootName();
			baseMappings.put(elementName, childMapping);
		}
		this.maxErrCount = maxErrCount;
		this.hasResult = hasResult;
	}

	/**
	 * Prepares SQL statements on every root mapping with the new connection; an SQLException is
	 * logged and rethrown wrapped in a TechnicalException.
	 */
	public void setConnection(DBConnection connection) throws EpiBaseException {
		this.connection = connection;
		try {
			for (TableMapping mapping : baseMappingList) {
				mapping.initSQLStatements(connection);
			}
		} catch (SQLException e) {
			TechnicalException te = new TechnicalException(e, false);
			logger.throwing(BoDatabaseTargetInstance.class.getName(), "setConnection", te);
			throw te;
		}
	}

	public void setDataTracing(DataTracing dataTracing) throws EpiBaseException {
		for (TableMapping mapping : baseMappingList) {
			mapping.setDataTracing(dataTracing);
		}
	}

	/**
	 * Free content outside named elements has no column to go to, so it is always rejected.
	 */
	public void addContent(Object contentValue) throws EpiBaseException {
		throw new TechnicalException(LocalizedStringRepository.get("exception.not_supported"), false);
	}

	/**
	 * Used only when no result is written: each mandatory key attribute needs an original or
	 * adjusted value, and the first one with neither cancels the context and ends the scan.
	 */
	private void checkKey(TableKey key) throws EpiBaseException {
		Set<String> keyAttrNames = key.getAttributeNames();
		for (String keyAttrName : keyAttrNames) {
			boolean allowNullValue = key.isOptional(keyAttrName);
			if (allowNullValue) {
				continue;
			}
			Object value = context.getOriginalValue(keyAttrName);
			if (value == null) {
				value = context.getAdjustedValue(keyAttrName);
				if (value == null) {
					context.setCanceled();
					break;
				}
			}
		}
	}

	/**
	 * Key attributes always become result keys, even when null, carrying their optional flag;
	 * other attributes are added only when non-null and not Base64Binary. Predefined attributes
	 * are skipped. A null key yields an empty set, so key.isOptional is never reached with a null
	 * key.
	 */
	private void writeResultAttributes(TableKey key) throws EpiBaseException {
		Set<String> keyAttrNames = (key == null) ? Collections.<String>emptySet() : key.getAttributeNames();
		List<String> targetAttributes = currentTableMapping.getTargetAttributes();
		for (String attrName : targetAttributes) {
			if (context.isPredefined(attrName)) {
				continue; // no data
			}
			Object adjustedValue = context.getAdjustedValue(attrName);
			if (keyAttrNames.contains(attrName)) {
				Object value = translateFromColumnType(adjustedValue);
				boolean allowNullValue = key.isOptional(attrName);
				context.addResultKey(attrName, value, allowNullValue);
				continue;
			}
			if (adjustedValue == null) {
				continue;
			}
			Object value = translateFromColumnType(adjustedValue);
			if (value instanceof Base64Binary) {
				continue;
			}
			context.addResultAttr(attrName, value);
		}
		context.writeChildInfosToResult();
	}

	/**
	 * Writes the element opened last, if not written yet, and turns an SQLException into a result
	 * error plus a logged warning until the error limit is passed.
	 */
	private void writePendingElement() throws EpiBaseException {
		if (!pendingElement) {
			return;
		}
		try {
			executeElementStatements(pendingData);
		} catch (SQLException sqle) {
			String errorMessage = getSQLErrorMessage(sqle);
			context.addResultInfo("error", null, errorMessage); // split errors
			context.logValues();
			if (context.getErrorCount() > maxErrCount) {
				throw new TechnicalException(errorMessage, sqle, true); // cause rollback
			}
			logger.warning(errorMessage);
		} finally {
			pendingData = false;
			pendingElement = false;
		}
	}

	/**
	 * Builds the message from the localized text (or a fixed fallback), strips one trailing
	 * newline, and appends a suffix for the SQLSTATE classes 22, 23 and 42. Example: state "23505"
	 * gets the unique-constraint suffix, while "08001" or a one-character state gets none.
	 */
	public static String getSQLErrorMessage(SQLException sqle) {
		StringBuilder buffer = new StringBuilder(400);
		String message = sqle.getLocalizedMessage();
		if (message == null) {
			message = "Datenbankfehler";
		}
		buffer.append(message);
		// remove '\n' at end of error message
		int buflen = buffer.length();
		if (buflen > 0 && buffer.charAt(buflen-1) == '\n') {
			buffer.setLength(buflen-1);
		}
		String sqlstate = sqle.getSQLState();
		if (sqlstate != null) {
			sqlstate = sqlstate.trim();
		}
		// The length check guards the two-character substring that yields the class code.
		if (sqlstate != null && sqlstate.length() > 1) {
			String classcode = sqlstate.substring(0, 2);
			if (classcode.equals("22")) {
				// data exception
				if (sqlstate.equals("22001")) {
					buffer.append(": Zeichendaten wurden rechts abgeschnitten");
				} else {
					buffer.append(": Ausnahmebedingung (Daten)");
				}
			} else if (classcode.equals("23")) {
				// integrity constraint
				if (sqlstate.equals("23505")) {
					buffer.append(": Verstoß gegen unique constraint");
				} else {
					buffer.append(": Ungültige Integritätsbedingung");
				}
			} else if (classcode.equals("42")) {
				// syntax error or access rule violation
				if (sqlstate.equals("42703")) {
					buffer.append(": undefinierter Spalten-, Attribut- oder Parametername");
				} else if (sqlstate.equals("42704")) {
					buffer.append(": undefinierter Name eines Objekts oder einer Integritätsbedingung");
				} else {
					// 42601 	Syntaxfehler 
					buffer.append(": Syntaxfehler oder ungültige Zugriffsregel");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Steps run in a fixed order: predefined values, value adjustment, BEFORE_CHANGE trigger,
	 * key-change test, optional lookup, column expressions, result or key check, then the write
	 * and AFTER_ENTER trigger. The triggers and lookup may alter values, so the key test and the
	 * write must come after them.
	 */
	private void executeElementStatements(boolean hasColumnData) throws EpiBaseException, SQLException {
		if (context.isValuemationTarget()) {
			context.setPredefinedValues(currentTableMapping);
		}
		logger.fine("convert values to SQL types ");
		context.adjustValues(currentTableMapping);
		// execute trigger BEFORE_CHANGE
		currentTableMapping.executeTrigger(Trigger.Type.BEFORE_CHANGE, context);
		// dynamic modification of key or select doesn't require set modification
		boolean keyChanged = (currentTableMapping.keyChanged(currentKey) ||
				              currentTableMapping.keySetChanged(context));
		// A cached select is invalidated when the key or select set changed, before the lookup
		// reads the current row again.
		if (currentTableMapping.needsTargetLookup(context)) {
			if (keyChanged || currentTableMapping.selectSetChanged(context)) {
				currentTableMapping.invalidateSelect();
			}
			// complete modified entry by reading the modifiable values
			currentTableMapping.executeTargetLookup(connection, context);
		}
		// Column expressions can supply data even when the element brought no values, which turns
		// the write on.
		if (currentTableMapping.executeColumnExpressions(context)) {
			hasColumnData = true;
		}
		if (hasResult) {
			writeResultAttributes(currentKey);
		} else if (currentKey != null) {
			checkKey(currentKey);
		}
		// A canceled element skips both the table write and the AFTER_ENTER trigger.
		if (context.isCanceled()) {
			// cancel is a valid operation, so we return directly here
			return; 
		}
		if (hasColumnData) {
			// A changed key rebuilds every statement; a changed attribute set rebuilds only the
			// insert when nulls are written, otherwise all statements.
			if (keyChanged) {
				currentTableMapping.invalidateStatements();
			} else if (currentTableMapping.attributeSetChanged(context)) {
				// attribute sets which includes optional attributes are difficult to handle because
				// NULL values for these attributes have nothing in common with NONEXISTING values.  
				if (currentTableMapping.isWriteNulls()) {
					currentTableMapping.invalidateInsert();
				} else {
					currentTableMapping.invalidateStatements();
				}
			}
			logger.fine("write data to table " + currentTableMapping.getTableName());
			currentTableMapping.execute(connection, context);
		}
		// execute trigger AFTER_ENTER
		currentTableMapping.executeTrigger(Trigger.Type.AFTER_ENTER, context);
	}

	/**
	 * Stores the value under the local name only, ignoring the namespace; nothing is stored once
	 * the context failed and no result is wanted.
	 */
	public void addSimpleElement(QName qname, Object contentValue)
			throws EpiBaseException {
		if (context.isFailed() && !hasResult) {
			// avoid unnecessary processing
			return;
		}
		String attributeName = qname.getLocalPart();
		context.putElementValue(attributeName, contentValue);
		pendingData = true;
	}

	/**
	 * Must pair with an earlier createElement: it writes the pending element, runs BEFORE_LEAVE
	 * unless canceled, then always closes the result element, releases the frame and pops the
	 * mapping.
	 */
	public void closeElement() throws EpiBaseException {
		if (!context.isFailed() || hasResult) {
			writePendingElement();
			if (!context.isCanceled()) {
				try {
					// execute trigger BEFORE_LEAVE
					currentTableMapping.executeTrigger(Trigger.Type.BEFORE_LEAVE, context);
				} catch (SQLException e) {
					throw new TechnicalException(e, true);
				}
			}
		}
		if (hasResult) {
			context.closeResultElement();
		}
		logger.info("closeElement");
		context.releaseFrame();
		tableMappingStack.pop();
		if (tableMappingStack.isEmpty()) {
			currentTableMapping = null;
		} else {
			currentTableMapping = tableMappingStack.peek();
		}
	}

	/**
	 * The parent's pending write runs before the child's frame opens, so parent rows are written
	 * before child rows. keyName picks which key of the mapping is used.
	 */
	public void createElement(QName qname, String keyName) throws EpiBaseException {
		String localName = qname.getLocalPart();
		if (!context.isFailed() || hasResult) {
			writePendingElement();
		}
		context.createFrame();
		pendingElement = true;
		logger.info("createElement " + localName);
		if (hasResult) {
			context.openResultElement(localName);
		}
		if (currentTableMapping == null) {
			currentTableMapping = baseMappings.get(localName);
		} else {
			currentTableMapping = currentTableMapping.lookupChildMapping(localName);
		}
		if (currentTableMapping == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.error._message_structure_doesn't_match_the_message_type"), false);
		}
		tableMappingStack.push(currentTableMapping);
		currentKey = currentTableMapping.getKey(keyName);
	}

	/**
	 * Recursive path used by writeTargetTree. A node without a matching mapping is skipped with
	 * its whole subtree. Leaf children become column values first; children that have children of
	 * their own are visited only after this element's statements ran.
	 */
	private void writeTargetNode(StructuredNode node) throws Exception {
		QName qname = node.getName();
		String localName = qname.getLocalPart();
		TableMapping mapping = (currentTableMapping == null) ? baseMappings.get(localName) : currentTableMapping.lookupChildMapping(localName);
		if (mapping == null) {
			return;
		}
		currentTableMapping = mapping;
		context.createFrame();
		if (hasResult) {
			context.openResultElement(localName);
		}
		tableMappingStack.push(currentTableMapping);
		if (!context.isFailed() || hasResult) {
			currentKey = currentTableMapping.getUsedKey();
			TableKey defaultKey = null;
			// With no configured key, the key is built from the children whose isKey attribute is
			// true; it may end up with no attributes.
			if (currentKey == null) {
				// create default key where each key attribute has 'isKey=true' as attribute on corresponding xml element
				defaultKey = new TableKey("defaultKey");
			}
			boolean hasColumnData = false;
			NodeIterator nodes = node.getChildren();
			while (nodes.hasNext()) {
				StructuredNode childNode = nodes.next();
				if (childNode.hasChildren()) {
					continue; // column must not have child elements  
				}
				QName childName = childNode.getName();
				String attributeName = childName.getLocalPart();
				// Column definitions are tried by local name first, then target child definitions
				// by qualified name; leaves matching neither are ignored.
				XMLElementDef attributeDef = currentTableMapping.lookupColumnDef(attributeName);
				if (attributeDef == null) {
					attributeDef = currentTableMapping.lookupTargetChildDef(childName);
				}
				if (attributeDef == null) {
					continue;
				}
				SimpleType valueType = attributeDef.getContentType().getBaseType();
				Object defaultValue = attributeDef.getDefaultValue();
				Object attrValue = childNode.getNodeValue(valueType, defaultValue);
				if (defaultKey != null) {
					Boolean childIsKey = (Boolean)childNode.getAttrValue(new QName("isKey"), SimpleTypes.BOOLEAN, Boolean.FALSE);
					if (childIsKey) {
						defaultKey.addElement(attributeName);
					}
				}
				context.putElementValue(attributeName, attrValue);
				hasColumnData = true;
			}
			nodes.close();
			if (currentKey == null) {
				currentKey = defaultKey;
			}
			try {
				executeElementStatements(hasColumnData);
				nodes = node.getChildren();
				while (nodes.hasNext()) {
					StructuredNode childNode = nodes.next();
					if (childNode.hasChildren()) {
						writeTargetNode(childNode);
					}
				}
				nodes.close();
				if (!context.isCanceled()) {
					// execute trigger BEFORE_LEAVE
					currentTableMapping.executeTrigger(Trigger.Type.BEFORE_LEAVE, context);
				}
			} catch (SQLException sqle) {
				String errorMessage = getSQLErrorMessage(sqle);
				context.addResultInfo("error", null, errorMessage); // split errors
				context.logValues();
				if (context.getErrorCount() > maxErrCount) {
					throw new TechnicalException(errorMessage, sqle, true); // cause rollback
				}
				logger.warning(errorMessage);
			}
		}
		if (hasResult) {
			context.closeResultElement();
		}
		context.releaseFrame();
		tableMappingStack.pop();
		if (tableMappingStack.isEmpty()) {
			currentTableMapping = null;
		} else {
			currentTableMapping = tableMappingStack.peek();
		}
	}

	/**
	 * Reads the message from the "MSG" variable; no message means nothing to write. Top-level
	 * leaves are not visited, and the structured value is closed in every case.
	 */
	public void writeTargetTree(VariableContainer localVars) throws EpiBaseException {
		Message message = (Message)localVars.getVariable("MSG");
		if (message == null) {
			return;
		}
		StructuredValue structuredValue = (StructuredValue)message.getContent(StructuredValue.class);
		if (structuredValue == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_structured_content"), false);
		}
		try {
			StructuredNode rootNode = structuredValue.getRoot();
			NodeIterator nodes = rootNode.getChildren();
			while (nodes.hasNext()) {
				StructuredNode childNode = nodes.next();
				if (childNode.hasChildren()) {
					writeTargetNode(childNode);
				}
			}
			nodes.close();
		} catch (EpiBaseException ebe) {
			throw ebe;
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_root_node"), e, false);
		} finally {
			structuredValue.close();
		}
	}

	/**
	 * Only the MODE attribute is tolerated, and it has no effect; any other attribute is rejected.
	 */
	public void setAttribute(String attributeName, Object contentValue)
			throws EpiBaseException {
		if (attributeName.equals("MODE")) {
			return; // MODE is ignored
		}
		throw new TechnicalException(LocalizedStringRepository.get("exception.attributes_are_not_supported"), false);
	}

	public void setAttribute(QName attributeName, Object contentValue)
			throws EpiBaseException {
		if (attributeName.getLocalPart().equals("MODE")) {
			return; // MODE is ignored
		}
		throw new TechnicalException(LocalizedStringRepository.get("exception.attributes_are_not_supported"), false);
	}
	
	
	
	public String getBuilderName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Output goes to the database, so no message is ever built.
	 */
	public Message getMessage() throws EpiBaseException {
		return null;
	}

	public void setMessageType(QName messageType) throws EpiBaseException {

	}

	public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier,
			QName msgType, Map<String, String> props, QualityOfService qos, Date date) throws EpiBaseException {

	}



	/**
	 * Batched statements are flushed first; cleanup runs even when flushing fails.
	 */
	public void close() throws EpiBaseException {
		try {
			connection.flushBatch();
		} catch (SQLException e) {
			throw new TechnicalException(e, false);
		} finally {
			cleanUp();
		}
	}

	/**
	 * The connection reference is cleared after cleanup, so a second call skips it.
	 */
	public void cleanUp() {
		for (TableMapping mapping : baseMappingList) {
			mapping.cleanUp();
		}
		if (connection != null) {
			connection.cleanUp();
			connection = null;
		}
	}

	/**
	 * java.sql.Date, Time and Timestamp are sibling subclasses of java.util.Date, so at most one
	 * conversion applies; all other values pass through unchanged.
	 */
	private Object translateFromColumnType(Object columnValue) {
		Object result = columnValue;
		if (columnValue instanceof java.sql.Date) { // java.sql.Date is subclass of Date
			result = XMLGregorianFormat.convertDate((java.sql.Date)columnValue);
		}
		if (columnValue instanceof Time) {         // java.sql.Time is subclass of Date
			result = XMLGregorianFormat.convertTime((Time)columnValue);
		} else if (columnValue instanceof Timestamp) { // java.sql.Timestamp is subclass of Date
			result = XMLGregorianFormat.convertDatetime((Timestamp)columnValue, true);
		}
		return result;
	}

}
