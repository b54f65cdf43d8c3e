package emds.epi.impl.adapter.database.parser;

/**
 * The text of a database script, as the parser reads it.
 */
public class StringProvider {

	private final String	text;

	public StringProvider(String text) {
		// Null becomes empty text, which parses to a script without statements.
		this.text = text != null ? text : "";
	}

	public String getText() {
		return text;
	}
}
