/*
 * Declares name lookup for the trigger language: a presence test and a check that throws
 * EpiBaseException.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;

public interface Namespace
{
	public boolean contains(String name);
	public void checkName(String name) throws EpiBaseException;
}
