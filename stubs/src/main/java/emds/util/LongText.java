// Stand-in for the platform's emds.util.LongText: a text to be written as a CLOB.
package emds.util;

import java.io.Reader;
import java.io.StringReader;

public class LongText {

	private final String text;

	public LongText(String text) {
		this.text = text;
	}

	public int getTextLength() {
		return text.length();
	}

	public Reader getReader() {
		return new StringReader(text);
	}

	@Override
	public String toString() {
		return text;
	}
}
