package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.logging.Logger;

/**
 * ID generation within a transaction.
 */

public class
          IDGenerator
{
  protected static Logger configLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.config");

  /**
   * identifier of this invocation of application.
   */
  private static String strApplId;

  /**
   * numbers of IDs reserved in one step.
   */
  private int chunk_size = 100;

  /**
   * the mapper this generator belongs to
   */
  private DBMapper   m_mapper;

  /**
   * config DB connection.
   */
  private Connection con;

  /**
   * table schema name.
   */
  private String   schemaname;

  /**
   * table name
   */
  private String     tablename;

  /**
   * target column where ID values are stored
   */
  private String     storedColumnname;

  /**
   * client identifier.
   */
  private String     client;

  /**
   * central keygen
   */
  private KeyGenerator keyGenerator;

  /**
   * last ID of AMT_KEYGENRES allocated
   */
  private int        lastKeyGenresID = -1;

  /**
   * prefix for generated IDs.
   */
  private String     prefix;

  /**
   * suffix for generated IDs.
   */
  private String     suffix;

  /**
   * length of generated value including prefix and suffix.
   */
  private int        keylength             = 0;

  /**
   * length of generated value/
   */
  private int        valueLength             = 0;

  /**
   * first value for ID reserved for this transaction.
   */
  private String rangeStart;
  
  /**
   * last value for ID reserved for this transaction (exclusive)
   */
  private String rangeEnd;

  /**
   * first number after the reserved range.
   */
  private int      firstFreeValue        = 0;

  /**
   * next number to hand out.
   */
  private int      nextValue             = 0;

  /**
   * SQL prepared statement to fetch attribute name for column
   */
  private PreparedStatement lookupAttr;

  /**
   * SQL prepared statements to work with ID generation.
   * <pre>
   *   select KEYLENGTH, PREFIX, SUFFIX
   *   from SCHEMA.AMT_KEYGEN
   *   where TABLENAME = '<i>table</i>' and CLIENT = '<i>client</i>'
   *   and ATTRIBUTENAME = '<i>attribute</i>'
   * </pre>  
   */
   private PreparedStatement selectKeygen      = null;
  /**
   * SQL prepared statements to work with ID generation.
   * <pre>
   *   select max(<i>columnname</i>) 
   *   from SCHEMA.<i>table</i>
   *   where <i>columnname</i> between [range start] and [range end]
   *   and CLIENT = '<i>client</i>'
   * </pre>  
   */
   private PreparedStatement selectMax         = null;
  /**
   * SQL prepared statements to work with ID generation.
   * <pre>
   *   SELECT max(VALUETO) FROM SCHEMA.AMT_KEYGENRES
   *   where TABLENAME = '<i>table</i>' AND ATTRIBUTENAME = '<i>attribute</i>' AND VALUETO
   *   BETWEEN [range start] AND [range end]
   *   AND CLIENT = '<i>client</i>'
   * </pre>  
   */
   private PreparedStatement selectKeygenRes   = null;
  /**
   * SQL prepared statements to work with ID generation.
   * <pre>
   *   insert into SCHEMA.AMT_KEYGENRES
   *     (KEYGENRES_ID, CLIENT, TABLENAME, ATTRIBUTENAME,
   *      VALUEFROM, VALUETO, MODULE, APPL_ID)
   *   values
   *   (?, '<i>client</i>', '<i>table</i>', '<i>attribute</i>', ?, ?, 'EPI', '<i>applId</i>')
   * </pre>  
   */
   private PreparedStatement insertKeygenRes   = null;
  /**
   * delete from SCHEMA.AMT_KEYGENRES
   * where KEYGENRES_ID = ?
   */
   private PreparedStatement deleteKeygenRes   = null;

  /**
   * Initialize ID generator.
   * 
   * @param mapper
   * @param schemaName
   * @param tableName
   * @param keyGen
   */
  public
   IDGenerator(
    DBMapper mapper,
    String schemaName,
    String tableName,
    KeyGenerator keyGen)
  {
    // create an identifier for this invocation of EPI.
    Random random = new Random();
    // The identifier is static, so each new generator replaces the value for all instances;
    // statements prepared earlier keep the old value in their insert text.
    long  id      = random.nextLong();
    // Math.abs of Long.MIN_VALUE stays negative, so the identifier can still start with a minus
    // sign in that one case.
    id            = Math.abs(id);
    strApplId     = Long.toString(id);
    m_mapper      = mapper;
    schemaname    = schemaName;
    tablename     = tableName;
    keyGenerator  = keyGen;
  }
  /**
   * Drops the prepared statements without closing them, so the next prepare call builds them again
   * on the current connection.
   */
  void reset()
  {
    selectKeygen  = null;
    selectMax     = null;
    selectKeygenRes = null;
    insertKeygenRes = null;
    deleteKeygenRes = null;
    lookupAttr      = null;
  }
  /**
   * Select attribute name for given table/column combination.
   * The statement is prepared only once.
   * @param tableName name of table
   * @param columnName name of column
   * @return the attribut name
   * @throws SQLException
   */
   private String
    lookupAttributname(
    String tableName,
    String columnName)
  throws SQLException
  {
    // The statement is built once per generator and reused for every lookup until reset clears it.
    if (lookupAttr == null)
    {
      // create and prepare statement.
      StringBuilder buffer = new StringBuilder(500);
      buffer.append("select map.ATTRIBUTENAME from ");
      buffer.append(schemaname);
      buffer.append(".AMT_AttrColMap map, ");
      buffer.append(schemaname);
      buffer.append(".AMT_GenericBO bo");
      buffer.append(" where map.GenericBO_ID = bo.GenericBO_ID"); //$NON-NLS-1$
      buffer.append(" and bo.Tablename = ?");
      buffer.append(" and map.Columnname = ?");
      
      String selectText = buffer.toString();
      configLogger.info(selectText);
  
      lookupAttr = con.prepareStatement(selectText);
    }
  
    // read the data.
    lookupAttr.setString(1, tableName);
    lookupAttr.setString(2, columnName);
    ResultSet resultSet = lookupAttr.executeQuery();

    // The column name is only a placeholder; a missing mapping always ends in an exception, never
    // in this default.
    String attributName = columnName;
    if (resultSet.next())
    {
      attributName = resultSet.getString(1);
    }
    else
    {
      resultSet.close();
      throw new SQLException("no attribute definition found for column "
                         + columnName
                         + " and table "
                         + tableName);
    }
  
    // release resources.
    resultSet.close();
  
    return attributName;
  }
  /**
   * Initialize SQL statements and static parameters.
   * 
   * @param destColumnName CRS target column name to get IDs.
   * @param client CRS client name (e.g. "001").
   * @throws EpiBaseException
   * @throws SQLException
   */
   public void
    prepare(
    String destColumnName,
    String client)
  throws EpiBaseException, SQLException
  {
    // get the connection to the config database
    con  = m_mapper.getConfigCon();

    // make sure generator is used with the same table and client ID always
    if ( this.client != null && !client.equals(this.client))
    {
      StringBuilder errorMessage = new StringBuilder(200);
      errorMessage.append("wrong client ");
      errorMessage.append(client);
      errorMessage.append(" in ID generator for table ");
      errorMessage.append(tablename);
      errorMessage.append(". Expected ");
      errorMessage.append(this.client);
      throw new SQLException(errorMessage.toString());
    }
    // Client and column are fixed by the first successful prepare; a later call with other values
    // fails before anything is prepared again.
    if ( storedColumnname != null && ! destColumnName.equals(storedColumnname) )
    {
      StringBuilder errorMessage = new StringBuilder(200);
      errorMessage.append("wrong columnname ");
      errorMessage.append(destColumnName);
      errorMessage.append(" in ID generator for table ");
      errorMessage.append(tablename);
      errorMessage.append(". Expected ");
      errorMessage.append(storedColumnname);
      throw new SQLException(errorMessage.toString());
    }
    // Already prepared: the checks above still run, but nothing else is repeated. The delete
    // statement is prepared last, so a prepare that failed on the way is done again.
    if ( deleteKeygenRes != null ) return;

    // The client is stored before the keygen row is checked, so a failed prepare still fixes the
    // client for later calls.
    this.client = client;
    keyGenerator.prepare();
    
    String attrName = lookupAttributname(tablename, destColumnName);
    //
    // prepare read access to AMT_KEYGEN.
    // 
    String statement 
    = new StringBuilder()
      .append("select KEYLENGTH, PREFIX, SUFFIX from ")
      .append(schemaname)
      .append(".AMT_KEYGEN")
      .append(" where TABLENAME = '") //$NON-NLS-1$
      .append(tablename)
      .append("' and CLIENT = '") //$NON-NLS-1$
      .append(client)
      .append("'") //$NON-NLS-1$
      .append(" and ATTRIBUTENAME = '")
      .append(attrName)
      .append("'")
      .toString();
    configLogger.info(statement);
    selectKeygen = con.prepareStatement(statement);

    ResultSet resultSet = selectKeygen.executeQuery();
    String errorMessage 
    = "AMT_KEYGEN contains no record for table '" //$NON-NLS-1$
         + tablename
         + "' and client '" // $NON-NLS-1$
         + client
         + "' and attributname '" // $NON-NLS-1$
         + attrName
         + "'"; //$NON-NLS-1$
    // Only the first matching AMT_KEYGEN row is used.
    if(resultSet.next())
    {
      storedColumnname = destColumnName;
      keylength = resultSet.getInt(1);
      prefix = resultSet.getString(2);
      if ( prefix == null ) prefix = ""; //$NON-NLS-1$
      suffix = resultSet.getString(3);
      if ( suffix == null ) suffix = ""; //$NON-NLS-1$
			// Digits left for the number, e.g. keylength 10, prefix "AB" and empty suffix give 8
			// digits.
			valueLength = keylength-prefix.length()-suffix.length();
    }
    else
    {
      resultSet.close();
      throw new SQLException(errorMessage);
    }
    // cleanup
    resultSet.close();
    // At least two digits are required; two digits allow only 100 values, so reservations shrink
    // to 10 numbers each.
    if ( valueLength<2 ) throw new SQLException(errorMessage + " and appropriate keylength");
		else if (valueLength==2) chunk_size=10;
    else chunk_size = 100;

		// create the sub-statement for between within the where-clause
    StringBuilder statementText = new StringBuilder(200);
		// Limits both max queries to IDs that have this prefix and suffix and exactly valueLength
		// digits, e.g. 'AB00' to 'AB99'; string comparison works because every number is
		// zero-padded.
		statementText.append(" between '");
    statementText.append(prefix);
    for (int i = 0; i<valueLength; i++) 
    {
    	statementText.append('0');
    }
    statementText.append(suffix);
		statementText.append("' and '");
    statementText.append(prefix);
    for (int i = 0; i<valueLength; i++) 
    {
    	statementText.append('9');
    }
    statementText.append(suffix);
		statementText.append("' ");
		String betweenCondition = statementText.toString();
		
    // prepare statement to read maximum assigned ID for that table and client
		statementText.setLength(0);
		statementText.append("select max(");
		statementText.append(destColumnName);
		statementText.append(") from ");
		statementText.append(schemaname);
    statementText.append('.');
		statementText.append(tablename);
		statementText.append(" where ");
		statementText.append(destColumnName);
		statementText.append(betweenCondition);
		statementText.append(" and CLIENT = '");
		statementText.append(client);
		statementText.append('\'');
		statement = statementText.toString();
    configLogger.info(statement);
    selectMax = con.prepareStatement(statement);

    // prepare select to read max ID reserved for this combination
		statementText.setLength(0);
    statementText.append("SELECT max(VALUETO) FROM "); //$NON-NLS-1$
    statementText.append(schemaname);
    statementText.append(".AMT_KEYGENRES WHERE TABLENAME = '"); //$NON-NLS-1$
    statementText.append(tablename);
    statementText.append("' AND ATTRIBUTENAME = '"); //$NON-NLS-1$
    statementText.append(attrName);
    statementText.append("' AND VALUETO");  //$NON-NLS-1$
		statementText.append(betweenCondition);
    statementText.append(" AND CLIENT = '");  //$NON-NLS-1$
		statementText.append(client);
		statementText.append('\'');
		statement = statementText.toString();
    configLogger.info(statement);
    selectKeygenRes = con.prepareStatement(statement);

    // prepare insert to write reserved ID range
		statementText.setLength(0);
		statementText.append("insert into ");
    statementText.append(schemaname);
		// MODULE and APPL_ID mark the reservation as taken by this invocation.
		statementText.append(".AMT_KEYGENRES (KEYGENRES_ID, CLIENT, TABLENAME, ATTRIBUTENAME, VALUEFROM, VALUETO, MODULE, APPL_ID)");
		statementText.append(" values (?, '");
		statementText.append(client);
		statementText.append("', '");  //$NON-NLS-1$
		statementText.append(tablename);
		statementText.append("', '");  //$NON-NLS-1$
		statementText.append(attrName);
		statementText.append("', ?, ?, 'EPI', '");
    statementText.append(strApplId);
    statementText.append("')");
		statement = statementText.toString();
    configLogger.info(statement);
    insertKeygenRes = con.prepareStatement(statement);

    // prepare delete to clean up obsolete reservations
		statementText.setLength(0);
		statementText.append("delete from ");
    statementText.append(schemaname);
		statementText.append(".AMT_KEYGENRES where KEYGENRES_ID = ?");
		statement = statementText.toString();
    configLogger.info(statement);
    deleteKeygenRes = con.prepareStatement(statement);
  }
  /**
   * Build ID value from generated number.
   * 
   * @param value number found.
   * @return string representation of the ID.
   */
   private String
    makeID(int value)
  {
    // The result has length keylength only while the number fits in valueLength digits; a longer
    // number is not cut, so the ID grows.
    StringBuilder buffer = new StringBuilder(keylength);
    String  valueText = Integer.toString(value);
    int strlen      = valueText.length();

    buffer.append(prefix);
    while ( strlen++ < valueLength ) buffer.append('0');
    buffer.append(valueText);
    buffer.append(suffix);

    return buffer.toString();
  }
  /**
   * Extract numeric part of ID value.
   * @param id ID value
   * @return numeric part
   */
   private int
    getIDNumber(
    String id)
  {
    // No ID found (max over no rows) counts as 0, so numbering starts at 1.
    if (id==null) return 0;
    int    prefixlen    = prefix.length();
    // Assumes the ID has the configured layout; another length or a non-digit part throws a
    // runtime exception.
    String numericPart  = id.substring(prefixlen,prefixlen+valueLength);
    return Integer.parseInt(numericPart);
  }
  /**
   * Remove obsolete reservation from AMT_KEYGENRES table
   * and commit the work.
   * @throws SQLException
   */
  public void deleteReservation() throws SQLException 
  {
      // Nothing to delete before the first reservation or before prepare.
      if ( lastKeyGenresID<0 || deleteKeygenRes == null ) return;

      // clean up if appropriate
      deleteKeygenRes.setInt(1, lastKeyGenresID);
      // The same commit also makes the insert of the new reservation durable, so old and new
      // reservation change together.
      deleteKeygenRes.execute();
      // commit the delete together wit insert
      con.commit();
  }


  /**
   * Generate new ID for this transaction.
   * 
   * @return new ID as String.
   * @throws SQLException
   */
  public String
    getNext()
  throws SQLException
  {

    // fetch new set of IDs if current set is used up.
    while (nextValue == firstFreeValue)
    {
      //
      // read max ID assigned so far for the current table and client.
      //

      // get that ID.
      int maxUsed = 0;
      ResultSet records = selectMax.executeQuery();
      if (records.next()) 
      {
        String maxUsedID = records.getString(1);
        // The highest number in the table and the highest reserved end are both read; the new
        // block starts after the larger one, so it overlaps neither used IDs nor other open
        // reservations.
        maxUsed = getIDNumber(maxUsedID); // convert to number
      }
      records.close();
      
      //
      // read max ID reserved for the current table and client.
      //

      // get the highest range to check.
      int maxReserved = 0;
      records = selectKeygenRes.executeQuery();
      if (records.next()) 
      {
        String maxReservedID = records.getString(1);
        maxReserved = getIDNumber(maxReservedID);
      }
      records.close();

      // allocate the higher range.
      nextValue      = (maxReserved>maxUsed?maxReserved:maxUsed) + 1;
      int maxValue   = (int) Math.pow(10, valueLength) - 1;
      if (nextValue > maxValue)
      {
        throw new SQLException("no more IDs with " + valueLength + " digits for table " + tablename);
      }
      // Example: maxUsed 41, maxReserved 50, chunk 100 gives numbers 51 to 150, with 151 as the
      // exclusive end. Near the highest number of the width the block ends with it.
      firstFreeValue = Math.min(nextValue + chunk_size, maxValue + 1);

      // compute IDs for range.
      rangeStart = makeID(nextValue);
      // rangeEnd is the first number after the block (or the highest number) and is written as
      // VALUETO, so the next reader starts past it.
      rangeEnd   = makeID(Math.min(firstFreeValue, maxValue));

      // get a new reservation ID
      int newKeyGenresID = keyGenerator.getNext();

      // write new ID to AMT_KEYGENRES.
      insertKeygenRes.setInt   (1,newKeyGenresID);
      insertKeygenRes.setString(2,rangeStart);
      insertKeygenRes.setString(3,rangeEnd);
      insertKeygenRes.execute();
      
      // clean up the older reservation and commit; the first reservation has none to clean up
      deleteReservation();
      if (lastKeyGenresID < 0)
      {
        con.commit();
      }

      // store last ID used.
      lastKeyGenresID = newKeyGenresID;
    }

    // compute value and return it.
    return makeID(nextValue++);
  }
}
