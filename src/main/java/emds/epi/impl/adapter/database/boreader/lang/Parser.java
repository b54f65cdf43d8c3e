/*
 * Parses statements and expressions from the source text it inherits from SourcePos, consuming
 * input as it goes, so every method shares one read position and must be called in source order.
 * parseStatements calls parseStatement repeatedly, and parseStatement tries an assignment and then
 * a select-into statement, each of which reads its parts back through this parser. Expressions
 * come from parsePrimaryExpression, which tries a parenthesised expression, a literal, a variable
 * reference and a function call, in that order. Function calls are checked against the function's
 * signature at parse time.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.SyntaxException;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.util.Iterator;

/**
 * Used to syntacitly check an parse the source of a statement or an entire script
 */
public class Parser extends SourcePos {

    public Parser(String source, int linenr) {
        super(source, linenr);
    }

    /**
     * Same as parsePrimaryExpression, except that finding nothing is reported as a syntax error
     * instead of returning null.
     */
    public Expression expectExpression(String endToken) throws SyntaxException {
        Expression expr = parsePrimaryExpression(endToken);
        if(expr == null) syntaxError("expected expression");
        return expr;
    }

    public Expression parsePrimaryExpression(String stopToken) throws SyntaxException {
        if(at('(')) {
            // ( expr )
            readCharToken();
            // The nested expression may itself be parenthesised, so this recursion handles input
            // such as ((x)).
            Expression expr = expectExpression(")");
            expect(')');
            return expr;
        }
        // literal
        LiteralExpression literal = LiteralExpression.parse(this);
        if(literal != null) {
            return literal;
        }

        // variable ref
        VariableExpression varRef = VariableExpression.parse(this);
        if(varRef != null) {
            return varRef;
        }

        // Each argument is matched against the signature's parameters in order.
        FunctionCall call = FunctionCall.parse(this);
        if(call != null) {
            // assure signature
            Iterator<Expression> args = call.getArgExpressions();
            Function function = call.getFunction();
            Function.Signature signature = function.getSignature();
            for(Function.ParameterDef parDef : signature.getParameterDefs()) {
                if(!args.hasNext()) {
                    // An optional parameter with no argument left is skipped; a missing required
                    // one is reported.
                    if(parDef.isOptional) continue;
                    syntaxError("missing argument {0} in function {1}", new Object[]{parDef.name, function.getName()});
                }
                Expression argExpr = args.next();
                // A string argument is rejected when the parameter type cannot take STRING.
                if(argExpr.hasStringType() && !parDef.type.isAssignableFrom(SimpleTypes.STRING)) {
                    syntaxError("parameter {0} expects argument of type {1}", new Object[]{parDef.name, parDef.type});
                }
                // A numeric argument is rejected when the parameter is typed STRING or cannot take
                // INT. Arguments with neither string nor numeric type, such as variable
                // references, are not checked.
                if(argExpr.hasNumericType() && (parDef.type == SimpleTypes.STRING
                        || !parDef.type.isAssignableFrom(SimpleTypes.INT))) {
                    syntaxError("parameter {0} expects argument of type {1}", new Object[]{parDef.name, parDef.type});
                }
            }
            // Arguments left over after all parameters are consumed mean the call has more
            // arguments than the signature allows.
            if(args.hasNext()) syntaxError("too many arguments in call to function " + function.getName());
            return call;
        }

        return null;
    }

    public Statement parseStatement() throws SyntaxException {
        // statement
        skipSpace();
        if(this.atEnd()) {
            return null;
        }

        Statement statement = Assignment.parse(this, ";");
        if(statement == null) {
            statement = SelectIntoStatement.parse(this, ";");
        }
        if(statement == null) return null;
        return statement;
    }

    /**
     * A single statement is returned as it is. Two or more are wrapped in a Block in source order,
     * and each one must be followed by ";". Text after the last statement is an error.
     */
    public Statement parseStatements() throws SyntaxException {
        Statement first = parseStatement();
        if(first == null) syntaxError("expected at least one statement");
        readKey(";");
        Statement next = parseStatement();

        // For example, "a = 1;" returns the single assignment, while "a = 1; b = 2;" returns a
        // Block of two.
        if(next == null) {
            if(!atEnd()) syntaxError("expected a statement");
            return first;
        }
        Block result = new Block();
        result.add(first);
        while(next != null) {
            result.add(next);
            readKey(";");
            next = parseStatement();
        }
        if(!atEnd()) syntaxError("expected a statement");
        return result;
    }

}
