/*
 * Turns a schema element definition into a tree of query descriptions. setChildElements makes an
 * AttributeDefinition for each simple, single-valued child. For each lookupStatement annotation it
 * appends a reversed select-into statement. Each complex child becomes a nested BoQuery, whose
 * FROM text and WHERE condition come from initSQLQuery. With update set, attributes are rebuilt
 * but keep their earlier internal flags, and existing sub-queries are reused by name. Statements
 * and converter-derived DB types are produced only on the initial build. clone copies the
 * attribute list and the sub-query tree deeply, so a copy can be changed on its own.
 */
package emds.epi.impl.adapter.database.boreader;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.expr.PathExpression;
import emds.mapping.type.AppInfo;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ContentDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.XMLElementDef;
import emds.util.SourcePos;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executable query for one (root) schema element.
 * 
 * <ul>
 * <li>consists of attribute, from and condition parts</li>
 * <li>keeps the map from attribute name to table column</li>
 * <li>allows nesting to represent compound schema elements</li>
 * </ul>
 * 
 */
public class BoQuery implements Cloneable {
    protected static Logger logger = Logger.getLogger("emds.epi");

    /**
     * Maps a typeconversion name to the DB type name used when no dbtypename is given, e.g.
     * "DurationToInt" gives "INTEGER"; it is read only during an initial build.
     */
    private static HashMap<String, String> converterMap = new HashMap<String, String>();

    /**
     * Name that lookupQuery matches against a child's display name when a query tree is updated.
     */
    private String elementName;

    /**
     * FROM text: either a bare table name or "table local, relation reltab" with the aliases that
     * getJoinCondition refers to.
     */
    private String from;

    private List<AttributeDefinition> attributes;

    /**
     * WHERE condition text, or null; setCondition never stores a blank string.
     */
    private String cond;

    /**
     * Concatenated statements, each ending in ";\n" when built by reverseLookupStatement; null
     * when there are none.
     */
    private String statements;

    /**
     * The constructor creates this list, but setSubQueries may set it to null, so every reader
     * checks for null.
     */
    private List<BoQuery> subQueries;

    static {
        converterMap.put("BooleanToYN", "VARCHAR");
        converterMap.put("DateToString", "VARCHAR");
        converterMap.put("TimeToString", "VARCHAR");
        converterMap.put("DurationToInt", "INTEGER");
    }

    public BoQuery(String name) {
        elementName = name;
        subQueries = new ArrayList<BoQuery>();
    }

