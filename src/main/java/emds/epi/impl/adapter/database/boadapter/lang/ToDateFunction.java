package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.LocalizedStringRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * Standard toDate function for converting a valid date expression as string into a date object. If
 * no date format has been provided as of parameter, a default format will be used ('dd.MM.yyyy').
 * 
 */
public class ToDateFunction extends Function
{

    /**
     * Creates the toDate function.
     */
    public ToDateFunction() {
        super("date toDate(string stringDate, string dateFormat?)");
    }

    @Override
    public Object evaluate(BoMappingContext ctx, int argc, Object[] args) throws EpiBaseException {
        // The first argument is required. A null value gives a null result rather than an error.
        if (argc <= 0) {
            throw new ConfigurationException(LocalizedStringRepository.get(
                    "exception.missing_argument_0_of_function_{0}", new Object[]{getName()}));
        }
        Object val = args[0];
        if (val == null) {
            return null;
        }
        String stringDate = val.toString();
        String dateFormat = "dd.MM.yyyy";

        if (argc > 1) {
            dateFormat = getStringArg(argc, args, 1);
        }

        // A new formatter is made on each call, so no formatter state is shared between calls.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date;
        try {
            // parse can succeed on only a leading part of the text, so trailing characters after a
            // valid date are not rejected.
            date = formatter.parse(stringDate);
            // A java.sql.Date is returned so the value can be bound as an SQL DATE.
            return new java.sql.Date(date.getTime());
        } catch (ParseException e) {
            throw new ConfigurationException(LocalizedStringRepository
                    .get("exception.invalid_date_format"), e);
        }

    }
}
