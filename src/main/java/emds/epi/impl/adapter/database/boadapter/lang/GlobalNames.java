package emds.epi.impl.adapter.database.boadapter.lang;

import java.util.HashSet;

/**
 * Represents the global namespace for expressions of the EM@BOC
 * trigger language.
 */
public class GlobalNames
    extends BoNamespace
{
    private HashSet<String> globalNames= new HashSet<String>();
    
    public GlobalNames()
    {
        addGlobal(GlobalVariables.DBSCHEMANAME);
    }
    
    protected void addGlobal(String varname)
    {
        globalNames.add(varname);
    }
    
    /**
     * A leading "/" is stripped once, so "/dbSchemaname" and "dbSchemaname" match alike; a path
     * naming a subnode is not in the set and does not match.
     */
    public boolean contains(String path)
    {
        if (path.startsWith("/"))
        {
            // It looks like an absolute path.
            // Make sure no subnodes are referenced
            String varname= path.substring(1);
            return globalNames.contains(varname);
        }
        return globalNames.contains(path);
    }
}