    /**
     * Two passes over the children: attributes first, sub-queries second. A simple child with
     * multiple cardinality is skipped by both passes, so it becomes neither an attribute nor a
     * sub-query.
     */
    public void setChildElements(final List<? extends ContentDef> childElements, final boolean update) {
        // Stays null on the initial build, so internal flags are computed only from the
        // annotations.
        HashMap<String, AttributeDefinition> attrMap = null;

        // if we update an existing query, evaluate the old setting of internal attributes
        if (update && attributes != null) {
            attrMap = new HashMap<String, AttributeDefinition>();

            // If names repeat, the later attribute wins in the map, so its internal flag is the
            // one carried over.
            for (AttributeDefinition attr : attributes) {
                attrMap.put(attr.getAttributeName(), attr);
            }

            // clear all existing attributes
            clearAttributes();
        }

        // extract the attributes
        for (ContentDef content : childElements) {
            if (content instanceof XMLElementDef) {
                XMLElementDef childDef = (XMLElementDef) content;

                // simple types only
                if (childDef.isSimple() && !childDef.getCardinality().isMultiple()) {
                    // Attributes are keyed by simple name; the previous-flag lookup and getColumn
                    // both match on it.
                    String attributeName = childDef.getSimpleName();

                    // determine column name (default is the attribute name)
                    String columnName = childDef.lookupOrchestraAppInfo("columnname");
                    // A child whose usage is "parameter" and which has no explicit columnname
                    // keeps a null column name instead of defaulting to the attribute name.
                    if (columnName == null && !"parameter".equals(childDef.lookupOrchestraAppInfo("usage"))) {
                        columnName = attributeName;
                    }

                    // determine if attribute is 'internal'
                    AppInfo lookupInfo = childDef.getOrchestraAppInfo("lookupStatement");
                    // A child counts as internal if it has a lookupStatement app info or a
                    // valueGenerator annotation.
                    boolean isInternal = lookupInfo != null || childDef.hasOrchestraAnnotation("valueGenerator");

                    // determine value type
                    SimpleType valueType = childDef.getValueType();

                    // determine DB type name
                    String dbTypeName = childDef.lookupOrchestraAppInfo("dbtypename");

                    // overwrite internal setting from previous setting of the
                    // query
                    if (attrMap != null) {
                        // On update the previous query's flag wins over the annotations, so an
                        // internal setting changed on the old query survives the rebuild.
                        AttributeDefinition attrDef = attrMap.get(attributeName);
                        if (attrDef != null) {
                            isInternal = attrDef.isInternal();
                        }
                    }

                    // in case of initial build we derive the DB type name from
                    // the conversion type if necessary
                    String converterName = childDef.lookupOrchestraAppInfo("typeconversion");
                    // An explicit dbtypename always wins. A converter name missing from
                    // converterMap gives null. On update no DB type is derived here, so only an
                    // explicit dbtypename sets it.
                    if (!update && dbTypeName == null && converterName != null) {
                        dbTypeName = converterMap.get(converterName);
                    }

                    // add attribute to attribute list
                    AttributeDefinition attrDef = new AttributeDefinition(attributeName, columnName, valueType,
                            dbTypeName, isInternal);
                    // Attributes are kept in child-definition order.
                    addAttribute(attrDef);

                    // Only the initial build appends statements; on update the existing statements
                    // are left as they are and nothing is added.
                    if (!update && lookupInfo != null) {
                        // derive statement from lookup statement found
                        String lookupSql = lookupInfo.getContent();

                        try {
                            String reverseStatement = reverseLookupStatement(attributeName, lookupSql);
                            if (reverseStatement != null) {
                                addStatement(reverseStatement);
                            }
                        } catch (SyntaxException e) {
                            // A parse failure only drops the statement; the attribute added above
                            // stays in the query.
                            logger.log(Level.SEVERE, "failed to build lookup statement ", e);
                        }
                    }
                }
            }
        }

        // extract the subqueries
        for (ContentDef content : childElements) {
            if (content instanceof XMLElementDef) {
                XMLElementDef childDef = (XMLElementDef) content;

                // A reused sub-query keeps its FROM and condition; only its attributes are rebuilt
                // from the new child definitions.
                if (!childDef.isSimple()) {
                    BoQuery subQuery = null;
                    if (update) {
                        // lookup sub query
                        subQuery = lookupQuery(childDef.getDisplayName());
                        if (subQuery != null) {
                            // just reset the attributes of the child query
                            subQuery.setChildElements(childDef.getChildDefs(), update);
                        }
                    }

                    if (subQuery == null) {
                        // create new sub query with attributes and a WHERE
                        // condition
                        subQuery = new BoQuery(childDef.getDisplayName());
                        // setChildElements must run before initSQLQuery, because getJoinCondition
                        // resolves column names through this sub-query's own attributes.
                        subQuery.setChildElements(childDef.getChildDefs(), update);
                        subQuery.initSQLQuery(childDef);
                        addSubQuery(subQuery);
                    }
                }
            }
        }
    }

