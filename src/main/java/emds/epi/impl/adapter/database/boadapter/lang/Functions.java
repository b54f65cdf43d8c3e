/*
 * Keeps the registry of built-in trigger functions, keyed by the name parsed from each signature.
 * The static initializer registers the functions when the class loads, and FunctionCall.parse
 * resolves names through lookup. The anonymous subclasses read their arguments with the helpers
 * from Function.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.bo.DateToString;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.LongText;
import emds.util.type.BaseFunctions;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public abstract class Functions
{
    /**
     * Maps names to functions; registering a second function with the same name replaces the
     * first.
     */
    private static HashMap<String, Function> functions= new HashMap<String, Function>();
    
    static
    {
        addFunction(new ToDateFunction());
        addFunction(new NewIdFunction());
        addFunction(new NewKeyFunction());
        addFunction(new DayBeforeFunction());
        addFunction
            (new Function("date today()") {
                // Rebuilds the calendar from year, month and day only, so the time fields are zero
                // and the result is midnight of the current day in the default time zone.
                public Object evaluate(BoMappingContext context, int argc, Object[] args)
                {
                    GregorianCalendar now= new GregorianCalendar();
                    int year= now.get(Calendar.YEAR);
                    int month= now.get(Calendar.MONTH);
                    int dayOfMonth= now.get(Calendar.DAY_OF_MONTH);
                    GregorianCalendar today= new GregorianCalendar(year, month, dayOfMonth);
                    return new Date(today.getTimeInMillis());
                }
            });
        addFunction
            (new Function("dateTime now()") {
                public Object evaluate(BoMappingContext context, int argc, Object[] args)
                {
                    // Current instant, with millisecond precision.
                    return new Timestamp(System.currentTimeMillis());
                }
            });
        addFunction
            (new Function("date yesterday()") {
                public Object evaluate(BoMappingContext context, int argc, Object[] args)
                {
                    GregorianCalendar now= new GregorianCalendar();
                    int year= now.get(Calendar.YEAR);
                    int month= now.get(Calendar.MONTH);
                    int dayOfMonth= now.get(Calendar.DAY_OF_MONTH);
                    GregorianCalendar yesterday= new GregorianCalendar(year, month, dayOfMonth);
                    // Calendar.add rolls over month and year, so 1 March gives the last day of
                    // February and 1 January gives 31 December of the previous year.
                    yesterday.add(Calendar.DAY_OF_MONTH, -1);
                    return new Date(yesterday.getTimeInMillis());
                }
            });
        addFunction
            (new Function("string substring(string str, int startIndex, int length?)")
             {
                 // Without the optional third argument the length defaults to 256; e.g.
                 // substring('abcdef', 2) passes 2 and 256 on to BaseFunctions.substring.
                 public String evaluate(BoMappingContext context, int argc, Object[] args)
                     throws EpiBaseException
                 {
                     String str= getStringArg(argc, args, 0);
                     int startIndex= getIntArg(argc, args, 1);
                     int length= 256;
                     if (argc > 2)
                         length= getIntArg(argc, args, 2);
                     return BaseFunctions.substring(str, startIndex, length);
                 }
             });
        addFunction
            (new Function("int strlen(string str)")
             {
                 public Object evaluate(BoMappingContext context, int argc, Object[] args)
                     throws EpiBaseException
                 {
                     // A null argument is rejected by getStringArg rather than giving length zero.
                     String str= getStringArg(argc, args, 0);
                     int length= str.length();
                     return Integer.valueOf(length);
                 }
             });
        addFunction
            (new Function("string dateToString(date dat, string pattern)")
             {
                 public Object evaluate(BoMappingContext context, int argc, Object[] args)
                     throws EpiBaseException
                 {
                     // The pattern is read before the null check, so a missing or null pattern
                     // throws even when the date is null; a null date alone yields null.
                     Object value= getArg(argc, args, 0);
                     String pattern= getStringArg(argc, args, 1);
                     if (value == null)
                         return null;
                     DateToString converter= new DateToString(pattern);
                     return converter.convert(value);
                 }
             });
        addFunction
            (new Function("string timeToString(time tim, string pattern)")
             {
                 public Object evaluate(BoMappingContext context, int argc, Object[] args)
                     throws EpiBaseException
                 {
                     // Same conversion as dateToString, using DateToString with the given pattern.
                     Object value= getArg(argc, args, 0);
                     String pattern= getStringArg(argc, args, 1);
                     if (value == null)
                         return null;
                     DateToString converter= new DateToString(pattern);
                     return converter.convert(value);
                 }
             });
        addFunction
            (new Function("string stringToCLOB(string str)")
             {
                 public Object evaluate(BoMappingContext context, int argc, Object[] args)
                     throws EpiBaseException
                 {
                     // Wraps the text in a LongText; a null argument gives null rather than an
                     // empty text.
                     Object value= getArg(argc, args, 0);
                     if (value == null)
                         return null;
                     return new LongText(value.toString());
                 }
             });
    }
    
    
    /**
     * Uses the name from the parsed signature as the key.
     */
    private static void addFunction(Function function)
    {
        functions.put(function.getName(), function);
    }
    
    /**
     * Returns null for an unknown name, which FunctionCall.parse reports as a syntax error.
     */
    public static Function lookup(String name)
    {
        return functions.get(name);
    }
}
