// Stand-in for the platform's emds.epi.decl.validation.ValidationResult: collects the findings of
// validators.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

	private final List<String> entries = new ArrayList<String>();

	/**
	 * @param detail the part of the element the finding is about, or null
	 */
	public void addResult(ValidationType type, Reference<?> element, Object detail, String elementName, String message) {
		entries.add(type + " " + elementName + (detail != null ? " (" + detail + ")" : "") + ": " + message);
	}

	/** One line per finding: type, element name and message. */
	public List<String> getEntries() {
		return entries;
	}
}
