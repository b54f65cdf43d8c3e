/*
 * Turns a tree of BoQuery definitions into SQL selects and streams each result row into nested XML
 * elements through a MessageConstructor. The constructor builds the SQL text, parses the optional
 * statement script and recursively creates one sub-builder per sub-query. init prepares all of
 * these on a connection, and release frees them in reverse order. buildTree opens an element and a
 * context frame for each row, binds the column values as variables, runs the statements, and emits
 * the non-internal attributes. It then runs the sub-builders while that frame is still open, so
 * nested queries execute inside the parent row's context.
 */
package emds.epi.impl.adapter.database.boreader;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.adapter.database.boreader.lang.BoQueryContext;
import emds.epi.impl.adapter.database.boreader.lang.Parser;
import emds.epi.impl.adapter.database.boreader.lang.SQLQuery;
import emds.epi.impl.adapter.database.boreader.lang.Statement;
import emds.epi.impl.util.XMLHelper;
import emds.util.Base64Binary;
import emds.util.type.BaseFunctions;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.type.XMLGregorianFormat;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class TreeBuilder {
   private static Logger logger = Logger.getLogger("emds.runtime.dbreader");
   
   /**
    * Pattern for DATE values that are stored as CHAR or VARCHAR text; TIME text uses the pattern
    * below.
    */
   private static String usuDateFormat = "yyyy-MM-dd-HH.mm.ss.000000";
   private static String usuTimeFormat = "HH.mm.ss";
   
   private BoQuery query;
   private SQLQuery sqlQuery;

   /**
    * Parsed statement script, run once per row after the columns are bound; stays null when the
    * query has no script or only whitespace.
    */
   private Statement statements;
   /**
    * One builder per sub-query, in sub-query order; their output is nested inside each row element
    * of this builder.
    */
   private List<TreeBuilder> subBuilder; 
   private DBInfo dbInfo;
   
   private final XMLGregorianFormat usuDateParser;
   private final XMLGregorianFormat usuTimeParser;
   
   public TreeBuilder(DBInfo dbInfo, BoQuery query) throws SyntaxException {
      this.dbInfo = dbInfo;
      this.query  = query;
      // The SQL text is fixed at construction; init and executeQuery only prepare and run it.
      String sqlText = makeSQLStatement(query);
      sqlQuery = new SQLQuery(sqlText);
      
      String statementsText = query.getStatements();
      if (statementsText != null) {
         // Blank script text leaves statements null, which makes init, release and buildRecord
         // skip it.
         Parser parser = new Parser(statementsText, 1);
         parser.skipSpace();
         if (!parser.atEnd()) statements = parser.parseStatements();
      }
      
      List<BoQuery> subQueries = query.getSubQueries();
      subBuilder = new ArrayList<TreeBuilder>(subQueries.size());
      for (BoQuery subQuery: subQueries) {
         // The whole builder tree is built eagerly, so a SyntaxException in any nested script
         // fails construction of the root.
         subBuilder.add(new TreeBuilder(dbInfo, subQuery));
      }
      
      usuDateParser = new XMLGregorianFormat(usuDateFormat, SimpleTypes.DATE);
      usuTimeParser = new XMLGregorianFormat(usuTimeFormat, SimpleTypes.TIME);
   }
   
   public String makeSQLStatement(BoQuery query) {
      List<AttributeDefinition> columns = query.getColumns();
      String from = query.getFrom();
      String condition = query.getCondition();
      return makeSQLStatement(columns, from, condition);
   }
   
   /**
    * Returns the last space-separated word only when it is "local" or "reltab": "orders local"
    * gives "local", while "orders" (lastIndexOf is -1, substring(0)) gives null.
    */
   private static String getAlias(String aliasedName) {
      int spaceIdx = aliasedName.lastIndexOf(' ');
      String alias = aliasedName.substring(spaceIdx + 1, aliasedName.length());
      if ("local".equals(alias) || "reltab".equals(alias)) return alias;    
      return null;
   }
   
   /**
    * Strips a recognised alias and trims the rest: "orders  reltab" gives "orders", but "orders o"
    * stays "orders o" because "o" is not a recognised alias.
    */
   private static String getTablename(String aliasedName) {
      int spaceIdx = aliasedName.lastIndexOf(' ');
      if (spaceIdx>0) {
         String alias = aliasedName.substring(spaceIdx + 1, aliasedName.length());
         if ("local".equals(alias) || "reltab".equals(alias)) {
            return aliasedName.substring(0, spaceIdx).trim();
         }    
      }
      return aliasedName.trim();
   }
   
   public String makeSQLStatement(List<AttributeDefinition> columns, String from, String condition) {
      String tableAlias = null;
      // Only the first entry of a comma-separated from list supplies the column prefix: "a local,
      // b reltab" prefixes every column with "local.", while a single-table from adds no prefix.
      int commaIdx = from.indexOf(',');
      if (commaIdx > 0) {
         tableAlias = getAlias(from.substring(0, commaIdx)); 
      }
      
      StringBuilder builder = new StringBuilder(500);
      builder.append("select ");
      int index = 0;
      for (AttributeDefinition column: columns) {
         if (index++ > 0) builder.append(", ");
         if (tableAlias != null) {
            builder.append(tableAlias);
            builder.append('.');
         }
         
         // Column order here defines the 1-based result index that buildRecord uses, so column i
         // is read from index i.
         builder.append(dbInfo.makeSQLName(column.getColumnName()));
      }
      builder.append("\n from ");
      builder.append(getQualifiedSource(from));
      // The condition is appended verbatim after " where ".
      if (condition != null) {
         builder.append(" where ");
         builder.append(condition);
      }

      return builder.toString();
   }
   
   /**
    * With a schema name, each table is prefixed: schema S and "a local, b" give "S.<a> local,
    * S.<b>", with names passed through makeSQLName. Without a schema, from is returned unchanged.
    */
   private String getQualifiedSource(String from) {
      String schemaName = dbInfo.getSchemaName();
      if (schemaName != null) {
         int commaIdx = from.indexOf(',');
         if (commaIdx > 0) {
            StringBuilder builder = new StringBuilder(40);
            // Each pass consumes one comma-separated entry; the entry after the last comma is
            // handled below the loop.
            while (commaIdx > 0) {
               String aliasedName = from.substring(0, commaIdx);
               String tableName = getTablename(aliasedName);
               tableName = dbInfo.makeSQLName(tableName);
               builder.append(schemaName);
               builder.append('.');
               builder.append(tableName);
               String alias = getAlias(aliasedName);
               if (alias != null) {
                  builder.append(' ');
                  builder.append(alias);
               }
               builder.append(", ");
               
               from = from.substring(commaIdx+1);
               commaIdx = from.indexOf(',');
            }
            String tableName = dbInfo.makeSQLName(getTablename(from));
            builder.append(schemaName);
            builder.append('.');
            builder.append(tableName);
            String alias = getAlias(from);
            if (alias != null) {
               builder.append(' ');
               builder.append(alias);
            }
            return builder.toString();
         }
         else {
           // A single-table from is trimmed and passed whole to makeSQLName, without splitting off
           // an alias.
           String tableName = dbInfo.makeSQLName(from.trim());
           return schemaName + "." + tableName;
         }
      }
      else {
         return from;
      }
   }
   
   /**
    * Must run before buildTree: the own query first, then the statements, then each sub-builder
    * recursively.
    */
   public void init(Connection dbConnection) throws SQLException {
      sqlQuery.init(dbConnection);
      
      if (statements != null) {
         statements.init(dbConnection);
      }
      
      for (TreeBuilder sub: subBuilder) {
         sub.init(dbConnection);
      }
   }
   
   /**
    * Mirrors init in reverse order: sub-builders first, then the statements, then this builder's
    * own query.
    */
   public void release() {
      for (TreeBuilder sub: subBuilder) {
         sub.release();
      }
      
      if (statements != null) {
         statements.release();
      }
      
      sqlQuery.release();
   }
   
   public void buildTree(BoQueryContext queryContext, MessageConstructor messageConstructor, String targetNamespace)
   throws SQLException, EpiBaseException 
   {
      ResultSet records = sqlQuery.executeQuery(queryContext);
      try {
         while (records.next()) {
            logger.finer( "new " + query.getElementName() );
            QName elementName = new QName(targetNamespace, query.getElementName());
            messageConstructor.createElement(elementName, null);
            // The frame is opened after the element and released before it closes, so the
            // variables bound for one row are dropped before the next row.
            queryContext.createFrame();
            buildRecord(queryContext, messageConstructor, targetNamespace, records);
          
            for (TreeBuilder sub: subBuilder) {
               sub.buildTree(queryContext, messageConstructor, targetNamespace);
            }
          
            queryContext.releaseFrame();
            messageConstructor.closeElement();
         }
      } finally {
         // The result set is closed even when a row or a sub-builder throws.
         records.close();
      }
   }
   
   private void buildRecord(BoQueryContext queryContext, MessageConstructor messageConstructor, String targetNamespace, ResultSet record)
   throws SQLException, EpiBaseException
   {
      List<AttributeDefinition> columns = query.getColumns();
      int index = 1;
      for (AttributeDefinition column: columns) {
         Object value = getValue(record, index++, column);
         // SQL NULL binds no variable in this row's frame, so the attribute is emitted only if the
         // statements or the context supply a value.
         if (value == null) continue;
         
         String attrname = column.getAttributeName();
         queryContext.setVarValue(attrname, value);
      }
      // Statements run after every column is bound, so they can read those values and set derived
      // variables before output.
      if (statements != null) statements.execute(queryContext);
      
      // Output follows getAttributes order, not column order; internal attributes can feed
      // statements without appearing in the XML.
      for (AttributeDefinition attribute: query.getAttributes()) {
         if (attribute.isInternal()) continue;
         
         String varname = attribute.getAttributeName();
         Object value = queryContext.getVarValue(varname);
         if (value == null) continue;
         if (value instanceof String) {
            // String values pass through XMLHelper.getXMLString before being added; other types
            // are handed over as objects.
            value = XMLHelper.getXMLString((String)value);
         }
         
         QName simpleName = new QName(targetNamespace, varname);
         messageConstructor.addSimpleElement(simpleName, value);
      }
   }
   
   /**
    * Maps the column by its declared SimpleType and returns null for SQL NULL, so callers can skip
    * absent values.
    */
   private Object getValue(ResultSet resSet, int columnIndex, AttributeDefinition columnDef) throws SQLException {
      SimpleType valueType = columnDef.getColumnType();
      if (valueType == SimpleTypes.STRING) {
         String strVal = resSet.getString(columnIndex);
         if (strVal == null) return null;
         String dbTypeName = columnDef.getDBTypeName();
         // CHAR columns are padded by the database, so "AB   " becomes "AB"; VARCHAR text is kept
         // as is.
         if (dbTypeName != null && dbTypeName.startsWith("CHAR")) {
            return BaseFunctions.rtrim(strVal);
         }
         return strVal;
      }
      if (valueType == SimpleTypes.INT) {
         Object value = resSet.getObject(columnIndex);
         if (value == null) return null;
         // intValue narrows silently: a stored 3000000000 becomes -1294967296.
         return new Integer(((Number)value).intValue());
      }
      if (valueType == SimpleTypes.LONG) {
         Object value = resSet.getObject(columnIndex);
         if (value == null) return null;
         return new Long(((Number)value).longValue());
      }
      if (valueType == SimpleTypes.INTEGER) {
         String strVal = resSet.getString(columnIndex);
         // Read as text to keep arbitrary precision; text such as "1.5" makes the BigInteger
         // constructor throw NumberFormatException.
         return (strVal == null) ? null : new BigInteger(strVal);
      }
      if (valueType == SimpleTypes.DECIMAL) {
         return resSet.getBigDecimal(columnIndex);
      }
      if (valueType == SimpleTypes.DATETIME) {
         Timestamp timestamp = resSet.getTimestamp(columnIndex);
         return (timestamp == null) ? null : BaseFunctions.convertDatetime(timestamp, false);
      }
      if (valueType == SimpleTypes.DATE) {
         String dbTypeName = columnDef.getDBTypeName();
         // Text-typed DATE columns are parsed with the date pattern; unparsable text yields null
         // rather than falling back to getDate. Other type names use getDate.
         if (dbTypeName != null) {
            String strVal = null;
            if (dbTypeName.startsWith("CHAR")) {
               strVal = BaseFunctions.rtrim(resSet.getString(columnIndex));
            }
            if (dbTypeName.startsWith("VARCHAR")) {
               strVal = resSet.getString(columnIndex);
            }
            if (strVal != null) {
               return parseUsuDate(strVal);
            }
         }
         
         Date date = resSet.getDate(columnIndex);
         return (date == null) ? null : BaseFunctions.convertDate(date);      
      }
      // Same as DATE but with the "HH.mm.ss" pattern, e.g. "13.45.00".
      if (valueType == SimpleTypes.TIME) {
         String dbTypeName = columnDef.getDBTypeName();
         if (dbTypeName != null) {
            String strVal = null;
            if (dbTypeName.startsWith("CHAR")) {
               strVal = BaseFunctions.rtrim(resSet.getString(columnIndex));
            }
            if (dbTypeName.startsWith("VARCHAR")) {
               strVal = resSet.getString(columnIndex);
            }
            if (strVal != null) {
               return parseUsuTime(strVal);
            }
         }
         
         Time time = resSet.getTime(columnIndex);
         return (time == null) ? null : BaseFunctions.convertTime(time);
      }
      if (valueType == SimpleTypes.DOUBLE) {
         Object value = resSet.getObject(columnIndex);
         if (value == null) return null;
         return new Double(((Number)value).doubleValue());
      }
      if (valueType == SimpleTypes.FLOAT) {
         Object value = resSet.getObject(columnIndex);
         if (value == null) return null;
         return new Float(((Number)value).floatValue());
      }
      if (valueType == SimpleTypes.BASE64BINARY) {
         byte[] bytes = resSet.getBytes(columnIndex);
         if (bytes == null) return null;
         return new Base64Binary(bytes);
      }
      if (valueType == SimpleTypes.BOOLEAN) {
         Object value = resSet.getObject(columnIndex);
         if (value == null) return null;
         if (value instanceof Boolean) {
            return (Boolean)value;
         } else {
            String str = value.toString().toLowerCase();
            // Non-Boolean values are lowercased and tested by first letter: "Yes" and "T" give
            // TRUE, while "1" and "N" give FALSE.
            return (!str.startsWith("t") && !str.startsWith("y")) ? Boolean.FALSE : Boolean.TRUE;
         }
      }
      if (valueType == SimpleTypes.DURATION) {
         Object value = resSet.getObject(columnIndex);
         if (value == null) {
        	 return null;
         }
         else if (value instanceof Number) {
        	 // Numbers are taken as whole seconds: 90 becomes 90000 ms, and fractions are dropped
        	 // by intValue.
        	 int durationInSeconds = ((Number)value).intValue();
        	 return SimpleTypes.getFactory().newDuration(durationInSeconds * 1000L);
         }
         else {
        	 return SimpleTypes.castDURATION(value);
         }
      }
      
      // any other type
      Object value = resSet.getObject(columnIndex);
      // Any other type is converted from the raw JDBC object by the type's own cast.
      return valueType.cast(value);
   }

   /**
    * A ParseException yields null, so badly formed date text leaves the attribute absent instead
    * of failing the row.
    */
   final private XMLGregorianCalendar parseUsuDate(String value) {
      if (value == null)
         return null;
      try {
         return usuDateParser.parse(value);
      }
      catch (ParseException pe) {
         return null;
      }
   }


   public final XMLGregorianCalendar parseUsuTime(String value) {
      if (value == null)
         return null;
      try {
         return usuTimeParser.parse(value);
      }
      catch (ParseException pe) {
         return null;
      }
   }
}
