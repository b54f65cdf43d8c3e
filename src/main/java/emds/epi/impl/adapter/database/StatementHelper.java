package emds.epi.impl.adapter.database;

import emds.epi.decl.modell.process.Expression;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where parts of generated statements. A where part refers to a channel parameter as
 * <code>:name</code>; outside quoted literals each reference becomes a <code>?</code> bound to the
 * parameter's value.
 */
public class StatementHelper {

	/** a quoted literal, or a variable reference */
	private static final Pattern	TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|(?<![:\\w]):([A-Za-z_]\\w*)");

	/**
	 * Appends the where part to the statement.
	 * 
	 * @param base the statement without where part
	 * @param where the where part, may be null or empty
	 * @return the statement text with a <code>?</code> for each variable
	 */
	public static String getSelectStatement(StringBuilder base, String where) {
		if (where == null || where.trim().length() == 0) {
			return base.toString();
		}
		StringBuffer result = new StringBuffer(base).append(" where ");
		Matcher matcher = TOKEN.matcher(where);
		while (matcher.find()) {
			matcher.appendReplacement(result, matcher.group(1) != null ? "?" : Matcher.quoteReplacement(matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Adds a parameter for each variable of the where part, in their order.
	 */
	public static void addParameters(SQLStatement statement, String where) {
		for (String var : getVarList(where)) {
			statement.addParameter(new Expression(var, "Java"));
		}
	}

	/**
	 * @param where the where part, may be null
	 * @return the names of the variables in their order
	 */
	public static List<String> getVarList(String where) {
		List<String> result = new ArrayList<String>();
		if (where != null) {
			Matcher matcher = TOKEN.matcher(where);
			while (matcher.find()) {
				if (matcher.group(1) != null) {
					result.add(matcher.group(1));
				}
			}
		}
		return result;
	}
}
