// Stand-in for the platform's emds.epi.decl.intellisense.ContextInfo: a list of proposals.
package emds.epi.decl.intellisense;

import java.util.ArrayList;
import java.util.List;

public class ContextInfo {

	private final List<ContextInfoEntry> entries = new ArrayList<ContextInfoEntry>();

	/** Adds a proposal that inserts the replacement text. */
	public void add(String name, String replacement, int kind) {
		ContextInfoEntry entry = new ContextInfoEntry(kind);
		entry.setInfo(name);
		entry.setReplacement(replacement);
		entries.add(entry);
	}

	public void add(ContextInfoEntry entry) {
		entries.add(entry);
	}

	public List<ContextInfoEntry> getEntries() {
		return entries;
	}
}
