// Stand-in for the platform's emds.util.type.TypeHelper: copies call arguments into a channel's
// variables and its output variables back into the result, and checks parameter lists.
package emds.util.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.Parameter.UsagePattern;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TypeHelper {

	/** The parameters a call hands in. */
	public static final Set<UsagePattern> INPUT_FILTER = EnumSet.of(UsagePattern.INPUT, UsagePattern.IN_OUT);
	/** The parameters a call hands back. */
	public static final Set<UsagePattern> OUTPUT_FILTER = EnumSet.of(UsagePattern.OUTPUT, UsagePattern.IN_OUT);

	private TypeHelper() {
	}

	/**
	 * Sets a variable for each declared parameter of the filter: the argument of its name, cast to
	 * its simple type, or null.
	 */
	public static void initExternal(Collection<Parameter> declarations, Set<UsagePattern> filter,
			VariableContainer variables, Map<String, Object> arguments) {
		if (declarations == null)
			return;
		for (Parameter parameter : declarations) {
			if (!filter.contains(parameter.getUsagePattern()))
				continue;
			Object value = arguments != null ? arguments.get(parameter.getName()) : null;
			if (value != null && parameter.getType() instanceof SimpleType)
				value = ((SimpleType) parameter.getType()).cast(value);
			variables.setVariable(parameter.getName(), value);
		}
	}

	/** Puts the variable of each declared parameter of the filter into the result, cast to its simple type. */
	public static void returnExternal(Collection<Parameter> declarations, Set<UsagePattern> filter,
			VariableContainer variables, Map<String, Object> result) {
		if (declarations == null)
			return;
		for (Parameter parameter : declarations) {
			if (!filter.contains(parameter.getUsagePattern()))
				continue;
			Object value = variables.getVariable(parameter.getName());
			if (value != null && parameter.getType() instanceof SimpleType)
				value = ((SimpleType) parameter.getType()).cast(value);
			result.put(parameter.getName(), value);
		}
	}

	public static List<Parameter> cloneParameterList(List<Parameter> parameters) {
		if (parameters == null)
			return null;
		List<Parameter> result = new ArrayList<Parameter>();
		for (Parameter p : parameters)
			result.add(new Parameter(p.getName(), p.getType(), p.getUsagePattern(), p.isRequired(), p.getDescription()));
		return result;
	}

	/** The parameter of the given name, or null. */
	public static Parameter containsParameter(List<Parameter> parameters, String name) {
		if (parameters != null) {
			for (Parameter p : parameters) {
				if (p.getName().equals(name))
					return p;
			}
		}
		return null;
	}

	/** Each parameter needs a name that is a Java identifier, a type and a usage; no name twice. */
	public static void checkInterfaceParameters(List<Parameter> parameters) throws EpiBaseException {
		if (parameters == null)
			return;
		Set<String> names = new HashSet<String>();
		for (Parameter p : parameters) {
			String name = p.getName();
			if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))
					|| !name.chars().allMatch(Character::isJavaIdentifierPart))
				throw new ConfigurationException("invalid parameter name '" + name + "'");
			if (p.getType() == null || p.getUsagePattern() == null)
				throw new ConfigurationException("parameter " + name + " has no type or usage");
			if (!names.add(name))
				throw new ConfigurationException("parameter " + name + " is declared twice");
		}
	}

	/** The java.sql.Types code for values of the given type. */
	public static int getSQLTypeFor(SimpleType type) {
		if (type == SimpleTypes.INT)
			return Types.INTEGER;
		if (type == SimpleTypes.LONG)
			return Types.BIGINT;
		if (type == SimpleTypes.INTEGER || type == SimpleTypes.DECIMAL)
			return Types.DECIMAL;
		if (type == SimpleTypes.DOUBLE)
			return Types.DOUBLE;
		if (type == SimpleTypes.FLOAT)
			return Types.REAL;
		if (type == SimpleTypes.BOOLEAN)
			return Types.BOOLEAN;
		if (type == SimpleTypes.DATE)
			return Types.DATE;
		if (type == SimpleTypes.TIME)
			return Types.TIME;
		if (type == SimpleTypes.DATETIME)
			return Types.TIMESTAMP;
		if (type == SimpleTypes.BASE64BINARY)
			return Types.BLOB;
		if (type == SimpleTypes.DURATION)
			return Types.BIGINT;
		return Types.VARCHAR;
	}
}
