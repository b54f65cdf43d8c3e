// Stand-in for the platform's emds.epi.decl.validation.ValidationType: the weight of a validation result.
package emds.epi.decl.validation;

public enum ValidationType {
	ERROR, WARNING
}
