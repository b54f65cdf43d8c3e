// Stand-in for the platform's emds.util.type.BaseFunctions: functions of the platform's expression
// languages.
package emds.util.type;

import java.sql.Time;
import java.sql.Timestamp;

import javax.xml.datatype.XMLGregorianCalendar;

public final class BaseFunctions {

	private BaseFunctions() {
	}

	/** The text without trailing blanks; null stays null. */
	public static String rtrim(String text) {
		if (text == null)
			return null;
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
			end--;
		return text.substring(0, end);
	}

	/** At most length characters from the 0-based start index; nothing past the end of the text. */
	public static String substring(String text, int start, int length) {
		if (text == null)
			return null;
		int from = Math.max(0, Math.min(start, text.length()));
		int to = Math.max(from, Math.min(from + length, text.length()));
		return text.substring(from, to);
	}

	public static XMLGregorianCalendar convertDatetime(Timestamp timestamp, boolean withTimezone) {
		return XMLGregorianFormat.convertDatetime(timestamp, withTimezone);
	}

	public static XMLGregorianCalendar convertDate(java.sql.Date date) {
		return XMLGregorianFormat.convertDate(date);
	}

	public static XMLGregorianCalendar convertTime(Time time) {
		return XMLGregorianFormat.convertTime(time);
	}
}
