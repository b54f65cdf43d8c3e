// Stand-in for the platform's emds.util.type.PropertyTypes: the types a channel parameter may have,
// the simple types and the platform's own (any value, message, message list).
package emds.util.type;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class PropertyTypes {

	public static final BaseType ANY = new PropertyType("any");
	public static final BaseType MESSAGE = new PropertyType("message");
	public static final BaseType MESSAGELIST = new PropertyType("messagelist");
	public static final SimpleType STRING = SimpleTypes.STRING;
	public static final SimpleType BOOLEAN = SimpleTypes.BOOLEAN;

	private PropertyTypes() {
	}

	private static final class PropertyType implements BaseType, Serializable {

		private static final long serialVersionUID = 1L;

		private final String typename;

		PropertyType(String typename) {
			this.typename = typename;
		}

		@Override
		public String getTypename() {
			return typename;
		}

		private Object readResolve() throws ObjectStreamException {
			return typename.equals("any") ? ANY : typename.equals("message") ? MESSAGE : MESSAGELIST;
		}

		@Override
		public String toString() {
			return typename;
		}
	}
}
