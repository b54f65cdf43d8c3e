// Stand-in for the platform's emds.util.type.SimpleType: an XML schema simple type with the Java
// class its values have; the instances are the constants of SimpleTypes.
package emds.util.type;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SimpleType implements BaseType, Serializable {

	private static final long serialVersionUID = 1L;

	static final Map<String, SimpleType> TYPES = new LinkedHashMap<>();

	private final String typename;
	private final SimpleType parent;
	private final transient Class<?> valueClass;

	SimpleType(String typename, SimpleType parent, Class<?> valueClass) {
		this.typename = typename;
		this.parent = parent;
		this.valueClass = valueClass;
		TYPES.put(typename, this);
	}

	/** The type of the given name ("any" is the any simple type), or null. */
	public static SimpleType lookup(String typename) {
		if (typename == null)
			return null;
		SimpleTypes.values();
		return "any".equals(typename) ? SimpleTypes.ANY : TYPES.get(typename);
	}

	@Override
	public String getTypename() {
		return typename;
	}

	/** True if this type is the given type or derived from it. */
	public boolean isSubtype(SimpleType type) {
		for (SimpleType t = this; t != null; t = t.parent) {
			if (t == type)
				return true;
		}
		return false;
	}

	/** True if a value of the given type may be assigned to this type. */
	public boolean isAssignableFrom(SimpleType type) {
		return type != null && type.isSubtype(this);
	}

	/** Converts the value into this type's Java class; null stays null. */
	public Object cast(Object value) {
		if (value == null || valueClass == null || valueClass.isInstance(value))
			return value;
		return SimpleTypes.convert(this, value);
	}

	/** The Java class of the type's values. */
	public Class<?> getValueClass() {
		return valueClass;
	}

	private Object readResolve() throws ObjectStreamException {
		return lookup(typename);
	}

	@Override
	public String toString() {
		return typename;
	}
}
