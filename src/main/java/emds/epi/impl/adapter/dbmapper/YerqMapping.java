/*
 * Lookup mapping whose lookup table is itself a target table of the same DBMapper.
 * setSourceColumnType checks that this table has a mapping and that the foreign columns are key
 * columns of it, and fails with an SQLException carrying an SQLSTATE otherwise. prepare reuses a
 * lookup table already registered for the table name and builds its own through the superclass
 * only when none exists.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.SQLException;
import java.util.HashMap;

public class YerqMapping extends LookupMapping
{
  // construction
  public YerqMapping( Mapping owner, String destColumnName, 
                     String destVarName, String columnname,
                     String tablename, String[] lookupColumnNames, String[] joinColumnNames ) 
  {
    super(owner, false, destColumnName, destVarName, columnname, 
          tablename, lookupColumnNames, joinColumnNames);
  }
  
  // public methods
  public String getReferencedTableName()
  {
    return tablename;
  }
  
  @Override
  public void setSourceColumnType(HashMap<String, Integer>sourceColumnTypeMap)
                   throws SQLException 
  {
    super.setSourceColumnType(sourceColumnTypeMap);

    // the referenced table must be mapped and have the foreign columns as key columns
    DBMapper mapper = mapping.getOwner();
    Mapping keyMapping = mapper.lookupMapping(tablename);
    
    if (keyMapping == null) throw 
        new SQLException("no mapping defined for target table " + tablename, "42704");

    if (!keyMapping.hasKeyColumns(foreignColumnNames)) throw 
        new SQLException("unknown foreign column names", "42703");
  }

  @Override
  public void prepare() throws EpiBaseException, SQLException 
  {
    // The counters are reset only on the first prepare, until something clears isPrepared.
    if (isPrepared) return;
    missingForeignKeyCount = 0;
    nullKeyCount = 0;
    DBMapper mapper = mapping.getOwner();
    keyTable = mapper.lookupLookupTable(tablename);
    // A lookup table already registered with the mapper under this name is shared, and only
    // otherwise does the superclass prepare its own.
    if (keyTable == null) super.prepare();
    isPrepared = true;
  }
}
