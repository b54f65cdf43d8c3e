/*
 * Expression for a literal whose text may contain argument placeholders. A quoted literal is typed
 * as String with its quotes removed, and a literal starting with a digit is typed as Integer.
 * replace resolves placeholders through Mapping.replaceArgs and caches the result, which
 * fetchValue returns for every row.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.LinkedHashSet;

public class VariableReference implements Expression
{
  // fields
  private Class  javaType;
  private String pattern;
  private Object value;

  public VariableReference(String literal)
  {
    // Any other first character leaves javaType and pattern null.
    char first = literal.charAt(0);
    if (first == '\'') {
      javaType = String.class;
      // For example 'abc' gives the pattern abc.
      pattern = literal.substring(1, literal.length()-1);
    }
    else if (Character.isDigit(first)) {
      javaType = Integer.class;
      pattern = literal;
    }
  }
  
  // implementation of Expression
  @Override
  public void appendSourceName(LinkedHashSet<String> exprList)
  {
  }
  
  @Override
  public Object fetchValue(DataSource sourceRow) throws Exception 
  {
    // The source row is ignored; the result is null until replace has run.
    return value;
  }
  
  // public methods
  public boolean isIntegral()
  {
    return javaType == Integer.class;
  }

  @Override
  public void replace(VariableContainer arguments)
                  throws TechnicalException 
  {
    String replacement = Mapping.replaceArgs(pattern, arguments);
    if (replacement != null && isIntegral()) {
      // For example the replacement 12 becomes Integer 12; non-numeric text makes the constructor
      // throw NumberFormatException.
      value = new Integer(replacement);
    }
    else {
      value = replacement;
    }
  }
  
  @Override
  public void parseVariables(DBMapper mapper) 
  {
    Mapping.parseVariables(pattern, mapper);
  }
}
