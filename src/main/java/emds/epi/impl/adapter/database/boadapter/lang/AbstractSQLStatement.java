/*
 * SQL statement text with $(name) placeholders. prepare turns each placeholder into a JDBC '?',
 * records the names in order, wraps the result in prefix and suffix, and caches it along with the
 * parsed table name. bindParameter then binds the context values by position from that list.
 * validate and referencesVar call prepare first, because the name list only exists after it has
 * run.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BaseSQLStatement;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractSQLStatement extends BaseSQLStatement {

   	protected final String statementText;
	protected final String prefix;
	protected final String suffix;
	protected List<String> attrNames = new ArrayList<String>(4);
	private Map<String, Integer> attrTypes = new HashMap<String, Integer>() ;
	
    protected AbstractSQLStatement(String prefix, String text, String suffix) {
        this.prefix = prefix ;
        this.statementText = text;
		this.suffix = suffix ;
		this.preparedText = null ;
	}

    protected AbstractSQLStatement(String text) {
		this("", text, "") ;
	}
	
	@Override
    public String getStatementText() {
		return statementText ;
	}

	@Override
    protected void prepare() {
		// Runs only once. A second pass would append every placeholder name to attrNames again and
		// shift the binding positions.
		if (this.preparedText != null) 
			return ;
	
		StringBuilder builder = new StringBuilder(200);
		builder.append(this.prefix) ;
		prepare(builder);
		builder.append(this.suffix) ;
		this.preparedText = builder.toString();
		// The table name is parsed from the finished text in lower case, including prefix and
		// suffix.
		this.tableName = parseTableName(this.preparedText.toLowerCase()) ;
	}
	
	/**
	 * Example: "update T set A = $(a) where K = $(k)" becomes "update T set A = ? where K = ?"
	 * with attrNames [a, k]. If a "$(" has no closing ')', the loop stops and the rest of the
	 * text, "$(" included, is appended unchanged.
	 */
	private void prepare(StringBuilder builder) {
		int pos = 0;
		int oldPos = 0;
		pos = this.statementText.indexOf("$(");
		while (pos >= 0) {
			String part = this.statementText.substring(oldPos, pos);
			int pos2 = this.statementText.indexOf(')', pos + 1);
			if (pos2 > 0) {
				String parName = this.statementText.substring(pos + 2, pos2);
				this.attrNames.add(parName);
				builder.append(part);
				builder.append('?') ;
				oldPos = pos2 + 1;
				pos = this.statementText.indexOf("$(", pos2 + 1);
			} else {
				break;
			}
		}
		// Appends whatever text follows the last replaced placeholder.
		if (oldPos <= this.statementText.length()) {
			String rest = this.statementText.substring(oldPos);
			builder.append(rest) ;
		}
	}

	/**
	 * A name with no recorded type is treated as VARCHAR, which only matters when null is bound.
	 */
	protected int getSQLType(String attrname) {
		Integer type = this.attrTypes.get(attrname) ;
		if (type == null)
			return Types.VARCHAR ;
		else
			return type.intValue() ;
	}

	/**
	 * Parameter positions start at 1 and follow attrNames, so prepare must already have run. The
	 * adjusted value takes priority over the predefined one; when both are null, setNull is used
	 * with the attribute's SQL type.
	 */
	protected void bindParameter(BoMappingContext context) throws SQLException, EpiBaseException {
		int pos = 1 ;

		for (String attrName : this.attrNames) {
			Object columnValue = context.getAdjustedValue(attrName) ;
			if (columnValue == null)
				columnValue = context.getPredefinedValue(attrName) ;

			if (columnValue == null) {
				int sqlType = getSQLType(attrName) ;
				this.statement.setNull(pos++, sqlType) ;
			}
			else {
				this.statement.setObject(pos++, columnValue) ;
			}
		}
	}

	/**
	 * The scenario id is not used; this only delegates to init(connection).
	 */
	public void init(DBConnection connection, String scenarioId) throws SQLException {
		init(connection) ;
	}

	/**
     * @param varNames <code>Namespace</code>-Objekt, gegen das zu prüfen ist.
	 * @throws ConfigurationException
	 */
	public void validate(BlockNamespace varNames) throws ConfigurationException {
		prepare();	// sammelt dabei auch die Attributnamen
		for (String attrName : this.attrNames)
			varNames.checkName(attrName) ;
	}

	public boolean referencesVar(String varPath) {
		prepare();	// sammelt dabei auch die Attributnamen
		for (String attrName : this.attrNames) {
			if (attrName.equals(varPath))
				return true ;
		}
		return false ;
	}

	/**
	 * Before prepare, the original $(name) text is written; afterwards, the '?' form with prefix
	 * and suffix.
	 */
	public void writeTo(StringBuilder builder) {
		if (this.preparedText == null) 
			builder.append(this.statementText);
		else
			builder.append(this.preparedText);
	}

	@Override
    public String toString() {
		StringBuilder builder = new StringBuilder(200);
		writeTo(builder) ;
		return builder.toString() ;
	}
}
