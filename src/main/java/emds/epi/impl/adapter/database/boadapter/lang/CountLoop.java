/*
 * Implements the counting loop "for $(name) from a to b do ... end". parse reads that syntax, and
 * init passes the connection to both bounds and the body. validate checks the bounds, then adds
 * the counter name to the namespace before checking the body. execute runs the body once for each
 * integer from the start bound to the end bound inclusive, storing the counter in the context
 * before each pass.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public class CountLoop extends AbstractStatement {
	
	private String countVarName;
	private Expression startExpr;
	private Expression endExpr;
	private Statement body;

	private CountLoop(String countVarName, Expression startExpr, Expression endExpr, Statement body) {
		this.countVarName = countVarName;
		this.startExpr = startExpr;
		this.endExpr = endExpr;
		this.body = body;
	}

	@Override
	public void execute(BoMappingContext context) throws SQLException, EpiBaseException {
		// Both bounds are evaluated once, before the first pass, so changes the body makes do not
		// move the limits. Bounds 1 and 3 run the body with counter 1, 2 and 3, while start 4 with
		// end 3 runs it zero times.
		int start = evalToInteger(startExpr, context, "lower bound");
		int end = evalToInteger(endExpr, context, "upper bound");
		for (int count = start; count <= end; count++) {
			// The counter is written into the context on every pass. Any change the body makes to
			// it is overwritten on the next pass.
			context.setVariable(countVarName, count);
			body.execute(context);
		}
	}

    @Override
    public void init(DBConnection connection, String scenarioId) throws SQLException {
        startExpr.init(connection);
        endExpr.init(connection);
        body.init(connection, scenarioId);
    }
	
	@Override
	public void validate(BlockNamespace varNames) throws ConfigurationException {
		super.validate(varNames);
		startExpr.validate(varNames);
		endExpr.validate(varNames);
		// The counter name is added after the bounds are validated and before the body is
		// validated.
		varNames.add(countVarName);
		body.validate(varNames);
	}

	@Override
	public boolean referencesVar(String varPath) {
		if (startExpr.referencesVar(varPath)) {
			return true;
		}
		if (endExpr.referencesVar(varPath)) {
			return true;
		}
		if (body.referencesVar(varPath)) {
			return true;
		}
		return false;
	}

	/**
	 * Write the original script. 
	 */
	public void writeTo(StringBuilder builder) {
		builder.append("for $(");
		builder.append(countVarName);
		builder.append(") from ");
		startExpr.writeTo(builder);
		builder.append(" to ");
		endExpr.writeTo(builder);
		builder.append(" do\n");
		body.writeTo(builder);
		builder.append("end\n");
	}

	/**
	 * Returns null when the text does not start with "for", so the caller can try other
	 * statements. After "for", each missing piece is a syntax error from expect. The bound
	 * expressions are read up to the keywords "to" and "do", and the body runs up to "end".
	 */
	public static CountLoop parse(TriggerParser source) throws SyntaxException {
		source.skipSpace();
		if (!source.readKey("for")) {
			return null;
		}
		source.expect('$', "variable expected");
		source.expect('(', "variable reference must start with (");
		String varname = source.readName();
		source.expect(')', "variable name not closed");
		source.expect("from");
		Expression startExpr = source.expectExpression("to");
		source.expect("to");
		Expression endExpr = source.expectExpression("do");
		source.expect("do");
		Statement body = source.parseStatements();
		source.expect("end");
		return new CountLoop(varname, startExpr, endExpr, body);
	}
}
