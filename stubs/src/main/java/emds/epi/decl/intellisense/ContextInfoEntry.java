// Stand-in for the platform's emds.epi.decl.intellisense.ContextInfoEntry: a proposal: the text shown
// and the text it inserts.
package emds.epi.decl.intellisense;

import javax.swing.JComponent;

public class ContextInfoEntry {

	private final int kind;
	private String info;
	private String replacement;

	/**
	 * @param kind the kind of proposal, which decides its icon (not shown here)
	 */
	public ContextInfoEntry(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return kind;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

	void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	/** The text to insert when the proposal is chosen. */
	public String getReplacementText(IntelliSense intellisense, JComponent owner, NamespaceResolver namespaceResolver) {
		return replacement;
	}

	@Override
	public String toString() {
		return info;
	}
}
