/*
 * Statement that assigns an expression's value to a variable, written as "$(name) = expr" or
 * "$name = expr". parse reads this form. validate checks the expression and then declares the
 * name. execute evaluates the expression and stores the result in the mapping context under that
 * name.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

class Assignment extends AbstractStatement {

    private String varname ;
    private Expression expr ;

    private Assignment(String varname, Expression expr) {
        this.varname = varname ;
        this.expr = expr ;
    }

    @Override
    public void writeTo(StringBuilder builder) {
        builder.append("$(") ;
        builder.append(this.varname) ;
        builder.append(") = ") ;
        this.expr.writeTo(builder) ;
    }

    @Override
    public void execute(BoMappingContext context) throws SQLException, EpiBaseException {
        Object value = this.expr.evaluate(context);
        context.setVariable(this.varname, value);
    }

    @Override
    public void init(DBConnection connection, String scenarioId) throws SQLException {
        this.expr.init(connection);
    }

    /**
     * Returns null when the next non-space character is not '$', so the caller can try other
     * statement kinds. Inside parentheses, a leading "/" marks a global name, so "$(/total) = 1"
     * stores the name "/total". The end token is checked but not consumed.
     */
    public static Assignment parse(TriggerParser source, String endToken) throws SyntaxException {
        source.skipSpace() ;
        if (!source.at('$'))
            return null ;
        source.skip1() ;
        String varname ;
        if (source.at('(')) {
            source.skip1() ;
            boolean isGlobal = source.readKey("/") ;
            varname = source.readName() ;
            source.expect(')', "variable name not closed") ;
            if(isGlobal)
                varname="/" + varname;
        }
        else
            varname = source.readName() ;
        source.expect('=', "expected assignment") ;
        Expression expr = source.expectExpression(endToken) ;
        if (!source.at(endToken))
            source.syntaxError("expected " + endToken) ;
        return new Assignment(varname, expr) ;
    }

    /**
     * The expression is validated before the name is added, so the expression cannot rely on the
     * variable it assigns unless that name was already known.
     */
    @Override
    public void validate(BlockNamespace varNames) throws ConfigurationException {
        this.expr.validate(varNames) ;
        varNames.add(this.varname) ;
    }

    /**
     * Only the expression counts; the name being assigned is not treated as a reference.
     */
    @Override
    public boolean referencesVar(String varPath) {
        return this.expr.referencesVar(varPath);
    }
}
