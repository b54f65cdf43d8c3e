/*
 * Conjunction of conditions, kept in the order they were added. evaluate works from left to right
 * and stops at the first false. writeTo joins the operands with " and " and puts parentheses
 * around SelectExpression operands. init, validateNames and referencesVar are each passed on to
 * every operand.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * Liste von durch <code>AND</code> verknüpften Bedingungen.
 *
 */
public class AndCondition implements Condition {

    /**
     * Never empty, because the constructor adds the first condition; writeTo depends on this.
     */
    private ArrayList<Condition> conds = new ArrayList<Condition>();

    public AndCondition(Condition first) {
        add(first);
    }

    public void add(Condition cond) {
        this.conds.add(cond);
    }

    @Override
    public void init(DBConnection connection) throws SQLException {
        for (Condition cond : this.conds)
            cond.init(connection) ;
    }

    @Override
    public boolean evaluate(BoMappingContext context) throws SQLException, EpiBaseException {
        // Conditions after the first false one are not evaluated at all, so any database work they
        // would do is skipped.
        for (Condition cond : this.conds)
            if (!cond.evaluate(context))
                return false ;
        return true ;
    }

    private void write(StringBuilder builder, Condition cond) {
        // Only SelectExpression operands get parentheses; every other condition is written as it
        // is.
        if (cond instanceof SelectExpression) {
            builder.append('(');
            cond.writeTo(builder);
            builder.append(')');
        } else {
            cond.writeTo(builder);
        }
    }

    @Override
    public void writeTo(StringBuilder builder) {
        Iterator<Condition> condit = this.conds.iterator();
        // Writes the first operand with no separator, so " and " only appears between operands.
        write(builder, condit.next());
        while (condit.hasNext()) {
            Condition cond = condit.next();
            builder.append(" and ");
            write(builder, cond);
        }
    }

    @Override
    public void validateNames(BlockNamespace varNames) throws ConfigurationException {
        for (Condition cond : this.conds)
            cond.validateNames(varNames);
    }

    @Override
    public boolean referencesVar(String varPath) {
        // Returns true as soon as any operand references the path.
        for (Condition cond : this.conds) {
            if (cond.referencesVar(varPath))
                return true ;
        }
        return false ;
    }
}
