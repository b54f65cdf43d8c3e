package emds.epi.impl.adapter.database;

import emds.util.type.BaseType;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The types of database script variables beyond the simple types: a result set
 * (<code>create resultset select ...</code>).
 */
public enum ExtendedTypes implements BaseType {

	RESULTSET("resultset");

	private final String	typename;

	ExtendedTypes(String typename) {
		this.typename = typename;
	}

	@Override
	public String getTypename() {
		return typename;
	}

	/**
	 * @return every type a script variable may have: the simple types, any, message, message list
	 *         and the extended types
	 */
	public static BaseType[] all() {
		List<BaseType> result = new ArrayList<BaseType>(Arrays.asList(SimpleTypes.values()));
		result.add(PropertyTypes.ANY);
		result.add(PropertyTypes.MESSAGE);
		result.add(PropertyTypes.MESSAGELIST);
		result.addAll(Arrays.asList(values()));
		return result.toArray(new BaseType[0]);
	}

	/**
	 * @return the imports of the Java expressions of a script
	 */
	public static String[] defaultImports() {
		return new String[] { "java.math.*", "java.sql.*", "java.util.*", "emds.epi.decl.server.message.*" };
	}
}
