// Stand-in for the platform's emds.util.intellisense.AnalyzerBase: reads the text before the cursor.
package emds.util.intellisense;

public final class AnalyzerBase {

	private AnalyzerBase() {
	}

	/** The text before the last parenthesis that is still open, or "" if none is open. */
	public static String findFragmentPrefix(String expression) {
		int depth = 0;
		for (int i = expression.length() - 1; i >= 0; i--) {
			char c = expression.charAt(i);
			if (c == ')')
				depth++;
			else if (c == '(' && depth-- == 0)
				return expression.substring(0, i);
		}
		return "";
	}
}
