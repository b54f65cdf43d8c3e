// Stand-in for the platform's emds.util.type.BaseType: the type of a parameter or variable.
package emds.util.type;

public interface BaseType {

	String getTypename();
}
