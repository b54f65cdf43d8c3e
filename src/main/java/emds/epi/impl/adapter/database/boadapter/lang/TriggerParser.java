/*
 * Recursive-descent parser for the trigger script language, reading from the text position it
 * inherits from SourcePos and building Expression, Condition and Statement trees. Each level calls
 * the next tighter one: expectExpression handles 'or', parseAddExpression '+' and '-',
 * parseMultiplyExpression '*', and parsePrimaryExpression single operands. Conditions nest 'or'
 * over 'and' over single conditions in the same way. The node classes' static parse methods take
 * this parser and return null when their form does not start at the current position, so the
 * parser tries them in a fixed order.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.TableMapping;
import emds.epi.impl.adapter.database.boadapter.Trigger;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.util.Iterator;

/**
 * <p>
 * This is a very simple SQL-like language for expression evaluation and branching. Control
 * structures are very simple: if-then statements and loops.
 * </p>
 * 
 * Example:
 * 
 * <pre>
 * if (not exists AMA_COMPSYSTEM
 *      where COMPONENT_ID = $(compid) and SYSTEM_ID = $(../sysid) ) then
 *  update AMA_COMPSYSTEM set VALIDTO = SYSDATE
 *   where COMPONENT_ID = $(compid);
 * $(x) = select x from ABC where A = 1;
 * $(y) = newID($(x), select y from DEF where D = 2);
 * if ($(x) = $(y)) then delete from TEST where x = $(x); end;
 * $(comsysid) = newID('AMA_COMPSYSTEM', 'COMPSYSTEM_ID');
 * insert into AMA_COMPSYSTEM (COMPSYSTEM_ID, SYSTEM_ID, COMPONENT_ID, VALIDFROM)
 * values ($(comsysid), $(../sysid), $(compid), SYSDATE);
 * end
 * </pre>
 */
public class TriggerParser extends SourcePos
{

    /**
     * Stays null until setTableMapping is called; until then getColumnExpression answers null for
     * every attribute.
     */
    private TableMapping tableMapping;
    private Trigger.Type triggerType;

    public TriggerParser(String buf, Trigger.Type triggerType) {
        super(buf, 1);
        this.triggerType = triggerType;
    }

    /** Copy the state of the given parser into this one. */
    public void copyFrom(TriggerParser src) {
        // Only references are copied, so afterwards both parsers point at the same TableMapping.
        super.copyFrom(src);
        this.triggerType = src.triggerType;
        this.tableMapping = src.tableMapping;
    }

    public void setTableMapping(TableMapping tableMapping) {
        this.tableMapping = tableMapping;
    }

    /**
     * Return true, if this script belongs to the given trigger type (before-change, after-change).
     * 
     * @param triggerType
     * @return
     */
    public boolean scriptIs(Trigger.Type triggerType) {
        return this.triggerType == triggerType;
    }

    /**
     * Return the column expression of the given attribute, or null if no table mapping is set.
     * 
     * @param attrName
     * @return
     */
    Expression getColumnExpression(String attrName) {
        if (tableMapping == null) {
            return null;
        }
        return tableMapping.getColumnExpression(attrName);
    }

    public Expression expectAddExpression(String tokenLimit) throws SyntaxException {
        Expression expr = parseAddExpression(tokenLimit);
        if (expr == null) {
            syntaxError("expected expression");
        }
        return expr;
    }

    /**
     * Operands come from parseAddExpression. "a or b or c" yields one OrExpression holding all
     * three, and without an 'or' the single operand is returned unwrapped.
     */
    public Expression expectExpression(String tokenLimit) throws SyntaxException {
        Expression exp1 = parseAddExpression(tokenLimit);
        if (readKey("or")) {
            OrExpression orExp = new OrExpression(exp1);
            Expression sub = parseAddExpression(tokenLimit);
            orExp.add(sub);
            while (readKey("or")) {
                sub = parseAddExpression(tokenLimit);
                orExp.add(sub);
            }
            return orExp;
        } else {
            return exp1;
        }
    }

    /**
     * Rejects any operand that reports a string type; operands reporting no string type pass.
     */
    private void checkNumericType(String source, Expression arg) throws SyntaxException {
        if (arg.hasStringType()) {
            syntaxError(source + " expects numeric arguments");
        }
    }

