/*
 * Keeps a static registry of built-in functions keyed by name, filled once when the class loads.
 * Each key is the name parsed from the signature string given to Function. lookup returns null for
 * an unknown name, and adding a second function with an existing name replaces the first.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseFunctions;

import java.util.HashMap;

public abstract class Functions {
    private static HashMap<String, Function> functions;

    static {
        functions = new HashMap<String, Function>();

        addFunction(new Function("string trim(string str)") {
            @Override
            public String evaluate(BoQueryContext context, int argc, Object[] args) throws EpiBaseException {
                // With no arguments this is a configuration error. A null argument is not an error
                // and gives a null result.
                if (argc <= 0)
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_argument_0_of_function_{0}", getName()));
                Object val = args[0];
                if (val == null)
                    return null;
                // A non-string argument is converted with toString before trimming.
                return val.toString().trim();
            }
        });

        addFunction(new Function("string toLowerCase(string str)") {
            @Override
            public String evaluate(BoQueryContext context, int argc, Object[] args) throws EpiBaseException {
                if (argc <= 0)
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_argument_0_of_function_{0}", getName()));
                Object val = args[0];
                if (val == null)
                    return null;
                // The no-argument toLowerCase uses the default locale, and so does toUpperCase
                // below.
                return val.toString().toLowerCase();
            }
        });

        addFunction(new Function("string toUpperCase(string str)") {
            @Override
            public String evaluate(BoQueryContext context, int argc, Object[] args) throws EpiBaseException {
                if (argc <= 0)
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_argument_0_of_function_{0}", getName()));
                Object val = args[0];
                if (val == null)
                    return null;
                return val.toString().toUpperCase();
            }
        });

        addFunction(new Function("string substring(string str, int startIndex, int length?)") {
            @Override
            public String evaluate(BoQueryContext context, int argc, Object[] args) throws EpiBaseException {
                // Unlike trim and the case functions, substring throws on a null string instead of
                // returning null.
                String str = getStringArg(argc, args, 0);
                int startIndex = getIntArg(argc, args, 1);
                // If the third argument is missing, 256 is passed as the length. For example,
                // substring('abcdef', 2) calls BaseFunctions.substring(str, 2, 256).
                int length = 256;
                if (argc > 2)
                    length = getIntArg(argc, args, 2);
                return BaseFunctions.substring(str, startIndex, length);
            }
        });
    }

    private static void addFunction(Function function) {
        functions.put(function.getName(), function);
    }

    public static Function lookup(String name) {
        return functions.get(name);
    }
}