    /**
     * Construct reverse lookup statement from the foreign key condition in a lookupStatement element.<br> The statement
     * should usually have the following pattern:
     * <p>
     * select <code><i>refField</i></code> from <code><i>refTable</i></code> where <code><i>foreignKey1</i></code> = $(
     * <code><i>v1</i></code>) and <code><i>foreignKey2</i></code> = $( <code><i>v2</i></code> )...
     * </p>
     * where
     * <ul>
     * <li><code><i>refField</i></code> is the name of the field reference by a foreign key</li>
     * <li><code><i>refTable</i></code> is the name of the table containing the foreign key</li>
     * <li><code><i>foreignKeyN</i></code> is the name of the foreign key field in the reference table</li>
     * <li><code><i>vN</i></code> is the name of the local variable holding the foreign key value</li>
     * </ul>
     * <p>
     * This method uses a simplified syntax parser to perform transformation. This implies that the statement must be
     * direct sequence of tokens. Brackets are only permitted around variable references - and only around variable
     * references!
     * </p>
     * <p>
     * The statement <code>select <i>foreignKey1</i>, ... into $(<i>v1</i>), ... from <i>refTable</i> where
     * <i>refField</i> = $(<i>attributeName</i>)</code> is constructed instead; further conditions on CLIENT are
     * skipped.
     * </p>
     */
    private String reverseLookupStatement(String attributeName, String lookupStatement) throws SyntaxException {
        // Example: attribute "addrId" with "select ID from ADDR where PERSON_ID = $(pid) and
        // CLIENT = $(cl)" yields "select PERSON_ID into $(pid) from ADDR where ID = $(addrId);\n".
        SourcePos source = new SourcePos(lookupStatement, 1);

        source.expect("select");
        String foreignIdCol = source.readName();
        source.expect("from");
        String foreignTableName = source.readName();
        // Without a where clause there is no foreign key to reverse, so no statement is produced.
        if (!source.readKey("where")) {
            return null;
        }
        if (!source.atName()) {
            return null;
        }

        StringBuilder builder = new StringBuilder(200);

        builder.append("select ");
        ArrayList<String> inputNames = new ArrayList<String>();

        String foreignKeyName = source.readName();
        // The first condition must have the form name = $(var), otherwise null is returned.
        if (!source.readKey("=")) {
            return null;
        }

        if (!source.readKey("$(")) {
            return null;
        }

        String varname = source.readName();
        source.expect(')', "variable name not closed");

        builder.append(foreignKeyName);
        inputNames.add(varname);

        // The loop ends silently at the first clause that does not match name = $(var); later
        // conditions are ignored.
        while (source.readKey("and")) {
            if (!source.atName()) {
                break;
            }
            foreignKeyName = source.readName();
            if (!source.readKey("=")) {
                break;
            }

            if (!source.readKey("$(")) {
                break;
            }

            varname = source.readName();
            source.expect(')', "variable name not closed");

            // A CLIENT condition after the first is parsed but left out of both the column list
            // and the into list.
            if (!foreignKeyName.equals("CLIENT")) {
                builder.append(", ");
                builder.append(foreignKeyName);

                inputNames.add(varname);
            }
        }

        // The into variables follow the same order as the selected key columns, so each value
        // lands in the variable it was compared with.
        builder.append(" into ");
        int index = 0;
        for (String name : inputNames) {
            if (index++ > 0) {
                builder.append(", ");
            }
            builder.append("$(");
            builder.append(name);
            builder.append(')');
        }

        builder.append(" from ");
        builder.append(foreignTableName);
        builder.append(" where ");
        builder.append(foreignIdCol);
        builder.append(" = $(");
        builder.append(attributeName);
        // The trailing ";\n" separates this statement from the next, because addStatement
        // concatenates without a separator.
        builder.append(");\n");

        return builder.toString();
    }

    /**
     * Expects this query's attributes to be set already, since the condition is derived from them.
     */
    public void initSQLQuery(XMLElementDef elementDef) {
        // determine element's table name
        String tablename = getTablename(elementDef);

        // does the table have relation info?
        AppInfo relationInfo = elementDef.getOrchestraAppInfo("relationInfo");
        if (relationInfo != null) {
            // table is joined with a relation table
            String relationTableName = relationInfo.getAttributeValue("tablename");

            // The aliases "local" and "reltab" must match the ones getJoinCondition writes into
            // the condition.
            String sourceTables = tablename + " local, " + relationTableName + " reltab";
            setFrom(sourceTables);
        } else {
            setFrom(tablename);
        }

        // determine condition
        String joinCond = getJoinCondition(elementDef);
        setCondition(joinCond);
    }

    public static String getTablename(XMLElementDef elementDef) {
        // Falls back to the element's display name when no tablename app info is given.
        String tablename = elementDef.lookupOrchestraAppInfo("tablename");
        if (tablename == null) {
            return elementDef.getDisplayName();
        } else {
            return tablename;
        }
    }

