package emds.epi.impl.adapter.database.bo;

import emds.util.type.BaseFunctions;

import java.sql.Timestamp;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Functions of the DB mapper's expressions: each public static method can be called by its name
 * from a mapping script.
 */
public final class MappingFunctions {

    private MappingFunctions() {
    }

    /**
     * @return the text without trailing blanks; null for null
     */
    public static String rtrim(String text) {
        return BaseFunctions.rtrim(text);
    }

    /**
     * @param text an xs:dateTime or xs:date, e.g. 2024-05-01T12:30:00
     * @return the timestamp; null for null or empty text
     */
    public static Timestamp parseXMLTimestamp(String text) throws DatatypeConfigurationException {
        // Null, empty and whitespace-only text all give null rather than a parse error.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        // Surrounding blanks are trimmed first. Text without a zone offset is read in the JVM's
        // default time zone. Text that is no valid lexical form throws IllegalArgumentException.
        return new Timestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim())
                .toGregorianCalendar().getTimeInMillis());
    }
}
