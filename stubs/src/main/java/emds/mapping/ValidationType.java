// Stand-in for the platform's emds.mapping.ValidationType: whether a mapping checks its output against
// the target type.
package emds.mapping;

public enum ValidationType {
	NO
}
