/*
 * Mapping that contributes "column = value" fragments to update statements and to log text, using
 * the value held by the superclass.
 */
package emds.epi.impl.adapter.dbmapper;

public class SetMapping extends InitMapping {

  public SetMapping(String expr, String destColumn, String destVarName) {
    super(expr, destColumn, destVarName);
  }

  @Override
  public boolean appendDestNameAndExpr(StringBuilder updateStatement,
                                       boolean writeSeparator) {
    // Every entry except the first is preceded by ", ", producing for example "A = 1, B = 2".
    if (writeSeparator) {
      updateStatement.append(", ");
    }

    updateStatement.append(destColumnName);
    updateStatement.append(" = ");
    updateStatement.append(m_value);
    return true;
  }

  @Override
  public boolean appendColumnNameAndValue(StringBuilder text, boolean inserted,
                                          boolean takeTargetValue) {

    appendDestName(text);

    // A key column of a row that was not inserted is written with "<= " in place of " = ".
    if (!inserted && destIsKey) {
      text.append("<= ");
    } else {
      text.append(" = ");
    }

    text.append(m_value);
    return true;
  }

}
