/*
 * Defines the boolean tests of the script language. init receives the connection before
 * evaluation, validateNames checks variable names, writeTo rebuilds the script text, and
 * referencesVar reports whether a variable path is used.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

interface Condition {

	void init(DBConnection connection) throws SQLException;

	boolean evaluate(BoMappingContext context) throws SQLException, EpiBaseException;

	void writeTo(StringBuilder builder);

	void validateNames(BlockNamespace varNames) throws ConfigurationException;

    boolean referencesVar(String varPath);
}
