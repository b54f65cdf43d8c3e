/*
 * Statement 'rollback transaction'. parse needs both words. Execution does no database work
 * itself; it only marks the context's result state as FAILED.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;
import emds.epi.impl.adapter.database.boadapter.RESULTSTATE;

import java.sql.SQLException;

public class RollbackStatement extends AbstractStatement 
{
	private RollbackStatement()
	{
	}

	@Override
	public void execute(BoMappingContext context)
	{
		// No database call is made here; the effect is only the FAILED result state on the
		// context.
		context.setResultState(RESULTSTATE.FAILED);
	}

	/**
	 * Nothing to prepare, because the statement holds no SQL and no sub-expressions.
	 */
	@Override
	public void init(DBConnection connection, String scenarioId)
		throws SQLException
	{
	}

	@Override
	public void writeTo(StringBuilder builder)
	{
		builder.append("rollback transaction");
	}

	public static RollbackStatement parse(TriggerParser source, String stopToken)
		throws SyntaxException
	{
		if (!source.readKeyword("rollback")) {
			return null;
		}
		// 'rollback' without 'transaction' is rejected by expect.
		source.expect("transaction");
		return new RollbackStatement();
	}
}
