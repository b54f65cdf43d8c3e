// Stand-in for the platform's emds.util.type.XMLGregorianFormat: reads dates and times of a
// SimpleDateFormat pattern as XML calendar values, and turns JDBC dates and times into them.
package emds.util.type;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianFormat {

	private final SimpleDateFormat format;
	private final SimpleType type;

	public XMLGregorianFormat(String pattern, SimpleType type) {
		this.format = new SimpleDateFormat(pattern);
		this.format.setLenient(false);
		this.type = type;
	}

	public XMLGregorianCalendar parse(String text) throws ParseException {
		Date date;
		synchronized (format) {
			date = format.parse(text);
		}
		if (type == SimpleTypes.DATE)
			return convertDate(new java.sql.Date(date.getTime()));
		if (type == SimpleTypes.TIME)
			return convertTime(new Time(date.getTime()));
		return convertDatetime(new Timestamp(date.getTime()), false);
	}

	public static XMLGregorianCalendar convertDate(java.sql.Date date) {
		XMLGregorianCalendar result = calendar(date);
		result.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED);
		result.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
		result.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
		return result;
	}

	public static XMLGregorianCalendar convertTime(Time time) {
		XMLGregorianCalendar result = calendar(time);
		result.setYear(DatatypeConstants.FIELD_UNDEFINED);
		result.setMonth(DatatypeConstants.FIELD_UNDEFINED);
		result.setDay(DatatypeConstants.FIELD_UNDEFINED);
		result.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
		result.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
		return result;
	}

	/** A date and time; with the time zone offset of this machine if withTimezone is set. */
	public static XMLGregorianCalendar convertDatetime(Timestamp timestamp, boolean withTimezone) {
		XMLGregorianCalendar result = calendar(timestamp);
		if (!withTimezone)
			result.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
		return result;
	}

	private static XMLGregorianCalendar calendar(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return SimpleTypes.getFactory().newXMLGregorianCalendar(calendar);
	}
}
