/*
 * Ordered sequence of statements. execute, init, validate and referencesVar go through the
 * statements in the order they were added. writeTo ends each statement with ";\n".
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class Block extends AbstractStatement {

    private List<Statement> statements = new LinkedList<Statement>() ;

    public final void add(Statement statement) {
        this.statements.add(statement) ;
    }
    
	@Override
    public void execute(BoMappingContext context) throws SQLException, EpiBaseException {
		// Block itself does not check the context's cancel flag between statements.
		for (Statement statement : this.statements)
			statement.execute(context) ;
	}

	@Override
    public void init(DBConnection connection, String scenarioId) throws SQLException  {
		for (Statement statement : this.statements)
			statement.init(connection, scenarioId) ;
	}

	@Override
	public void writeTo(StringBuilder builder) {
		for (Statement statement : this.statements) {
			statement.writeTo(builder) ;
			builder.append(";\n") ;
		}
	}

	@Override
    public void validate(BlockNamespace varNames) throws ConfigurationException {
	    // Every statement is checked against the same namespace, so names declared by earlier
	    // assignments are visible to later statements.
	    for (Statement statement : this.statements)
			statement.validate(varNames);
	}

	@Override
    public boolean referencesVar(String varPath) {
		for (Statement statement : this.statements) {
			if (statement.referencesVar(varPath))
				return true ;
		}
		return false ;
	}
}
