// Stand-in for the platform's emds.epi.impl.util.XMLHelper.
package emds.epi.impl.util;

public final class XMLHelper {

	private XMLHelper() {
	}

	/** The text without the characters XML 1.0 does not allow. */
	public static String getXMLString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c != 0xFFFE && c != 0xFFFF))
				result.append(c);
		}
		return result.toString();
	}
}
