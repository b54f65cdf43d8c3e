package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * A dataSource represents a source of data which is used by the dbmapper.
 */
public abstract class DataSource {
  /**
   * The config logger name differs in form from the execution logger name; logging settings must
   * use these exact names.
   */
  protected static Logger configLogger = Logger.getLogger("emds.epi.impl.adapter.epi.dbmapper.config");
  protected static Logger execLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.execution");

  /**
   * Subclasses use these as shared state: sourceIsPrepared and sourceFilter start unset for every
   * new instance.
   */
  protected boolean sourceIsPrepared = false;
  protected String sourceFilter = null;

  /**
   * prepare the data source before importing data
   * @param columnMappings 
   * @throws SQLException
   * @throws NamingException
   * @throws EpiBaseException
   */
  public abstract void prepare(List<ColumnMapping> columnMappings)
      throws SQLException, NamingException, EpiBaseException; 

  /**
   * set the filter which has to be applied to the data source.
   * @param columnMappings
   * @param filter
   * @param variables
   * @throws TechnicalException
   */
  public abstract void setFilter(List<ColumnMapping> columnMappings, String filter,
      VariableContainer variables) throws TechnicalException;

  /**
   * open the data source
   * @throws Exception
   */
  public abstract void open() throws Exception;

  /**
   * proceed to the next dataset
   * @return true, if a valid dataset is available
   * @throws Exception
   */
  public abstract boolean next() throws Exception;

  /**
   * @param columnName
   * @return the value of column columnName in the current dataset
   * @throws Exception
   */
  public abstract Object getObject(String columnName) throws Exception;

  /**
   * @param columnName
   * @return the value of column columnName in the current dataset
   * @throws Exception
   */
  public abstract Timestamp getTimestamp(String columnName)
      throws Exception;

  /**
   * @param columnName
   * @return the value of column columnName in the current dataset
   * @throws Exception
   */
  public abstract String getString(String columnName) throws Exception;

  /**
   * get the values of the specified column
   * @param sourceColumnName
   * @return the values, or null if the data source does not provide them
   * @throws Exception
   */
  public Enumeration getValues(String sourceColumnName) throws Exception {
    // Default for sources with no multi-valued columns; EnumMapping calls this, so a subclass used
    // with it has to override it.
    return null;
  }

  /**
   * close the data source
   * @throws Exception
   */
  public abstract void close() throws Exception;

  /**
   * reset datasource to its initial state
   */
  public void reset() {}

  /**
   * release all resources used by the datasource 
   */
  public void release() {}
}
