/*
 * Default base for expressions. Initialisation and validation do nothing, neither a string nor a
 * numeric type is reported, and no variable is referenced. toString renders through the subclass's
 * writeTo.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public abstract class AbstractExpression implements Expression {

	@Override
	public void init(DBConnection connection) throws SQLException {
    }

    @Override
    public boolean hasStringType() {
		return false;
	}

    @Override
    public boolean hasNumericType() {
		return false;
	}

    @Override
    public void validate(BlockNamespace varNames) throws ConfigurationException	{
    }

    @Override
    public boolean referencesVar(String varPath) {
        return false;
    }

	@Override
    public String toString() {
		StringBuilder builder = new StringBuilder(200);
		writeTo(builder) ;
		return builder.toString() ;
	}
}
