/*
 * Provides the script function dayBefore(date, days?), which returns a date moved back by a number
 * of days. evaluate accepts the first argument as a java.util.Date or an XMLGregorianCalendar and
 * turns it into a Calendar. It then subtracts the optional second argument, which defaults to 1,
 * and returns the resulting Date.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.LocalizedStringRepository;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.XMLGregorianCalendar;

public class DayBeforeFunction extends Function {

    public DayBeforeFunction() {
        super("date dayBefore(date date, int days?)");
    }

    @Override
    Object evaluate(BoMappingContext context, int argc, Object[] args) throws EpiBaseException, SQLException {
        // A missing first argument is reported as a configuration error, while a null first
        // argument is reported as a technical error.
        if (argc <= 0) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_argument_0_of_function_{0}", new Object[] {getName()}));
        }
        Object val = args[0];
        if (val == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.argument_0_of_function_{0}_is_null", new Object[] {getName()}), false);
        }
        Calendar cal = null;
        if (val instanceof Date) {
            // A Date input keeps its time of day; only the day changes.
            cal = new GregorianCalendar();
            cal.setTime((Date) val);
        } else if (val instanceof XMLGregorianCalendar) {
            XMLGregorianCalendar xmlCal = (XMLGregorianCalendar) val;
            // A new GregorianCalendar starts at the current time; it is cleared so that only year,
            // month and day are set and the time of day is midnight.
            cal = new GregorianCalendar();
            cal.clear();
            // XMLGregorianCalendar months are 1-based, Calendar months 0-based
            cal.set(xmlCal.getYear(), xmlCal.getMonth() - 1, xmlCal.getDay());
        } else {
            // Any other argument type, such as a String, is rejected rather than parsed.
            throw new ConfigurationException(LocalizedStringRepository.get("exception.argument_0_of_function_{0}_must_be_a_date_type", new Object[] {getName()}));
        }
        // With days 0 the date comes back unchanged, and a negative count moves the date forward.
        int amount = 1;
        if (argc > 1) {
            amount = getIntArg(argc, args, 1);
        }
        // Calendar.add carries across month and year boundaries. The first day of a month
        // therefore becomes the last day of the previous month.
        cal.add(Calendar.DAY_OF_MONTH, -amount);
        return cal.getTime();
    }
}