    /**
     * Returns null both when the name is unknown and when the first attribute with that name is
     * not a column.
     */
    private AttributeDefinition getColumn(String attrName) {
        if (attributes == null) {
            return null;
        }
        for (AttributeDefinition attrdef : attributes) {
            String attrname = attrdef.getAttributeName();

            if (attrname.equals(attrName)) {
                return attrdef.isColumn() ? attrdef : null;
            }
        }
        return null;
    }

    /**
     * Three sources in priority order: relation-table join, generated parent key, validity window.
     * If none applies, the result is null.
     */
    private String getJoinCondition(XMLElementDef elementDef) {
        // check for relation info
        AppInfo relInfo = elementDef.getOrchestraAppInfo("relationInfo");
        if (relInfo != null) {
            Map<String, String> properties = relInfo.getAttributes();
            String parentRefAttr = properties.get("parentRefAttr");
            String parentRefCol = properties.get("parentRefCol");
            String childRefAttr = properties.get("childRefAttr");
            String childRefCol = properties.get("childRefCol");

            // use DB column name in condition, if possible
            AttributeDefinition localCol = getColumn(childRefAttr);
            // Falls back to the attribute name itself when childRefAttr is not a column of this
            // query.
            String localColName = (localCol == null) ? childRefAttr : localCol.getColumnName();

            // generate condition
            StringBuilder builder = new StringBuilder(200);
            Formatter formatter = new Formatter(builder);
            // Example: childRefAttr "personId" mapped to PERS_ID, childRefCol CHILD, parentRefCol
            // PARENT and parentRefAttr "pid" give "local.PERS_ID = reltab.CHILD and reltab.PARENT
            // = $(pid)".
            formatter.format("local.%s = reltab.%s and reltab.%s = $(%s)", localColName, childRefCol, parentRefCol,
                    parentRefAttr);

            return builder.toString();
        }

        // check for local key field with generator
        for (ElementKey keyRef : elementDef.getKeyRefs()) {
            // Applies only to a key reference that points at the parent element's key.
            ElementKey referencedKey = keyRef.getReferencedKey();
            XMLElementDef referencedElement = referencedKey.getElementDef();
            XMLElementDef parentDef = elementDef.getParentElementDef();

            if (referencedElement == parentDef) {
                List<PathExpression> referencedFields = referencedKey.getFields();
                // Applies only when that key has a single field and the field carries a
                // valueGenerator; the first key reference meeting these tests decides the
                // condition.
                if (referencedFields.size() == 1) {
                    PathExpression referencedField = referencedFields.get(0);
                    AttributeDef attr = referencedField.getAttributeDef();

                    if (attr instanceof XMLElementDef) {
                        XMLElementDef fieldDef = (XMLElementDef) attr;

                        String gen = fieldDef.lookupOrchestraAppInfo("valueGenerator");
                        if (gen != null) {
                            List<PathExpression> fields = keyRef.getFields();
                            // Only the first field of the local key reference is used, to match
                            // the single parent key field.
                            PathExpression refField = fields.get(0);

                            attr = refField.getAttributeDef();
                            if (attr instanceof XMLElementDef) {
                                String columnname = ((XMLElementDef) attr).lookupOrchestraAppInfo("columnname");
                                if (columnname == null) {
                                    columnname = attr.getSimpleName();
                                }

                                // Example: local column PARENT_ID and parent field "id" give
                                // "PARENT_ID = $(id)".
                                return String.format("%s = $(%s)", columnname, fieldDef
                                        .getSimpleName());
                            }
                        }
                    }
                }
            }
        }

        // check for validity columns

        AttributeDefinition validFromCol = getColumn("validfrom");
        AttributeDefinition validToCol = getColumn("validto");

        // Both validity columns must exist, e.g. VALID_FROM and VALID_TO give "VALID_FROM <=
        // $(/currentDate) and $(/currentDate) <= VALID_TO".
        if (validFromCol != null && validToCol != null) {
            StringBuilder builder = new StringBuilder(100);
            builder.append(validFromCol.getColumnName());
            builder.append(" <= $(/currentDate) and $(/currentDate) <= ");
            builder.append(validToCol.getColumnName());

            return builder.toString();
        }

        return null;
    }

