// Stand-in for the platform's emds.util.intellisense.DatabaseHighlitedDocument: highlights the words
// of SQL and of database scripts, and the script's variables.
package emds.util.intellisense;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHighlitedDocument extends BaseHighlightedDocument {

	private static final long serialVersionUID = 1L;

	private static final String[] WORDS = { "select", "into", "from", "where", "and", "or", "not", "insert",
			"values", "update", "set", "delete", "create", "message", "temporary", "external", "resultset", "in",
			"namespace", "as", "order", "by", "null", "Java", "Join", "XPath" };

	private final List<KeyWord> locals = new ArrayList<KeyWord>();

	public DatabaseHighlitedDocument(Font font) {
		super(font, keyWords());
	}

	private static List<KeyWord> keyWords() {
		List<KeyWord> result = new ArrayList<KeyWord>();
		for (String word : WORDS)
			result.add(new KeyWord(word, new Color(128, 0, 64), true, true));
		return result;
	}

	/** Forgets the variables. */
	public void clear() {
		removeKeyWords(locals);
		locals.clear();
	}

	/** Highlights a variable. */
	public void addLocal(String name) {
		KeyWord local = new KeyWord(name, new Color(0, 96, 0), false);
		locals.add(local);
		addKeyWord(local);
	}
}
