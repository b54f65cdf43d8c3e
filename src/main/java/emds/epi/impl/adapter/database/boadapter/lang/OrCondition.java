/*
 * Short-circuit disjunction of trigger conditions. The list starts with the constructor's
 * condition and grows through add. evaluate returns true at the first condition that holds, while
 * init, name validation and variable lookup visit the conditions in list order. writeTo prints
 * them joined by 'or'.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class OrCondition implements Condition
{
	/**
	 * Never empty, because the constructor stores the first condition; writeTo relies on that when
	 * it calls next() without a check.
	 */
	private ArrayList<Condition> conds;

	public OrCondition(Condition first)
	{
		conds = new ArrayList<Condition>();
		add(first);
	}
	
	public void add(Condition cond)
	{
		conds.add(cond);
	}
	
	@Override
	public void init(DBConnection connection)
		throws SQLException
	{
		for (Condition cond : conds) {
			cond.init(connection);
		}
	}
	
	@Override
	public boolean evaluate(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		// Once one condition is true, the later ones are not evaluated, so any queries they
		// contain do not run.
		for (Condition cond : conds) {
			if (cond.evaluate(context)) {
				return true;
			}
		}
		return false;
	}

	private void write(StringBuilder builder, Condition cond)
	{
		// A SelectExpression operand is parenthesised, the same way as in OperatorExpression.
		if (cond instanceof SelectExpression) {
			builder.append('(');
			cond.writeTo(builder);
			builder.append(')');
		}
		else {
			cond.writeTo(builder);
		}
	}
	
	@Override
	public void writeTo(StringBuilder builder)
	{
		Iterator<Condition> condit = conds.iterator();
		write(builder, condit.next());
		
		while (condit.hasNext()) {
			Condition cond = condit.next();
			// Three conditions print as a or b or c.
			builder.append(" or ");
			write(builder, cond);
		}
	}

	@Override
	public void validateNames(BlockNamespace varNames)
		throws ConfigurationException
	{
		for (Condition cond : conds) {
			cond.validateNames(varNames);
		}
	}

	@Override
	public boolean referencesVar(String varPath)
	{
		// True as soon as any operand references the variable path.
		for (Condition cond : conds) {
			if (cond.referencesVar(varPath)) {
				return true;
			}
		}
		return false;
	}
}
