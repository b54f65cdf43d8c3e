/*
 * Script function newKey. It reads its three string arguments by position, asks the context for
 * the KeyGenerator that matches them, and returns that generator's next value as a string.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.KeyGenerator;

import java.sql.SQLException;

/**
 * Liefert einen neuen Schlüsselwert über den KeyGenerator des Kontexts
 * für Klient, BO-Name und Attributname.
 */
public class NewKeyFunction extends Function
{
	public NewKeyFunction()
	{
		super("string newKey(string client, string boname, string attrname)");
	}
	
	@Override
	public String evaluate(BoMappingContext context, int argc, Object[] args)
		throws EpiBaseException, SQLException
	{
		String client = getStringArg(argc, args, 0);
		String boname = getStringArg(argc, args, 1);
		String attrname = getStringArg(argc, args, 2);
		// Unlike newID, no global schema variable is involved here, because the generator is
		// chosen only by client, BO name and attribute name.
		KeyGenerator generator = context.getKeyGenerator(client, boname, attrname);
		return generator.getNext();
	}
}
