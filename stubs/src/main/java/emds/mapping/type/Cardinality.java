// Stand-in for the platform's cardinality of a type node (emds.mapping.type).
package emds.mapping.type;

public class Cardinality {

	private final boolean multiple;

	Cardinality(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isMultiple() {
		return multiple;
	}
}
