/*
 * Formats a Date or an XMLGregorianCalendar as VARCHAR text with a SimpleDateFormat pattern, the
 * DB2-style default unless another is passed. Null stays null, and any other value is a
 * ConfigurationException.
 */
package emds.epi.impl.adapter.database.bo;

import emds.epi.decl.exceptions.ConfigurationException;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Writes a date, time or timestamp as text of a SimpleDateFormat pattern.
 */
public class DateToString implements TypeConverter {

    /** The default pattern, a DB2 timestamp. */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd-HH.mm.ss.SSS";

    private final String pattern;

    public DateToString() {
        this(DEFAULT_PATTERN);
    }

    public DateToString(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public int getSQLType() {
        return Types.VARCHAR;
    }

    public String dateToString(Date date) {
        // A new SimpleDateFormat is built on each call, so no formatter is shared; an invalid
        // pattern throws IllegalArgumentException here.
        return new SimpleDateFormat(pattern).format(date);
    }

    public String xmlCalendarToString(XMLGregorianCalendar calendar) {
        // The calendar becomes an instant and is formatted in the JVM's default time zone, not its
        // own offset: 12:00+02:00 in a UTC JVM gives 10.00.
        return dateToString(calendar.toGregorianCalendar().getTime());
    }

    /**
     * @param value a java.util.Date (java.sql types included) or an XMLGregorianCalendar
     */
    @Override
    public String convert(Object value) throws ConfigurationException {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof XMLGregorianCalendar) {
                return xmlCalendarToString((XMLGregorianCalendar) value);
            }
            if (value instanceof Date) {
                return dateToString((Date) value);
            }
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException(e.getMessage(), e);
        }
        throw new ConfigurationException("no date or time: " + value);
    }
}
