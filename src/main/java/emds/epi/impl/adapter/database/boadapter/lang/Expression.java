/*
 * Defines script expressions: evaluate yields a value from the mapping context, and hasStringType
 * and hasNumericType report the result kind. init, writeTo, validate and referencesVar follow the
 * same pattern as conditions.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public interface Expression {
	Object evaluate(BoMappingContext context) throws SQLException, EpiBaseException;

	boolean hasStringType();
	
	boolean hasNumericType();

	void init(DBConnection connection) throws SQLException;

	void writeTo(StringBuilder builder);

	void validate(BlockNamespace varNames) throws ConfigurationException;

	boolean referencesVar(String varPath);
}
