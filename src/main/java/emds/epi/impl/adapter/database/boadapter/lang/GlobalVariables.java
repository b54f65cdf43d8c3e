package emds.epi.impl.adapter.database.boadapter.lang;

/**
 * Names of variables known in the global namespace.
 */
public abstract class GlobalVariables
{
    /**
    * Name of the global variable holding the database schema name.
    */
    public static final String DBSCHEMANAME= "dbSchemaname";
}
