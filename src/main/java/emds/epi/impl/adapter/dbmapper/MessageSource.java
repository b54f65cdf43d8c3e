/*
 * Reads rows from nodes inside a structured message stored in a process variable, so that column
 * mappings can take their values from it as from a table. prepare parses the path expression
 * against the mapper's source type and records the value type of each child element and attribute
 * of the selected node type. setFilter supplies the variable container that open later reads the
 * message from, so it has to run before open; prepare has to run before open as well, because open
 * evaluates the parsed expression. next steps through the matching nodes, and the getters then
 * read values from the current node until close releases the context and the message content.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.expr.AbstractNodeExpression;
import emds.mapping.expr.ExpressionParser;
import emds.mapping.expr.InternalParserFactory;
import emds.mapping.expr.MappingContext;
import emds.mapping.jaxen.XPath;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.ContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jaxen.JaxenException;

public class MessageSource extends DataSource {

  private DBMapper mapper;
  private String msgVarName;
  private String pathExpressionText;
  private String filterText;
  /**
   * Passed empty to the parser factory in prepare.
   */
  private Map<String,Parameter> varMap;
  private RootElementDef sourceType;

  private BasicNamespaceContext expressionNamespaces;
  private String defaultNamespace;
  private AbstractNodeExpression nodeExpr;
  private XMLElementDef lastNodeDef;
  /**
   * Keyed by qualified name for both child elements and attributes; attributes are put in after
   * elements, so an attribute overwrites an element that has the same QName.
   */
  private Map<QName,SimpleType> attrTypes;

  private VariableContainer localVars;
  private MappingContext mappingContext;
  private StructuredValue structuredValue;

  private NodeIterator sourceNodes;
  /**
   * Position handed to the mapping context. It starts at 1 for the first node and counts every
   * node visited, including nodes the filter rejects.
   */
  private int numberOfElements;
  private StructuredNode sourceNode;
  private XPath filterExpression;

  public MessageSource(DBMapper mapper, String msgVarName, String sourcePath) {
    this.mapper = mapper;
    this.msgVarName = msgVarName;
    this.pathExpressionText = sourcePath;

    varMap = new HashMap<String,Parameter>();
    attrTypes = new HashMap<QName,SimpleType>();

    expressionNamespaces = mapper.getSourceNamespaces();
  }

  @Override
  public void prepare(List<ColumnMapping> columnMappings)
    throws SQLException, EpiBaseException {

    sourceType = mapper.getSourceType();
    defaultNamespace = sourceType.getTargetNamespace();

    InternalParserFactory parserFactory = new InternalParserFactory(sourceType);
    ExpressionParser parser = parserFactory.getParser(varMap,sourceType,sourceType);
    if (expressionNamespaces != null) {
      parser.setExpressionNamespaces(expressionNamespaces);
    }

    // lastNodeDef is the type definition of the nodes the path selects, and the type map below is
    // built from it.
    nodeExpr = parser.parseChildNodeExpr(pathExpressionText);
    lastNodeDef = parser.getLastParsedNodeDef();

    // Construct map of element and attribute types.

    for (ContentDef child : lastNodeDef.getChildDefs()) {
      // The cast expects every child definition to be an XMLElementDef; any other kind raises a
      // ClassCastException.
      XMLElementDef nodeDef = (XMLElementDef) child;
      QName name = nodeDef.getName();
      SimpleType nodeType = nodeDef.getValueType();
      attrTypes.put(name, nodeType);
    }

    for (AttributeDef attr : lastNodeDef.getXMLAttributeDefs()) {
      QName name = attr.getName();
      SimpleType nodeType = attr.getValueType();
      attrTypes.put(name, nodeType);
    }
  }

  @Override
  public void open() throws Exception {

    // The context is initialised with localVars, which setFilter stored, so the expressions can
    // refer to process variables; a frame is created before the path is evaluated.
    mappingContext = new MappingContext();
    mappingContext.initialize(localVars);
    mappingContext.setNamespaceContext(expressionNamespaces);
    mappingContext.createFrame();

    numberOfElements = 0;

    Message message = (Message) localVars.getVariable(msgVarName);
    structuredValue = (StructuredValue) message.getContent(StructuredValue.class);
    StructuredContent parentSource = structuredValue.getRoot();
    sourceNodes = nodeExpr.eval(parentSource,mappingContext);

    // Registers the iterator with the context so that releaseAll in close also closes it.
    mappingContext.defereClose(sourceNodes);
  }

  @Override
  public void close() throws Exception {
    mappingContext.releaseAll();
    ResourceHelper.close(structuredValue);
  }

  @Override
  public void setFilter(List<ColumnMapping> columnMappings,
                        String newFilter,
                        VariableContainer arguments)
    throws TechnicalException {

    // Replace parameter declarations by corresponding values.

    localVars = arguments;

    // Parameter declarations in the filter are replaced by argument values; an empty or null
    // result means no filter, and both filter fields are cleared.
    String text = Mapping.replaceArgs(newFilter,arguments);
    if (text == null || text.length() == 0) {
      filterText = null;
      filterExpression = null;
    } else {
      filterText = text;
    }

    // The XPath object is built for each filter text, since its variables may have changed.
    if (filterText != null) {
      try {
        filterExpression = new XPath(filterText);
      } catch (JaxenException e) {
        throw new TechnicalException(LocalizedStringRepository.get("exception.bad_filter_expression"),e,false);
      }
    }
  }

  public boolean hasFilter() {
    return filterText != null && filterText.length() > 0;
  }

  @Override
  public boolean next() throws Exception {
    while (sourceNodes.hasNext()) {
      sourceNode = sourceNodes.next();
      // The pre-increment gives the first node position 1, the second 2, and so on.
      mappingContext.setCurrentSource(sourceNode,++ numberOfElements);

      if (!hasFilter()) {
        return true;

      } else {
        // The context is set again for each node so that variables and the current position in the
        // filter resolve against this node.
        filterExpression.setMappingContext(mappingContext);

        if (filterExpression.booleanValueOf(sourceNode)) {
          // filter evaluated positively - leave row unfiltered.
          return true;
        }
      }
    }

    // No more elements.

    return false;
  }

  /**
   * Only the first colon splits the name. "ns:amount" becomes a QName with the URI bound to prefix
   * ns in expressionNamespaces, local name amount and prefix ns; "amount" becomes nullNamespace
   * plus amount.
   */
  private final QName parseQName(String prefixedName, String nullNamespace) {
    int colonIndex = prefixedName.indexOf(':');
    if (colonIndex < 0) {
      return new QName(nullNamespace,prefixedName);
    }
    String prefix = prefixedName.substring(0,colonIndex);
    String local = prefixedName.substring(colonIndex + 1);
    String uri = expressionNamespaces.getNamespaceURI(prefix);
    return new QName(uri,local,prefix);
  }

  @Override
  public Object getObject(String sourcePropertyName) throws Exception {
    // A leading "@" selects an attribute in no namespace, so "@id" gives ("", id). Any other name
    // is a child element in the source type's target namespace.
    boolean isAttr = sourcePropertyName.startsWith("@");

    QName qname;
    if (isAttr) {
      String attrName = sourcePropertyName.substring(1);
      qname = parseQName(attrName,"");
    } else {
      qname = parseQName(sourcePropertyName,defaultNamespace);
    }

    // The declared type comes from the map built in prepare; a name missing from it, such as an
    // undeclared child, is read as a string.
    SimpleType attrType = attrTypes.get(qname);
    if (attrType == null) {
      attrType = SimpleTypes.STRING;
    }

    if (isAttr) {
      return sourceNode.getAttrValue(qname,attrType,null);
    } else {
      return sourceNode.getChildValue(qname,attrType,null);
    }
  }

  /**
   * Unlike getObject, this ignores the declared types and always asks the node for a string value.
   */
  @Override
  public String getString(String sourcePropertyName) throws Exception {
    boolean isAttr = sourcePropertyName.startsWith("@");

    QName qname;
    if (isAttr) {
      String attrName = sourcePropertyName.substring(1);
      qname = parseQName(attrName,"");
    } else {
      qname = parseQName(sourcePropertyName,defaultNamespace);
    }

    if (isAttr) {
      return (String) sourceNode.getAttrValue(qname,SimpleTypes.STRING,null);
    } else {
      return (String) sourceNode.getChildValue(qname,SimpleTypes.STRING,null);
    }
  }

  @Override
  public Timestamp getTimestamp(String sourceColumnName) throws Exception {
    // The timestamp is read as text first and then parsed as an XML date-time value.
    String strTimestamp = getString(sourceColumnName);
    return MappingFunctions.parseXMLTimestamp(strTimestamp);
  }
}
