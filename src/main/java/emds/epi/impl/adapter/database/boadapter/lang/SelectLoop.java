package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>
 * The loop SQL statement is a table driven loop that allows for further processing of objects that
 * are stored in tables of a bo (EMDS).
 * 
 * <pre>
 * loop select a, b, c 
 * into $(y), $(x), $(../k)
 * from ABC where x = 1 
 * and not exists ( ...)
 * do 
 * update anothertable set p = $(y), q = $(x), ... = $(../k);
 * end
 * </pre>
 * <p>
 * This requires that all the variables that are references in the loop select statement have a
 * reference in '$(...)' to the current mapping table or a element references in one of the upper
 * parent tables.
 * </p>
 * 
 * @see BlockNamespace
 * @see BoMappingContext
 * 
 */
public class SelectLoop extends AbstractStatement
{
    private SQLQuery query;
    private ArrayList<String> inputNames;
    private Statement body;

    /**
     * The input names are kept in the order of the into list, and that order pairs them with the
     * select columns by position.
     */
    private SelectLoop(SQLQuery query, ArrayList<String> inputs, Statement body) {
        this.query = query;
        this.inputNames = inputs;
        this.body = body;
    }

    public void execute(BoMappingContext ctx) throws SQLException, EpiBaseException
    {
        // Each row binds all into variables in order and then runs the body once, so the body sees
        // only the current row's values. No rows means the body never runs.
        ResultSet resultSet = query.executeQuery(ctx);
        try {
            while (resultSet.next()) {
                for (int i = 0; i < inputNames.size(); i++) {
                    // JDBC columns start at 1. If the select list has fewer columns than there are
                    // into variables, this throws an SQLException.
                    Object value = resultSet.getObject(i + 1);
                    String varname = inputNames.get(i);
                    ctx.setVariable(varname, value);
                }
                body.execute(ctx);
            }
        } finally {
            resultSet.close();
        }
    }

    public void init(DBConnection conn, String scenarioId) throws SQLException {
        query.init(conn);
        body.init(conn, scenarioId);
    }

    /**
     * Into variables are added to the namespace after the query is checked and before the body is
     * checked. The query cannot use them, but the body can.
     */
    public void validate(BlockNamespace nmsp) throws ConfigurationException {
        super.validate(nmsp);
        query.validate(nmsp);
        for (String inputName : inputNames) {
            nmsp.add(inputName);
        }
        body.validate(nmsp);
    }

    public boolean referencesVar(String varPath) {
        if (query.referencesVar(varPath)) {
            return true;
        }
        for (String inputName : inputNames) {
            if (inputName.equals(varPath)) {
                return true;
            }
        }
        if (body.referencesVar(varPath)) {
            return true;
        }
        return false;
    }

    public void writeTo(StringBuilder buf) {
        buf.append("loop ");
        String sofar = query.toString();
        // This finds the first "from" anywhere in the query text, and the into list is placed just
        // before it. A column or literal that contains "from" would shift where the into list
        // goes.
        int fromPos = sofar.indexOf("from");
        buf.append(sofar.substring(0, fromPos));
        Iterator<String> names = inputNames.iterator();
        buf.append(" into ");
        // The parser always adds at least one name, so the first next() does not fail for a loop
        // that was parsed.
        buf.append(names.next());
        while (names.hasNext()) {
            buf.append(", ");
            buf.append(names.next());
        }
        buf.append(' ');
        buf.append(sofar.substring(fromPos));
        buf.append(" do\n");
        body.writeTo(buf);
        buf.append(" end\n");
    }

    public static SelectLoop parse(TriggerParser s) throws SyntaxException {
        if (!s.readKeyword("loop")) {
            return null;
        }
        s.expect("select");
        // The select list is kept as raw text up to "into". Only the variables after into are
        // parsed one by one.
        String selectList = s.readUntil("into");

        s.expect("into");
        String varname;
        ArrayList<String> inputs = new ArrayList<String>();
        if (!s.readKey("$(")) {
            s.syntaxError("expected variable");
        }
        varname = s.readName();
        s.expect(')', "variable name not closed");
        inputs.add(varname);
        while (s.readKey(",")) {
            if (!s.readKey("$(")) {
                s.syntaxError("expected variable");
            }
            varname = s.readName();
            s.expect(')', "variable name not closed");
            inputs.add(varname);
        }
        s.expect("from");
        String fromPart = s.readUntil("do");
        // The select list text is passed through unchanged, so its trailing space separates it
        // from "from". For example " a, b " gives "select  a, b from ABC where x = 1".
        String queryStr = String.format("select %sfrom %s", selectList, fromPart);

        SQLQuery q = new SQLQuery(queryStr, false);

        s.expect("do");
        Statement body = s.parseStatements();
        s.expect("end");
        return new SelectLoop(q, inputs, body);
    }

}
