/*
 * Takes an SQL text that contains $(name) placeholders, turns it into a JDBC parameterized
 * statement, and binds variable values from a BoQueryContext. init rewrites the text on first use
 * and creates the PreparedStatement. bindParameter writes into that statement, so it needs init
 * first. release closes the statement. attrNames holds the placeholder names in text order, so the
 * n-th '?' takes the value of the n-th name.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractSQLStatement {
    protected static Logger logger = Logger.getLogger("emds.runtime.dbreader");

    protected String statementText;
    protected String preparedText;
    protected List<String> attrNames;
    protected Map<String, Integer> attrTypes;

    protected PreparedStatement statement;

    protected AbstractSQLStatement(String text) {
        attrNames = new ArrayList<String>(4);
        attrTypes = new HashMap<String, Integer>();
        statementText = text;
        preparedText = null;
    }

    public String getStatementText() {
        return statementText;
    }

    public String getPreparedText() {
        return preparedText;
    }

    /** In the statement text sequences of the form $(variable) must be replaced by a parameter marker (?).
     * The text of the prepared statement must also be kept for debugging.
     * A list of variable names is computed.
     */
    void prepare() {
        StringBuilder builder = new StringBuilder(200);
        int oldPos = 0;
        // Example: "select * from t where a = $(x) and b = $(/y)" becomes "select * from t where a
        // = ? and b = ?" with attrNames [x, /y].
        int pos = statementText.indexOf("$(");
        while (pos >= 0) {
            String part = statementText.substring(oldPos, pos);
            // A '$(' with no ')' anywhere after it gives -1. The loop then stops and the rest of
            // the text, including that '$(', is kept as it is.
            int pos2 = statementText.indexOf(')', pos+1);
            if (pos2 > 0) {
                String parName = statementText.substring(pos+2, pos2);
                attrNames.add(parName);
                builder.append(part);
                builder.append('?');
                // Text resumes just after the ')', and the next marker is searched for from the
                // same point.
                oldPos = pos2 + 1;
                pos = statementText.indexOf("$(", pos2+1);
            } else {
                // unclosed parameter marker: keep the rest as plain text
                break;
            }
        }
        if (oldPos <= statementText.length()) {
            String rest = statementText.substring(oldPos);
            builder.append(rest);
        }
 
        preparedText = builder.toString();
    }
    
	/**
	 * A name with no entry in attrTypes falls back to VARCHAR, so setNull always gets some SQL
	 * type.
	 */
	private int getSQLType(String attrname) {
        Integer ival = attrTypes.get(attrname);
        if (ival == null)
            return Types.VARCHAR;
       	return ival;
	}
    
	protected void bindParameter(BoQueryContext context) throws SQLException, EpiBaseException {
        // JDBC parameter indexes start at 1.
        int pos = 1;
        for (String attrName : attrNames) {
            Object columnValue = context.getVarValue(attrName);
        	// A null value goes through setNull with an explicit SQL type, because setObject has
        	// no type to infer from null.
        	if (columnValue == null) {
            	int sqlType = getSQLType(attrName);
				statement.setNull(pos++, sqlType);
        	} else
        		statement.setObject(pos++, columnValue);
        }
    }

    public void init(Connection connection) throws SQLException {
        // prepare runs only once. A second call would append the names to attrNames again and
        // shift every binding position.
        if (preparedText==null)
            prepare();
        statement = connection.prepareStatement(preparedText);
    }

    public final void release() {
        ResourceHelper.close(statement);
    }

    public void writeTo(StringBuilder builder) {
        // Before init the original text with placeholders is shown. After init the text with '?'
        // markers is shown.
        if (preparedText==null)
            builder.append(statementText);
        else
            builder.append(preparedText);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(200);
        writeTo(builder);
        return builder.toString();
    }
}
