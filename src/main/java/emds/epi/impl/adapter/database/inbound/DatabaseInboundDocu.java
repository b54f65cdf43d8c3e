/*
 * Writes the documentation for a database inbound channel as one text section of an XML stream. It
 * covers the fetch mode, threshold, root table, primary keys, wait condition, an optional order,
 * the processed action and a text tree of the message's tables, which is built first by recursive
 * traversal. getSupportedType names the configuration type this emitter handles.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.DatabaseInboundConfig;
import emds.epi.impl.adapter.database.TableDefinition;

import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

public class DatabaseInboundDocu implements DocuTypeEmitter {

    /**
     * Labels indexed by the stored threshold value, in the same order as the editor's threshold
     * box, whose selected index is what gets saved; getThreshold must therefore be 0 to 5.
     */
    public static String thresholdDocu[] = {
        "One record per lookup",
        "10 records",
        "50 records",
        "100 records",
        "250 records",
        "infinite"
    };

    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario,
            XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {

        DatabaseInboundConfig dbConfig = (DatabaseInboundConfig) element;
        StringBuilder tables = new StringBuilder();
        // The tree text is built before the section opens, starting with an empty indent at the
        // root table.
        traversTableHierarchy(tables, "", dbConfig.getMessageDefinition().getTable(dbConfig.getRootTable()));

        EmitterBase.beginTextSection(streamWriter);
        EmitterBase.emitTextElement(streamWriter, "Mode",
                dbConfig.isFetchAll() ? "Fetch all records in one message" : "One message per record");
        EmitterBase.emitTextElement(streamWriter, "Threshold", thresholdDocu[dbConfig.getThreshold()]);
        EmitterBase.emitTextElement(streamWriter, "Root table", dbConfig.getRootTable());
        EmitterBase.emitTextElement(streamWriter, "Primary key(s)", getPrimaryKeys(dbConfig.getPrimaryKeys()));
        EmitterBase.emitTextElement(streamWriter, "Wait condition", dbConfig.getWaitCondition());
        if (dbConfig.getOrderColumns() != null) {
            EmitterBase.emitTextElement(streamWriter, "Order by", dbConfig.getOrderColumns());
        }
        // Update mode also documents the update assignment, while delete mode has none.
        if (dbConfig.isDeleteAction()) {
            EmitterBase.emitTextElement(streamWriter, "Processed action", "delete");
        } else {
            EmitterBase.emitTextElement(streamWriter, "Processed action", "update");
            EmitterBase.emitTextElement(streamWriter, "Update action", dbConfig.getUpdateAction());
        }
        EmitterBase.emitTextElement(streamWriter, "Message", tables.toString());
        EmitterBase.endTextSection(streamWriter);
    }

    /**
     * Appends one line per table, with the where part in parentheses. The recursion deepens the
     * indent, and a null table appends nothing. For example, ORDERS with child ITEMS, which has
     * child NOTES, gives "ORDERS", "   +--ITEMS" and "   |  +--NOTES".
     */
    public void traversTableHierarchy(StringBuilder data, String ident,  TableDefinition tableDef) {
        if(tableDef == null) return;
        data.append(ident);
        if(ident.length() > 0) data.append("+--");
        data.append(tableDef.getTableName());
        if(tableDef.getWherePart() != null) {
            data.append("( ");
            data.append(tableDef.getWherePart());
            data.append(" )");
        }
        data.append("\n");
        for(TableDefinition child : tableDef.getChildTables()) {
            traversTableHierarchy(data, ident + (ident.length() > 0 ? "|  " : "   "), child);
        }
    }

    /**
     * Joins the column names with ", " in the set's iteration order. A null or empty set gives "".
     */
    public String getPrimaryKeys(Set<ColumnDefinition> columns) {
        String keys = "";
        if (columns != null && columns.size() != 0) {
            for (ColumnDefinition col : columns) {
                if (keys.length() > 0) {
                    keys += ", ";
                }
                keys += col.getColumnName();
            }
        } else {
            return "";
        }
        return keys;
    }

    public String getSupportedType() {
        return "Channel.DatabaseInboundConfig";
    }

}
