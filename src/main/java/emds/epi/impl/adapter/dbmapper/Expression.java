/*
 * Contract for a value source of a column mapping: it evaluates against a source row, reports its
 * source names, takes argument substitution and declares variables with the mapper.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.LinkedHashSet;

public interface Expression
{
	public Object fetchValue(DataSource sourceRow)
	throws Exception;
	
	// hängt neue Quellen an.
	public void appendSourceName(LinkedHashSet<String> names);

    public void replace(VariableContainer arguments)
	throws TechnicalException;
	
	public void parseVariables(DBMapper mapper);
}
