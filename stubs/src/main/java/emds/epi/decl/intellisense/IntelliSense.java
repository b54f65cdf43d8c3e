// Stand-in for the platform's emds.epi.decl.intellisense.IntelliSense: proposals of a script editor
// for the text before the cursor.
package emds.epi.decl.intellisense;

import emds.util.type.Parameter;

import java.util.List;

public interface IntelliSense {

	/** The proposals when nothing is typed yet. */
	ContextInfo getContextMenu();

	/** The proposals for the expression typed so far, with the channel's parameters. */
	ContextInfo inferContext(String expression, List<Parameter> parameters);

	/** True if typing the character opens the proposals. */
	boolean isContextChar(char c);

	String createXPath(String path, String source, String type);
}
