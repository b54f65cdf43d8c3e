package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * SelectIntoStatement selects data into variables and can be used at all levels in the boquery.
 *
 * <b>Note:</b> If the statment selects no rows, nothing is assigned, so the variables keep their values.
 */
public class SelectIntoStatement extends AbstractSQLStatement implements Statement {

    private ArrayList<String> inputNames;

    private SelectIntoStatement(String text, ArrayList<String> inputNames) {
        super(text);
        this.inputNames = inputNames;
    }

    /**
     * Same as SQLQuery.executeQuery but logs at fine level.
     */
    public ResultSet executeQuery(BoQueryContext context) throws SQLException, EpiBaseException {
        logger.fine(statementText);
        bindParameter(context);
        return statement.executeQuery();

    }

    @Override
    public void execute(BoQueryContext context) throws SQLException, EpiBaseException {
        ResultSet resultSet = executeQuery(context);
        if(resultSet == null) {
            return;
        }
        // Only the first row is read. Column i+1 goes to the i-th variable, so the select list
        // needs at least as many columns as there are variable names.
        try {
            if(resultSet.next()) {
                for(int columnIndex = 0; columnIndex < inputNames.size(); columnIndex++ ) {
                    Object value = resultSet.getObject(columnIndex + 1);
                    String varname = inputNames.get(columnIndex);
                    context.setVarValue(varname, value);
                }
            }
        } finally {
            resultSet.close();
        }
    }

    /**
     * Rebuilds the source form by putting "into" and the variables in front of the first word
     * "from" in the text. The prepared text is used when it is set. This relies on "from" appearing
     * in the text and on there being at least one variable name.
     */
    @Override
    public final void writeTo(StringBuilder builder) {
       String text = this.preparedText;
       if(text == null) text = statementText;
       int fromPos = text.indexOf(" from ") + 1;
       builder.append(text.substring(0, fromPos));
       Iterator<String> names = inputNames.iterator();
       builder.append("into ");
       builder.append(names.next());
       while(names.hasNext()) {
           builder.append(", ");
           builder.append(names.next());
       }
       builder.append(' ');
       builder.append(text.substring(fromPos));
    }

    /**
     * Syntax: 'select' selectlist 'into' varname [',' varname]... 'from' .... ';'
     */
    public static SelectIntoStatement parse(Parser source, String stopToken) throws SyntaxException {
        if(!source.readKeyword("select")) return null;

        String selectList = source.readUntil("into");
        source.expect("into");
        ArrayList<String> inputNames = new ArrayList<>();
        // Each target must have the form $(name). At least one is required, and further ones are
        // separated by commas.
        if(!source.readKey("$(")) {
            source.syntaxError("expected variable");
        }
        String varname = source.readName();
        source.expect(')', "variable name not closed");
        inputNames.add(varname);
        while(source.readKey(",")) {
            if(!source.readKey("$(")) {
                source.syntaxError("expected variable");
            }
            varname = source.readName();
            source.expect(')', "variable name not closed");
            inputNames.add(varname);
        }
        source.expect("from");
        String rest = source.readUntil(stopToken);
        // The into clause is dropped here. writeTo puts it back by splitting at "from".
        String text = String.format("select %s from %s", selectList, rest);
        return new SelectIntoStatement(text, inputNames);
    }

}
