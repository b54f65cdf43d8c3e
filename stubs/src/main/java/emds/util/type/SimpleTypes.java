// Stand-in for the platform's emds.util.type.SimpleTypes: the XML schema simple types and the
// conversions of values between them.
package emds.util.type;

import emds.util.Base64Binary;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public final class SimpleTypes {

	public static final SimpleType ANY = new SimpleType("anySimpleType", null, Object.class);
	public static final SimpleType STRING = new SimpleType("string", ANY, String.class);
	public static final SimpleType DECIMAL = new SimpleType("decimal", ANY, BigDecimal.class);
	public static final SimpleType INTEGER = new SimpleType("integer", DECIMAL, BigInteger.class);
	public static final SimpleType LONG = new SimpleType("long", INTEGER, Long.class);
	public static final SimpleType INT = new SimpleType("int", LONG, Integer.class);
	public static final SimpleType DOUBLE = new SimpleType("double", ANY, Double.class);
	public static final SimpleType FLOAT = new SimpleType("float", ANY, Float.class);
	public static final SimpleType BOOLEAN = new SimpleType("boolean", ANY, Boolean.class);
	public static final SimpleType DATE = new SimpleType("date", ANY, XMLGregorianCalendar.class);
	public static final SimpleType TIME = new SimpleType("time", ANY, XMLGregorianCalendar.class);
	public static final SimpleType DATETIME = new SimpleType("dateTime", ANY, XMLGregorianCalendar.class);
	public static final SimpleType DURATION = new SimpleType("duration", ANY, Duration.class);
	public static final SimpleType BASE64BINARY = new SimpleType("base64Binary", ANY, Base64Binary.class);

	private static DatatypeFactory factory;

	private SimpleTypes() {
	}

	public static SimpleType[] values() {
		return SimpleType.TYPES.values().toArray(new SimpleType[0]);
	}

	public static synchronized DatatypeFactory getFactory() {
		if (factory == null) {
			try {
				factory = DatatypeFactory.newInstance();
			}
			catch (DatatypeConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
		return factory;
	}

	/** The simple type of a value, or null if the value is of no simple type. */
	public static SimpleType getType(Object value) {
		if (value instanceof XMLGregorianCalendar) {
			QName kind = ((XMLGregorianCalendar) value).getXMLSchemaType();
			return kind.equals(DatatypeConstants.DATE) ? DATE : kind.equals(DatatypeConstants.TIME) ? TIME : DATETIME;
		}
		if (value == null)
			return null;
		for (SimpleType type : values()) {
			if (type != ANY && type.getValueClass() == value.getClass())
				return type;
		}
		return null;
	}

	public static Integer castInt(Object value) {
		return (Integer) INT.cast(value);
	}

	public static Long castLong(Object value) {
		return (Long) LONG.cast(value);
	}

	public static BigInteger castINTEGER(Object value) {
		return (BigInteger) INTEGER.cast(value);
	}

	public static BigDecimal castDECIMAL(Object value) {
		return (BigDecimal) DECIMAL.cast(value);
	}

	public static Duration castDURATION(Object value) {
		return (Duration) DURATION.cast(value);
	}

	static Object convert(SimpleType type, Object value) {
		if (type == STRING)
			return value instanceof Base64Binary ? ((Base64Binary) value).toString() : value.toString();
		String text = value.toString().trim();
		if (type == BOOLEAN)
			return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(text);
		if (type == BASE64BINARY)
			return new Base64Binary(value instanceof byte[] ? (byte[]) value : Base64.getDecoder().decode(text));
		if (type == DURATION)
			return value instanceof Number ? getFactory().newDuration(((Number) value).longValue()) : getFactory().newDuration(text);
		if (type == DATE || type == TIME || type == DATETIME) {
			if (value instanceof java.sql.Date)
				return XMLGregorianFormat.convertDate((java.sql.Date) value);
			if (value instanceof java.sql.Time)
				return XMLGregorianFormat.convertTime((java.sql.Time) value);
			if (value instanceof Date) {
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime((Date) value);
				return narrow(type, getFactory().newXMLGregorianCalendar(calendar));
			}
			return narrow(type, getFactory().newXMLGregorianCalendar(text));
		}
		BigDecimal number = value instanceof Boolean ? (((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO)
				: value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text);
		if (type == DECIMAL)
			return number;
		if (type == INTEGER)
			return number.toBigInteger();
		if (type == LONG)
			return number.longValue();
		if (type == INT)
			return number.intValue();
		if (type == DOUBLE)
			return number.doubleValue();
		if (type == FLOAT)
			return number.floatValue();
		return value;
	}

	private static XMLGregorianCalendar narrow(SimpleType type, XMLGregorianCalendar calendar) {
		if (type == DATE) {
			calendar.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED);
			calendar.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
		}
		else if (type == TIME) {
			calendar.setYear(DatatypeConstants.FIELD_UNDEFINED);
			calendar.setMonth(DatatypeConstants.FIELD_UNDEFINED);
			calendar.setDay(DatatypeConstants.FIELD_UNDEFINED);
		}
		return calendar;
	}
}
