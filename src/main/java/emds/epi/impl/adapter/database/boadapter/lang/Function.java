/*
 * Defines the built-in functions of the trigger language. Each function is described by a
 * signature string such as "string substring(string str, int startIndex, int length?)". The
 * constructor parses that string into a Signature, and the function's name and result type are
 * read back from it. Subclasses implement evaluate, which receives the argument count and an array
 * of argument values that have already been evaluated. The getArg helpers read that array by index
 * and turn a missing, null or ill-typed argument into an exception that names the index and the
 * function.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;
import emds.util.type.SimpleType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Function
{
    /**
     * Shared by all functions; here only failures while parsing a signature are logged to it.
     */
    protected static Logger logger= Logger.getLogger("emds.epi");
 
    /**
     * One declared parameter; isOptional is set by a '?' written right after the parameter name in
     * the signature string.
     */
    public class ParameterDef
    {
        String name;
        SimpleType type;
        boolean isOptional;
        
        ParameterDef(String name, SimpleType type, boolean isOpt)
        {
            this.name= name;
            this.type= type;
            this.isOptional= isOpt;
        }
        
        /**
         * Appends the parameter in signature syntax, e.g. type int, name length and optional give
         * "int length?".
         */
        public void writeTo(StringBuilder builder)
        {
            builder.append(type.getTypename());
            builder.append(' ');
            builder.append(name);
            if (isOptional)
                builder.append('?');
        }
    }

    /**
     * Parsed form of a signature string; parameterDefs keeps the parameters in declaration order.
     */
    public class Signature
    {
        private String name;
        private SimpleType resultType;
        private ArrayList<ParameterDef> parameterDefs;
        /**
         * Set only when no parenthesis follows the function name; an explicit "()" leaves it
         * false.
         */
        private boolean trailingParameters;
        
        Signature(String name, SimpleType resultType)
        {
            this.name= name;
            this.resultType= resultType;
            this.trailingParameters= false;
            parameterDefs= new ArrayList<ParameterDef>(4);
        }
        
        /**
         * Rebuilds the signature text, separating parameters with ", ", e.g. "date today()" for an
         * empty list; a signature with trailing parameters also prints "()".
         */
        public String toString()
        {
            StringBuilder builder= new StringBuilder();
            builder.append(resultType.getTypename());
            builder.append(' ');
            builder.append(name);
            builder.append('(');
            Iterator<ParameterDef> pars= parameterDefs.iterator();
            if (pars.hasNext())
            {
                pars.next().writeTo(builder);
                while (pars.hasNext())
                {
                    builder.append(", ");
                    pars.next().writeTo(builder);
                }
            }
            builder.append(')');
            return builder.toString();
        }
        
        public SimpleType getResultType()
        {
            return resultType;
        }

        void addParameter(String name, SimpleType type, boolean isOptional)
        {
            parameterDefs.add(new ParameterDef(name, type, isOptional));
        }
        
        public String getName()
        {
            return name;
        }
        
        void setTrailingParameters()
        {
            trailingParameters= true;
        }
        
        public boolean hasTrailingParameters()
        {
            return trailingParameters;
        }
        
        /**
         * Returns the field itself, so changes made by a caller show up in this signature.
         */
        public List<ParameterDef> getParameterDefs()
        {
            return parameterDefs;
        }
    }

    
    /**
     * Reads one of the eight type keywords; on a syntax error the warning is logged and
     * SimpleType.lookup is called with null.
     */
    private static SimpleType parseType(SourcePos pos)
    {
        String typename= null;
        try
        {
            typename= pos.readKeyword(new String[] {"any", "string", "decimal", "int",
                                     "date", "boolean", "dateTime", "time"});
        }
        catch (SyntaxException e)
        {
            logger.log(Level.WARNING, "failed to parse type", e);
        }
        return SimpleType.lookup(typename);
    }
    
    /**
     * After the opening parenthesis, each loop pass reads a type, a name and an optional '?', and
     * readCharToken then consumes the following ',' or ')'. The loop stops only at the end of the
     * string. Example: "int strlen(string str)" yields result type int, name strlen and one
     * required parameter str. A syntax error is logged as severe and whatever was built so far is
     * returned, which is null if the name could not be read.
     */
    private Signature parseSignature(String strSignature)
    {
        SourcePos pos= new SourcePos(strSignature, 1);
        SimpleType type= parseType(pos);
        Signature result= null;
        try
        {
            // Now look for function name
            String fname= pos.readName();
            result= new Signature(fname, type);
            // Without a parenthesis the signature lists no parameters and is marked as taking
            // trailing parameters instead.
            if (pos.at('('))
            {
                pos.skip1();
                // Empty list, e.g. "date today()"; returning here keeps the loop from trying to
                // read a type.
                if (pos.at(')')) // no parameters
                    return result;
                while (!pos.atEnd())
                {
                    // read parameter specification
                    type= parseType(pos);
                    String parname= pos.readName();
                    boolean isOptional= false;
                    if (pos.at('?'))
                    {
                        pos.skip1();
                        isOptional= true;
                    }
                    result.addParameter(parname, type, isOptional);
                    // Consumes the separator: ',' before the next parameter, or the closing ')'.
                    pos.readCharToken();
                }
            }
            else
                result.setTrailingParameters();
        }
        catch (SyntaxException e)
        {
            logger.log(Level.SEVERE, "failed to parse function signature: "+strSignature, e);
        }
        return result;
    }
    
    private Signature signature;
    
    public Function(String strSig)
    {
        signature= parseSignature(strSig);
    }
    
    /**
    * Get the parameter specification of this function
    */
    public Signature getSignature()
    {
        return signature;
    }

    /**
    * Get the SimpleType object corresponding to the result of the
    * evaluation of this function.
    */
    public SimpleType getResultType()
    {
        return signature.getResultType();
    }

    /**
     * Get the name of this function.
     */
    public String getName()
    {
        return signature.getName();
    }

    /**
     * Returns the argument at argidx, which may be null; argc, not args.length, decides whether it
     * exists. With argc 2, argidx 2 throws a ConfigurationException for a missing argument.
     */
    protected Object getArg(int argc, Object[] args, int argidx)
        throws EpiBaseException
    {
        if (argc <= argidx)
            throw new ConfigurationException(
                LocalizedStringRepository.get("exception.missing_argument_{0}_of_function_{1}",
                                              argidx, getName()));
        return args[argidx];
    }
    
    /**
     * Like getArg, but also rejects null with a TechnicalException; any other value is converted
     * with toString.
     */
    protected String getStringArg(int argc, Object[] args, int argidx)
        throws EpiBaseException
    {
        Object val= getArg(argc, args, argidx);
        if (val == null)
            throw new TechnicalException(
                 LocalizedStringRepository.get("exception.argument_{0}_of_function_{1}_is_null",
                                               argidx, getName()), false);
        return val.toString();
    }
    
    /**
     * Accepts any Number, truncated by intValue (3.9 gives 3), or a String read by
     * Integer.parseInt, which throws NumberFormatException on text such as "abc"; other types
     * raise a ConfigurationException.
     */
    protected int getIntArg(int argc, Object[] args, int argidx)
        throws EpiBaseException
    {
        Object val= getArg(argc, args, argidx);
        if (val == null)
            throw new TechnicalException(
                 LocalizedStringRepository.get("exception.argument_{0}_of_function_{1}_is_null",
                                               argidx, getName()), false);
        if (val instanceof Number)
            return ((Number)val).intValue();
        if (val instanceof String)
        {
            String text= (String)val;
            return Integer.parseInt(text);
        }
        throw new ConfigurationException(
              LocalizedStringRepository.get("exception.argument_{0}_of_function_{1}_must_be_numeric",
                                            argidx, getName()));
    }
    
    /**
     * argc counts the arguments written in the call, so an implementation checks it before reading
     * an optional position, as substring does.
     */
    abstract Object evaluate(BoMappingContext context, int argc, Object[] args)
        throws EpiBaseException, SQLException;
}
