package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;
import emds.util.type.SimpleType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for a built-in function whose signature is parsed from text like "string substring(string
 * str, int startIndex, int length?)".
 */
public abstract class Function {
    protected static Logger logger = Logger.getLogger("emds.epi");

    public class ParameterDef {
        String  name;
        SimpleType type;
        boolean isOptional;

        ParameterDef(String name, SimpleType type, boolean isOpt) {
            this.name = name;
            this.type = type;
            this.isOptional = isOpt;
        }

        public void writeTo(StringBuilder builder) {
            builder.append(type.getTypename());
            builder.append(' ');
            builder.append(name);
            // A '?' suffix marks an optional parameter, the same notation as in the signature
            // text.
            if (isOptional)
                builder.append('?');
        }
    }

    /** Represents the signature of a function.
     * Contains a list of parameter definitions and the return type.
     * Flag "trailingParameters" is set when the signature has no parenthesized parameter list.
     */
    public class Signature {
        private String name;
        private SimpleType resultType;
        private boolean trailingParameters;
        private ArrayList<ParameterDef> parameterDefs;

        Signature(String name, SimpleType resultType) {
            this.name = name;
            this.resultType = resultType;
            trailingParameters = false;
            parameterDefs = new ArrayList<ParameterDef>(4);
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(resultType.getTypename());
            builder.append(' ');
            builder.append(name);
            builder.append('(');
            Iterator<ParameterDef> pars = parameterDefs.iterator();
            if (pars.hasNext()) {
                pars.next().writeTo(builder);
                while (pars.hasNext()) {
                    builder.append(", ");
                    pars.next().writeTo(builder);
                }
            }
            builder.append(')');
            return builder.toString();
        }

        public SimpleType getResultType() {
            return resultType;
        }

        void addParameter(String name, SimpleType type, boolean isOptional) {
            parameterDefs.add(new ParameterDef(name, type, isOptional));
        }

        public String getName() {
            return name;
        }

        void setTrailingParameters() {
            this.trailingParameters = true;
        }

        public boolean hasTrailingParameters() {
            return trailingParameters;
        }

        public List<ParameterDef> getParameterDefs() {
            return parameterDefs;
        }
    }

    private Signature signature;

    /**
     * When no known type keyword is present, the type defaults to "any" and no input is consumed.
     */
    private SimpleType parseType(SourcePos pos) {
        String typename = null;
        try {
            typename = pos.readKeyword("any", "string", "decimal", "int", "date", "boolean");
        } catch (SyntaxException e) {
        }
        if (typename==null)
            typename = "any";
        return SimpleType.lookup(typename);
    }

    private Signature parseSignature(String strSignature) {
        // Parse errors are logged, not thrown. The result may be null, or a signature with only
        // part of its parameters.
        SourcePos pos = new SourcePos(strSignature, 1);
        SimpleType type = parseType(pos);
        Signature result = null;
        try {
            String fname = pos.readName();
            result = new Signature(fname, type);
            if (pos.at('(')) {
                pos.skip1();
                // Example: "string f()" yields a signature with no parameters.
                if (pos.at(')'))
                    return result;
                while (!pos.atEnd()) {
                    type = parseType(pos);
                    String parname = pos.readName();
                    boolean isOptional = false;
                    if (pos.at('?')) {
                        pos.skip1();
                        isOptional = true;
                    }
                    result.addParameter(parname, type, isOptional);
                    // Consumes the separator after each parameter, either ',' or the closing ')'.
                    // No check is made that it is one of those two characters.
                    pos.readCharToken();
                }
            } else {
                // A signature with no parenthesized list is marked as taking trailing parameters.
                result.setTrailingParameters();
            }
        } catch (SyntaxException e) {
            logger.log(Level.SEVERE, "failed to parse function signature: " + strSignature, e);
        }
        return result;
    }

    public Function(String strSig) {
        signature = parseSignature(strSig);
    }

    public Signature getSignature() {
        return signature;
    }

    public SimpleType getResultType() {
        // Throws NullPointerException if the signature text failed to parse.
        return signature.getResultType();
    }

    /** Delivers the name of the function.
     */
    public String getName() {
        return signature.getName();
    }

    /**
     * argc is the number of arguments supplied, not the number declared, so implementations must
     * bounds-check before they read args.
     */
    abstract Object evaluate(BoQueryContext context, int argc, Object[] args) throws EpiBaseException, SQLException;

    /** Extracts a string parameter of a function call.
     * @param argc             Number of arguments of the function.
     * @param args             Argument list of the function.
     * @param argidx           Index of the required parameter in the args list.
     * @return                 String parameter.
     * @throws EpiBaseException Index error or argument value is null.
     */
    protected String getStringArg(int argc, Object[] args, int argidx) throws EpiBaseException {
        // The index is zero-based. Example: argidx 2 with argc 2 means the argument was not
        // supplied.
        if (argc <= argidx)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_argument_{0}_of_function_{1}", argidx, getName()));
        Object val = args[argidx];
        if (val == null)
            throw new TechnicalException(LocalizedStringRepository.get("exception.argument_{0}_of_function_{1}_is_null", argidx, getName()), false);
        return val.toString();
    }

    /** Extracts a string parameter of a function call.
     * @param argc             Number of arguments of the function.
     * @param args             Argument list of the function.
     * @param argidx           Index of the required parameter in the args list.
     * @return                 String parameter or null if the value is undefined.
     * @throws EpiBaseException Index error.
     */
    protected String getStringArgOrNull(int argc, Object[] args, int argidx) throws EpiBaseException {
        if (argc <= argidx)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_argument_{0}_of_function_{1}", argidx, getName()));
        Object val = args[argidx];
        if (val == null)
            return null;
        return val.toString();
    }

    /** Extracts an int parameter of a function call.
     * @param argc             Number of arguments of the function.
     * @param args             Argument list of the function.
     * @param argidx           Index of the required parameter in the args list.
     * @return                 Int parameter.
     * @throws EpiBaseException Index error or argument value is null or argument is not numeric.
     */
    protected int getIntArg(int argc, Object[] args, int argidx) throws EpiBaseException {
        if (argc <= argidx)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_argument_{0}_of_function_{1}", argidx, getName()));
        Object val = args[argidx];
        if (val == null)
            throw new TechnicalException(LocalizedStringRepository.get("exception.argument_{0}_of_function_{1}_is_null", argidx, getName()), false);
        // Non-integral numbers are truncated by intValue. Example: 2.9 becomes 2.
        if (val instanceof Number) {
            Number value = (Number) val;
            return value.intValue();
        } else if (val instanceof String) {
        	String text = (String) val;
    		try {
    			return Integer.parseInt(text);
    		} catch (NumberFormatException e) {
    			throw new ConfigurationException(LocalizedStringRepository.get("exception.argument_{0}_of_function_{1}_must_be_numeric",
    					argidx, getName()));
    		}
        } else
            throw new ConfigurationException(LocalizedStringRepository.get("exception.argument_{0}_of_function_{1}_must_be_numeric",
                    argidx, getName()));
    }

}