    @Override
    protected BoQuery clone() {
        try {
            // super.clone shares the string fields, which are immutable, and the list references,
            // which are replaced below.
            BoQuery copy = (BoQuery) super.clone();

            // clone the columns
            if (attributes != null) {
                copy.attributes = new ArrayList<AttributeDefinition>(attributes.size());
                for (AttributeDefinition column : attributes) {
                    AttributeDefinition newColumn = new AttributeDefinition(column);
                    copy.attributes.add(newColumn);
                }
            }

            // clone the subqueries
            if (subQueries != null) {
                copy.subQueries = new ArrayList<BoQuery>(subQueries.size());
                for (BoQuery sub : subQueries) {
                    // Recursing copies the whole sub-query tree, so editing the copy cannot reach
                    // the original's nested queries.
                    copy.subQueries.add(sub.clone());
                }
            }

            return copy;
        } catch (CloneNotSupportedException e) {
            logger.log(Level.SEVERE, "Failed to clone query", e);
            // Because the class implements Cloneable this branch is not expected to run; callers
            // would then receive null.
            return null;
        }
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getCondition() {
        return cond;
    }

    public void setCondition(String cond) {
        // A blank condition is stored as null, so callers need only test for null.
        if (cond != null && cond.trim().length() == 0) {
            this.cond = null;
        } else {
            this.cond = cond;
        }
    }

    public String getStatements() {
        return statements;
    }

    public void setStatements(String statements) {
        // Blank text is normalised to null, the same as in setCondition.
        if (statements != null && statements.trim().length() == 0) {
            this.statements = null;
        } else {
            this.statements = statements;
        }
    }

    public void clearStatements() {
        statements = null;
    }

    /**
     * Appends without a separator; the caller supplies any terminator.
     */
    public void addStatement(String statement) {
        if (statements == null) {
            statements = "";
        }
        statements += statement;
    }

    public List<BoQuery> getSubQueries() {
        if (subQueries == null) {
            return Collections.emptyList();
        } else {
            // Returns the live list, so changes through it change this query.
            return subQueries;
        }
    }

    public void setSubQueries(final List<BoQuery> subQueries) {
        this.subQueries = subQueries;
    }

    public void clearSubQueries() {
        if (subQueries != null) {
            subQueries.clear();
        }
    }

    public BoQuery lookupQuery(final String name) {
        if (subQueries == null) {
            return null;
        }

        // The first sub-query whose name matches wins.
        for (BoQuery subQuery : subQueries) {
            if (subQuery.getElementName().equals(name)) {
                return subQuery;
            }
        }

        return null;
    }

    public void addSubQuery(final BoQuery query) {
        if (subQueries == null) {
            this.subQueries = new ArrayList<BoQuery>();
        }

        subQueries.add(query);
    }

    public boolean hasAttributes() {
        return attributes != null && attributes.size() > 0;
    }

    public List<AttributeDefinition> getAttributes() {
        if (attributes == null) {
            return Collections.emptyList();
        } else {
            // Returns the live list, unlike getColumns, which builds a new list on each call.
            return attributes;
        }
    }
    
    /**
     * Keeps the order of the attribute list and leaves out attributes that are not columns.
     */
    public List<AttributeDefinition> getColumns() {
        List<AttributeDefinition> columns = new ArrayList<AttributeDefinition>();
        if (attributes != null) {
            for (AttributeDefinition attr: attributes) {
                if (attr.isColumn()) {
                    columns.add(attr);
                }
            }
        }
        
        return columns;
    }

    public void setAttributes(List<AttributeDefinition> attributes) {
        this.attributes = attributes;
    }

    public void clearAttributes() {
        if (attributes != null) {
            attributes.clear();
        }
    }

    /**
     * Duplicate names are not checked; getColumn and lookups see only the first one.
     */
    public void addAttribute(final AttributeDefinition column) {
        if (attributes == null) {
            this.attributes = new ArrayList<AttributeDefinition>();
        }

        attributes.add(column);
    }
}
