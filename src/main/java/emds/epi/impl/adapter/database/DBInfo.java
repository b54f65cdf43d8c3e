/*
 * Holds what the SQL builder needs to know about one database: an optional schema name, the
 * identifier quote character, whether batch updates work, and a set of reserved words. The
 * constructor seeds the reserved words from a built-in standard list. setDBProperties must then be
 * called with the driver metadata; until it is, supportsQuoted stays false and makeSQLName returns
 * every name unchanged. makeFullTableName builds on makeSQLName and prefixes the schema when one
 * is set.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.ConfigurationException;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class DBInfo {
	/**
	 * Comma-separated reserved words with no blanks, which addKeywords splits and stores
	 * upper-cased.
	 */
	private static final String SQL2003Keywords =
			"YEAR,WITHOUT,WITHIN,WITH,WINDOW,WHILE,WHERE,WHENEVER,WHEN,VARYING,VARCHAR,VALUES,VALUE,USING,USER,UPDATE,UNTIL,UNNEST,UNKNOWN,UNIQUE,UNION,UNDO,TRUE,TRIGGER,TREAT,TRANSLATION,TRAILING,TO,TIMEZONE_MINUTE,TIMEZONE_HOUR,TIMESTAMP,TIME,THEN,TABLESAMPLE,TABLE,SYSTEM_USER,SYSTEM,SYMMETRIC,SUBMULTISET,STATIC,START,SQLWARNING,SQLSTATE,SQLEXCEPTION,SQL,SPECIFICTYPE,SPECIFIC,SOME,SMALLINT,SIMILAR,SIGNAL,SET,SESSION_USER,SENSITIVE,SELECT,SECOND,SEARCH,SCROLL,SCOPE,SAVEPOINT,ROWS,ROW,ROLLUP,ROLLBACK,RIGHT,REVOKE,RETURNS,RETURN,RESULT,RESIGNAL,REPEAT,RELEASE,REFERENCING,REFERENCES,REF,RECURSIVE,REAL,READS,RANGE,PROCEDURE,PRIMARY,PREPARE,PRECISION,PARTITION,PARAMETER,OVERLAPS,OVER,OUTPUT,OUTER,OUT,ORDER,OR,OPEN,ONLY,ON,OLD,OF,NUMERIC,NULL,NOT,NONE,NO,NEW,NCLOB,NCHAR,NATURAL,NATIONAL,MULTISET,MONTH,MODULE,MODIFIES,MINUTE,METHOD,MERGE,MEMBER,MATCH,LOOP,LOCALTIMESTAMP,LOCALTIME,LOCAL,LIKE,LEFT,LEAVE,LEADING,LATERAL,LARGE,LANGUAGE,JOIN,ITERATE,IS,INTO,INTERVAL,INTERSECT,INTEGER,INT,INSERT,INSENSITIVE,INPUT,INOUT,INNER,INDICATOR,IN,IMMEDIATE,IF,IDENTITY,HOUR,HOLD,HAVING,HANDLER,GROUPING,GROUP,GRANT,GLOBAL,GET,FUNCTION,FULL,FROM,FREE,FOREIGN,FOR,FLOAT,FILTER,FETCH,FALSE,EXTERNAL,EXIT,EXISTS,EXECUTE,EXEC,EXCEPT,ESCAPE,END,ELSEIF,ELSE,ELEMENT,EACH,DYNAMIC,DROP,DOUBLE,DO,DISTINCT,DISCONNECT,DETERMINISTIC,DESCRIBE,DEREF,DELETE,DEFAULT,DECLARE,DECIMAL,DEC,DEALLOCATE,DAY,DATE,CYCLE,CURSOR,CURRENT_USER,CURRENT_TRANSFORM_GROUP_FOR_TYPE,CURRENT_TIMESTAMP,CURRENT_TIME,CURRENT_ROLE,CURRENT_PATH,CURRENT_DEFAULT_TRANSFORM_GROUP,CURRENT_DATE,CURRENT,CUBE,CROSS,CREATE,CORRESPONDING,CONTINUE,CONSTRAINT,CONNECT,CONDITION,COMMIT,COLUMN,COLLATE,CLOSE,CLOB,CHECK,CHARACTER,CHAR,CAST,CASE,CASCADED,CALLED,CALL,BY,BOTH,BOOLEAN,BLOB,BINARY,BIGINT,BETWEEN,BEGIN,AUTHORIZATION,ATOMIC,AT,ASYMMETRIC,ASENSITIVE,AS,ARRAY,ARE,ANY,AND,ALTER,ALLOCATE,ALL,ADD";


	/**
	 * Null until setDBProperties runs, so isDBType answers false before then.
	 */
	private String productName;
	private String schemaName;

	//
	// JDBC database information
	private boolean supportsQuoted = false;
	/**
	 * Meaningful only when supportsQuoted is true; it holds the first character of the driver's
	 * quote string.
	 */
	private char quote;
	//
	// can be specialized to database types
	private final Set<String> keywords;
	/**
	 * Public and read directly by callers; setDBProperties sets it from supportsBatchUpdates.
	 */
	public boolean supportsBatchMode = false;

	public DBInfo(String schemaName) {

		// An empty schema counts as none, so makeFullTableName adds no "schema." prefix.
		if (schemaName == null || schemaName.length() == 0)
			this.schemaName = null;
		else
			this.schemaName = schemaName;
		this.keywords = new HashSet<>(500);
		// include knowledge of SQL99/2003 standard
		addKeywords(SQL2003Keywords);
	}


	/**
	 * Each entry is upper-cased so makeSQLName can look names up case-insensitively; null or empty
	 * input adds nothing.
	 */
	private void addKeywords(String keywords) {
		if (keywords == null || keywords.isEmpty())
			return;
		final String [] keywordArray = keywords.split(",");

		for (String keyword : keywordArray)
			this.keywords.add(keyword.toUpperCase());
	}




	public String getSchemaName() {
		return schemaName;
	}


	/**
	 * Case-insensitive substring test, so "sql server" matches a product name of "Microsoft SQL
	 * Server".
	 */
	public boolean isDBType(String typename) {
		return productName != null && productName.toLowerCase().contains(typename.toLowerCase());
	}

	public String getDbLengthFunction() {
		if (isDBType("Microsoft SQL Server"))
			return "LEN";
		return "length";
	}

	public void setDBProperties(DatabaseMetaData metaData) throws SQLException {
		this.productName = metaData.getDatabaseProductName();
		String quoteString = metaData.getIdentifierQuoteString();

		// JDBC reports a single space when identifier quoting is unsupported, so a blank first
		// character counts as no quoting.
		this.supportsQuoted = quoteString != null && !quoteString.isEmpty() &&
				quoteString.charAt(0) != ' ';// blank string
		//
		if (this.supportsQuoted) {
			this.quote = quoteString.charAt(0);
			//
			// keep the list returned by driver on top of SQL2003
			String keywords = metaData.getSQLKeywords();
			// Driver keywords are added only when quoting is possible, because makeSQLName
			// consults the set only in that case.
			addKeywords(keywords);

		}
		this.supportsBatchMode = metaData.supportsBatchUpdates();

	}


	/**
	 * The first character must be a letter and the rest letters, digits or '_', e.g. "order_2"
	 * passes while "2nd" and "my col" fail; an empty name throws from charAt(0).
	 */
	public static boolean isSimple(String name) {
		char ch = name.charAt(0);
		if (!Character.isLetter(ch))
			return false;
		for (int idx = 1; idx < name.length(); ++idx) {
			ch = name.charAt(idx);
			if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_')
				return false;
		}
		return true;
	}
	/**
	 * make sure to us table- and column names that do NOT interfere
	 * with SQL keywords.
	 *
	 * For those names, we will simple return them without modification,
	 * else we will add quotes, if they are supported.
	 *
	 * @param name
	 * @return sql name
	 */

	public final String makeSQLName(String name) {

		// Without quoting, reserved or unusual names pass through as they are.
		if (!supportsQuoted) {
			return name;// no extra treatment
		}
		// we have quotes. Its ok, if there are no blanks and not a keyword
		// from any SQL standard.
		if (isSimple(name) && !keywords.contains(name.toUpperCase())) {

			return name;
		}
		// E.g. with quote '"', "ORDER" or "my col" becomes "\"ORDER\"" or "\"my col\"".
		return quote + name + quote;
	}
	public final String makeFullTableName(String tablename) throws ConfigurationException {

		// Only the table part is checked and quoted; the schema is prefixed as stored.
		String tableName = makeSQLName(tablename);

		if (schemaName != null)
			return schemaName + "." + tableName;
		return tableName;
	}


}
