// Stand-in for the platform's emds.util.intellisense.KeyWord: a word a highlighted document shows in
// its color.
package emds.util.intellisense;

import java.awt.Color;

public class KeyWord {

	private final String word;
	private final Color color;
	private final boolean bold;
	private final boolean ignoreCase;

	public KeyWord(String word, Color color, boolean bold) {
		this(word, color, bold, false);
	}

	public KeyWord(String word, Color color, boolean bold, boolean ignoreCase) {
		this.word = word;
		this.color = color;
		this.bold = bold;
		this.ignoreCase = ignoreCase;
	}

	public String getWord() {
		return word;
	}

	public Color getColor() {
		return color;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}
}