    /**
     * The first two operands decide the operator. If either has a string type, the whole chain
     * becomes a ConcatExpression and later operands are not type-checked. Otherwise it becomes an
     * AddExpression whose later operands must be numeric. So "'A' + 1 + 2" concatenates three
     * parts, while "1 + 2 + 'x'" fails on its third operand.
     */
    public Expression parseAddExpression(String tokenLimit) throws SyntaxException {
        Expression exp1 = parseMultiplyExpression(tokenLimit);
        if (readKey("+")) {
            Expression sub = parseMultiplyExpression(tokenLimit);
            if (exp1.hasStringType() || sub.hasStringType()) {
                ConcatExpression concatExp = new ConcatExpression(exp1);
                concatExp.add(sub);
                while (readKey("+")) {
                    sub = parseMultiplyExpression(tokenLimit);
                    concatExp.add(sub);
                }
                return concatExp;
            } else {
                AddExpression addExp = new AddExpression(exp1);
                addExp.add(sub);
                while (readKey("+")) {
                    sub = parseMultiplyExpression(tokenLimit);
                    checkNumericType("operator '+'", sub);
                    addExp.add(sub);
                }
                return addExp;
            }
        } else if (readKey("-")) {
            // Subtraction takes exactly two non-string operands and is stored as addition of a
            // negation: "5 - 3" becomes AddExpression(5, NegateExpr(3)).
            Expression sub = parseMultiplyExpression(tokenLimit);
            checkNumericType("operator '-'", exp1);
            checkNumericType("operator '-'", sub);
            // A following '-' or '+' is refused, so "5 - 3 - 1" is a syntax error.
            if (at('-') || at('+')) {
                syntaxError("operator '-' allows only two arguments");
            }
            AddExpression addExp = new AddExpression(exp1);

            addExp.add(new NegateExpr(sub));
            return addExp;
        } else {
            return exp1;
        }
    }

    /**
     * '*' binds tighter than '+' because each additive operand is parsed here first. Every factor,
     * including the first, must be non-string.
     */
    private Expression parseMultiplyExpression(String tokenLimit) throws SyntaxException {
        Expression exp1 = parsePrimaryExpression(tokenLimit);
        if (readKey("*")) {
            checkNumericType("operator *", exp1);
            MultiplyExpression mulExp = new MultiplyExpression(exp1);
            Expression sub = parsePrimaryExpression(tokenLimit);
            checkNumericType("operator *", sub);
            mulExp.add(sub);
            while (readKey("*")) {
                sub = parsePrimaryExpression(tokenLimit);
                checkNumericType("operator *", sub);
                mulExp.add(sub);
            }
            return mulExp;
        } else {
            return exp1;
        }
    }

    public Expression expectPrimaryExpression(String tokenLimit) throws SyntaxException {
        Expression expr = parsePrimaryExpression(tokenLimit);
        if (expr == null) {
            syntaxError("expected expression");
        }
        return expr;
    }

    /**
     * Alternatives are tried in a fixed order and the first match wins. A parenthesised expression
     * restarts at expectExpression with ')' as its limit, and the select expression comes last and
     * is the only one given the caller's tokenLimit.
     */
    public Expression parsePrimaryExpression(String tokenLimit) throws SyntaxException {
        if (at('(')) {
            readCharToken();
            Expression expr = expectExpression(")");
            expect(')');
            return expr;
        }
        LiteralExpression lit = LiteralExpression.parse(this);
        if (lit != null) {
            return lit;
        }
        VariableExpression var = VariableExpression.parse(this);
        if (var != null) {
            return var;
        }
        // Built-in calls are checked against the function's signature at parse time, with each
        // parameter taking the next argument in order. A missing optional parameter is skipped,
        // but a missing required one is an error. A string argument needs a parameter assignable
        // from STRING. A numeric argument is refused for a STRING parameter or for one not
        // assignable from INT.
        FunctionCall call = FunctionCall.parse(this);
        if (call != null) {
            Iterator<Expression> args = call.getArgExpressions();
            Function function = call.getFunction();
            Function.Signature sig = function.getSignature();
            for (Function.ParameterDef pd : sig.getParameterDefs()) {
                if (args.hasNext() == false) {
                    // Continuing rather than breaking means a required parameter after an optional
                    // one is still reported as missing.
                    if (pd.isOptional) {
                        continue;
                    }
                    syntaxError("missing argument {0} in function {1}", new Object[]{pd.name, function.getName()});
                }
                Expression arg = args.next();
                if (arg.hasStringType() && !pd.type.isAssignableFrom(SimpleTypes.STRING)) {
                    syntaxError("parameter {0} expects argument of type {1}", new Object[]{pd.name, pd.type});
                }
                if (arg.hasNumericType()
                        && (pd.type == SimpleTypes.STRING || !pd.type.isAssignableFrom(SimpleTypes.INT))) {
                    syntaxError("parameter {0} expects argument of type {1}", new Object[]{pd.name, pd.type});
                }
            }
            // Arguments left after every parameter is consumed are an error. For a signature with
            // one required and one optional parameter, one or two arguments pass and three fail
            // here.
            if (args.hasNext()) {
                syntaxError("too many arguments in call to function " + function.getName());
            }
            return call;
        }
        StoredFunctionCall scall = StoredFunctionCall.parse(this);
        if (scall != null) {
            return scall;
        }
        return SelectExpression.parse(this, tokenLimit);
    }

