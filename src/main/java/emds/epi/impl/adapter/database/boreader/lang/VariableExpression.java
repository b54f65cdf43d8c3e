/*
 * Refers to a query variable by a path string, evaluates it by asking the query context for that
 * path, and writes it back in $(...) form. parse accepts $name, $(name), $(/name) for a global
 * variable and $(../name) repeated for outer levels, and it rebuilds the path in that same form.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;

import java.sql.SQLException;

/**
 * Represents a variable reference
 */
public class VariableExpression extends AbstractExpression {

    private String path;

    private VariableExpression(String path) {
        this.path = path;
    }

    /**
     * Evaluates this element
     */
    @Override
    public Object evaluate(BoQueryContext context) throws SQLException, EpiBaseException {
        return context.getVarValue(path);
    }

    @Override
    public void writeTo(StringBuilder builder) {
        builder.append("$(");
        builder.append(path);
        builder.append(')');
    }

    public static VariableExpression parse(Parser source) throws SyntaxException {
        if(!source.at('$')) {
            return null;
        }
        source.skip1();
        // A bare $name with no parentheses is read as a plain local name, and writeTo later prints
        // it as $(name).
        if(!source.at('(')) {
            String name = source.readName();
            return new VariableExpression(name);
        }
        source.skip1();
        boolean isGlobal = source.readKey("/");
        int upLevel = 0;
        if(!isGlobal) {
            // The "../" prefixes are only counted when the path is not global.
            while(source.readKey("../")) {
                upLevel++;
            }
        }
        String name = source.readName();
        source.expect(')', "variable name not closed");
        // For example, $(../../count) gives upLevel 2 and the path "../../count".
        StringBuilder path = new StringBuilder();
        if(isGlobal) {
            path.append('/');
        } else {
            for(int i = 0; i < upLevel; i++) {
                path.append("../");
            }
        }
        path.append(name);
        return new VariableExpression(path.toString());
    }
}
