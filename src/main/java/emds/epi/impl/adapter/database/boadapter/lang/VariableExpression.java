/*
 * Models one variable reference in the trigger expression language, written either as $name or as
 * $(path), where path may start with "/" or with one or more "../". parse turns the source text
 * into the canonical path and, for a plain local name only, attaches the column expression that
 * the parser supplies for that name. evaluate first asks the context for an adjusted value under
 * the path; a local column-backed variable then computes and stores its value, and one without a
 * column falls back to a predefined value. validate either declares the path, if it comes from a
 * column, or requires it to be known already.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public class VariableExpression extends AbstractExpression {

    private String path;

    private Expression columnExpr;

    private VariableExpression(String path, Expression columnExpr) {
        this.path = path;
        this.columnExpr = columnExpr;
    }

    @Override
    public Object evaluate(BoMappingContext context) throws EpiBaseException, SQLException {
        // A path starting with "../" never falls back, so a missing value there yields null.
        Object value = context.getAdjustedValue(path);
        if (value == null && !path.startsWith("../")) {
            if (columnExpr != null) {
                // The computed column value is stored under the path, so later lookups in the same
                // context find it without evaluating the column again.
                value = columnExpr.evaluate(context);
                context.putAdjustedValue(path, value);
            } else {
                value = context.getPredefinedValue(path);
            }
        }
        return value;
    }

    @Override
    public void init(DBConnection connection) throws SQLException {
        if (columnExpr != null) {
            columnExpr.init(connection);
        }
    }

    @Override
    public void writeTo(StringBuilder builder) {
        builder.append("$(");
        builder.append(path);
        builder.append(')');
    }

    /**
     * Returns null when the source is not at '$', so a caller can try other expression forms. For
     * example, "$(../../x)" gives the path "../../x" with no column, "$(/x)" gives "/x", and "$x"
     * gives "x" with the column expression registered for "x".
     */
    public static VariableExpression parse(TriggerParser source) throws SyntaxException {
        if (!source.at('$')) {
            return null;
        }
        source.skip1();
        if (!source.at('(')) {
            // Reference to adjusted value
            String name = source.readName();
            Expression columnExpr = source.getColumnExpression(name);
            return new VariableExpression(name, columnExpr);
        }
        source.skip1();
        // A leading "/" marks a global name; "../" prefixes are then not read.
        boolean isGlobal = source.readKey("/");
        int upLevel = 0;
        if (!isGlobal) {
            while (source.readKey("../")) {
                upLevel++;
            }
        }
        String name = source.readName();
        source.expect(')', "variable name not closed");
        StringBuilder path = new StringBuilder();
        if (isGlobal) {
            path.append('/');
        } else {
            for (int i = 0; i < upLevel; i++) {
                path.append("../");
            }
        }
        path.append(name);
        Expression columnExpr = null;
        // Only a local name without "/" or "../" is bound to a column expression.
        if (upLevel == 0 && !isGlobal) {
            columnExpr = source.getColumnExpression(name);
        }
        return new VariableExpression(path.toString(), columnExpr);
    }

    @Override
    public void validate(BlockNamespace varNames) throws ConfigurationException {
        if (columnExpr != null) {
            columnExpr.validate(varNames);
            varNames.add(path);
        } else {
            varNames.checkName(path);
        }
    }

    @Override
    public boolean referencesVar(String varPath) {
        return varPath.equals(path);
    }
}