    /**
     * A leading '(' groups a full or/and condition. Otherwise each condition kind is tried in
     * turn, the first that recognises the text wins, and no match is a syntax error.
     */
    private Condition parsePrimaryCondition(String tokenLimit) throws SyntaxException {
        Condition cond = null;
        if (at('(')) {
            readCharToken();
            cond = parseCondition(")");
            expect(')');
        } else {
            cond = NotCondition.parse(this, tokenLimit);
            if (cond == null) {
                cond = ExistsCondition.parse(this, tokenLimit);
            }
            if (cond == null) {
                cond = EqualCondition.parse(this, tokenLimit);
            }
            if (cond == null) {
                cond = CompareCondition.parse(this, tokenLimit);
            }
            if (cond == null) {
                cond = IsCanceledCondition.parse(this, tokenLimit);
            }
            if (cond == null) {
                syntaxError("expected condition");
            }
        }
        return cond;
    }

    /**
     * 'and' binds tighter than 'or' because parseCondition builds its operands here: "a or b and
     * c" becomes OrCondition(a, AndCondition(b, c)).
     */
    private Condition parseAndCondition(String tokenLimit) throws SyntaxException {
        Condition cond1 = parsePrimaryCondition(tokenLimit);
        if (cond1 == null) {
            return null;
        }
        if (readKey("and")) {
            AndCondition andCond = new AndCondition(cond1);
            Condition sub = parsePrimaryCondition(tokenLimit);
            andCond.add(sub);
            while (readKey("and")) {
                sub = parsePrimaryCondition(tokenLimit);
                andCond.add(sub);
            }
            return andCond;
        } else {
            return cond1;
        }
    }

    public Condition parseCondition(String tokenLimit) throws SyntaxException {
        Condition cond1 = parseAndCondition(tokenLimit);
        if (cond1 == null) {
            return null;
        }
        if (readKey("or")) {
            OrCondition orCond = new OrCondition(cond1);
            Condition sub = parseAndCondition(tokenLimit);
            orCond.add(sub);
            while (readKey("or")) {
                sub = parseAndCondition(tokenLimit);
                orCond.add(sub);
            }
            return orCond;
        } else {
            return cond1;
        }
    }

    /**
     * Returns null at the end of the text, or when no statement kind recognises the input, leaving
     * the position for the caller. If, count-loop and select-loop statements return without a ';';
     * every other kind must be followed by ';'.
     */
    public Statement parseStatement() throws SyntaxException {
        skipSpace();
        if (atEnd()) {
            return null;
        }
        Statement result;
        // A 'lookup $(var);' prefix is consumed and discarded, and the statement after it is then
        // parsed and returned.
        if (readKey("lookup")) {
            // the lookup variable is read and skipped
            if (!readKey("$(")) {
                syntaxError("lookup statement expects a variable");
            }
            readName();
            expect(')', "variable name not closed");
            expect(';', "expected semikolon after lookup statement");
        }
        if ((result = IfStatement.parse(this)) != null) {
            return result;
        } else if ((result = CountLoop.parse(this)) != null) {
            return result;
        } else if ((result = SelectLoop.parse(this)) != null) {
            return result;
        } else if ((result = Assignment.parse(this, ";")) != null) {
            // ok
        } else if ((result = SelectIntoStatement.parse(this, ";")) != null) {
            // ok
        } else if ((result = CancelStatement.parse(this, ";")) != null) {
            // ok
        } else if ((result = RollbackStatement.parse(this, ";")) != null) {
            // ok
        } else if ((result = CommitStatement.parse(this, ";")) != null) {
            // ok
        } else if ((result = ResultOperation.parse(this, ";")) != null) {
            // ok
        } else if ((result = LogStatement.parse(this, ";")) != null) {
            // ok
        } else if ((result = SQLStatement.parse(this, ";")) != null) {
            // ok
        } else {
            // no valid statement
            return null;
        }
        expect(';', "expected semikolon");
        return result;
    }

    /**
     * A single statement is returned as is, and two or more are wrapped in a Block in source
     * order. An extra ';' is accepted after each statement, so "if (...) then ... end;" parses
     * with or without the ';'. Parsing stops at the first text parseStatement does not recognise,
     * and the caller checks what follows, as SelectLoop.parse does with expect("end").
     */
    public Statement parseStatements() throws SyntaxException {
        Statement first = parseStatement();
        if (first == null) {
            syntaxError("expected at least one statement");
        }
        readKey(";");
        Statement next = parseStatement();
        if (next == null) {
            // we have read only one statement
            return first;
        }
        Block b = new Block();
        b.add(first);
        while (next != null) {
            b.add(next);
            readKey(";");
            next = parseStatement();
        }
        return b;
    }

}
