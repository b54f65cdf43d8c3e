// Stand-in for the platform's emds.epi.decl.modell.process.Expression: the text of an expression
// and the language it is written in ("Java", "XPath", "Join", ...).
package emds.epi.decl.modell.process;

public class Expression {

	private final String text;
	private final String language;

	public Expression(String text, String language) {
		this.text = text;
		this.language = language;
	}

	public String getText() {
		return text;
	}

	public String getLanguage() {
		return language;
	}

	@Override
	public String toString() {
		return ":" + language + "(" + text + ")";
	}
}
