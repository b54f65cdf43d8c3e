package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * LDAPDataSource is the data source reading entries from an LDAP directory.
 */
public class
          LDAPDataSource
        extends
          DataSource
{
  /**
   * Mapper which uses this source.
   */
  private DBMapper            mapper;
  
  /**
   * Context of initial search query in LDAP database.
   */
  private InitialLdapContext  initialContext;
  
  /**
   * base context of LDAP tree.
   */
  private String              sourceContext;
  
  /**
   * Descriptor for search attributes.
   */
  private SearchControls      searchControls;
  
  /**
   * Page size of the paged search; 0 or less disables paging.
   */
  private int                 pageSize;

  /**
   * result of initial search query in LDAP database.
   */
  private NamingEnumeration<SearchResult> searchAnswer = null;

  /**
   * current record (row) returned by the search query.
   */
  private SearchResult        currentRecord = null;
  
  /**
   * Name of the current entry, returned for the attribute name "dn".
   */
  private String              currentDN = null;
  
  /**
   * list of atributes of the current record.
   */
  private Attributes          currentAttributes = null;
  
  /**
   * Constructor for {@code LDAPDataSource}.
   * This method creates all objects which will be used later.
   * No additional access to LDAP database will be performed.
   * 
   * @param mapper             Mapper which uses this source.
   * @param sourceContext      base context of LDAP tree.
   * @param strSearchScope     Descriptor for search scope: flat, deep or object.
   * @param maxCount           Descriptor for maximum number of entries.
   * @param derefLinkFlag      A flag to determine whether links have to be de-referenced (aliases followed)
   *                           during a search (true) or not (false).
   * @param pageSize           max number of entries per page 
   */
  public 
    LDAPDataSource(
    DBMapper mapper, 
    String sourceContext, 
    String strSearchScope, 
    int    maxCount, 
    String derefLinkFlag, 
    int    pageSize)
  {
    this.mapper   = mapper;
    this.sourceContext = sourceContext;
    
    searchControls = new SearchControls();
    
    this.pageSize = pageSize;
    // default search scope is SearchControls.ONELEVEL_SCOPE
    int searchScope = SearchControls.ONELEVEL_SCOPE;
    // Unknown scope texts fall back to a one-level search.
    if (strSearchScope.equalsIgnoreCase("flat"))
    {
      searchScope = SearchControls.ONELEVEL_SCOPE;
    }
    else if (strSearchScope.equalsIgnoreCase("deep"))
    {
      searchScope = SearchControls.SUBTREE_SCOPE;
    }
    else if (strSearchScope.equalsIgnoreCase("object"))
    {
      searchScope = SearchControls.OBJECT_SCOPE;
    }
    searchControls.setSearchScope(searchScope);

    // set count limit only if given
    if (maxCount > 0)
    {
      searchControls.setCountLimit(maxCount);
    }
    
    // set derefLinkFlag only if given
    if (derefLinkFlag != null)
    {
        boolean derefLinks = derefLinkFlag.equalsIgnoreCase("true");
        searchControls.setDerefLinkFlag(derefLinks);
    }
  }
  @Override
  public void
    setFilter(
    List<ColumnMapping>      keyMappings,
    String                   newFilter,
    VariableContainer outerVariables)
  throws TechnicalException
  {
    // replace placeholders by values from outerVariables.  
    String filter = Mapping.replaceArgs(newFilter, outerVariables);
    // Without a filter every entry is matched.
    sourceFilter = (filter == null) ? "(objectClass=*)" : filter;
  }
  @Override
  public void
    prepare(List<ColumnMapping> columnMappings)
  throws SQLException, NamingException, EpiBaseException
  {

    // get new initial context.
    initialContext = mapper.getInitialContext();
      
    // ignore request if already done.
    if ( sourceIsPrepared ) return;

    configLogger.info("context: " + sourceContext);
    if(sourceFilter != null)
    {
      configLogger.info("filter: " + sourceFilter);
    }

    // compile the list of all attributes used in this mapping.
    LinkedHashSet<String> exprList = new LinkedHashSet<String>();
    Iterator<ColumnMapping>   iterator = columnMappings.iterator();
    while ( iterator.hasNext() )
    {
      ColumnMapping columnMapping = iterator.next();
      columnMapping.appendSourceName(exprList);
    }

    // now create a string out of this list and send it into the log.
    StringBuilder buffer = new StringBuilder(200);
    Iterator<String> exprIterator = exprList.iterator();
    if ( exprIterator.hasNext() ) 
    {
      String sourceName = exprIterator.next();
      buffer.append(sourceName);
    }
    while ( exprIterator.hasNext() ) 
    {
      buffer.append(", ");
      String sourceName = exprIterator.next();
      buffer.append(sourceName);
    }
    String strAttrs = buffer.toString();
    configLogger.info("attributes: " + strAttrs);

    // copy that list to the array of search controls
    String[] attrs = new String[exprList.size()];
    // Only the attributes used by the mappings are requested, without duplicates and in first-use
    // order.
    exprList.toArray(attrs);
    searchControls.setReturningAttributes(attrs);

    // set flag to indicate that this method is done.
    sourceIsPrepared = true;
  }
@Override
public void open()
    throws Exception
  {
    // execute main query.
    execLogger.info("start ldap query");
    if (pageSize > 0)
    {
      // Marked critical, so a server without paging support rejects the search rather than
      // returning everything.
      Control control = new PagedResultsControl(pageSize, true);
      initialContext.setRequestControls(new Control[]{control});
    }
    searchAnswer = initialContext.search(sourceContext, sourceFilter, searchControls);
  }
@Override
public void close()
    throws Exception
  {
    // nothing to release.
  }
@Override
public boolean 
    next() 
  throws Exception
  {
    try
    {
      if (!searchAnswer.hasMore())
      {
        // When the page is used up, a non-empty cookie means more pages; the same search is
        // repeated with the cookie.
        byte[] cookie = parseControls(initialContext.getResponseControls());

        if ((cookie == null) || (cookie.length == 0))
        {
          return false;
        }

        // get next result
        Control prcu = new PagedResultsControl(pageSize, cookie, true);
        initialContext.setRequestControls(new Control[]{prcu});
        searchAnswer = initialContext.search(sourceContext, sourceFilter,
                                             searchControls);
        if (!searchAnswer.hasMore())
        {
          return false;
        }
      }
      // get result element from search result
      currentRecord = (SearchResult)searchAnswer.next();
      currentDN = currentRecord.getName();
      currentAttributes = currentRecord.getAttributes();
    }
    catch(PartialResultException pre)
    {
      // LDAP server does not deliver any further results
      String message = pre.getMessage();
      execLogger.warning(message);
      return false;
    }
    // data found.
    return true;
  }
  /**
   * Parses the controls object returned by the LDAP server looking for a page
   * result cookie to use when requesting the next page of search results.
   * @param controls The server's response controls.
   */
  private static byte[] parseControls(Control[] controls)
      throws NamingException
  {
    byte[] cookie = null;
    if (controls != null)
    {
      for (int i = 0; i < controls.length; i++)
      {
        if (controls[i] instanceof PagedResultsResponseControl)
        {
          PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
          cookie = prrc.getCookie();
          execLogger.info(">next page of ldap query");
        }
      }
    }
    // An empty array replaces null, so callers only check the length.
    return (cookie==null) ? new byte[0] : cookie;
  } 
  @Override
  public Object 
    getObject(String attrName) 
  throws Exception
  {
    // "dn" yields the DN of the entry.
    if ( attrName.equals("dn") ) return currentDN;
    Attribute attribute = currentAttributes.get(attrName);
    if ( attribute == null ) return null;
    // Only the first value of a multi-valued attribute; use getValues for all.
    return attribute.get(); 
  }
  @Override
  public Timestamp 
    getTimestamp(String attrName) 
  throws Exception
  {
    Object value = getObject(attrName);   
    // The cast fails unless the attribute already holds a Timestamp.
    return (Timestamp)value;
  }
  @Override
  public String 
    getString(String attrName) 
  throws Exception
  {
    Object value = getObject(attrName);  
    return (String)value;
  }  
  @Override
  @SuppressWarnings("unchecked")
public Enumeration 
    getValues(String attrName) 
  throws Exception
  {
    Attribute attribute = currentAttributes.get(attrName);
    if ( attribute == null ) return null;
    return attribute.getAll(); 
  }

}
