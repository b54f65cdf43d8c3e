/*
 * Computes a value by calling a method reflectively with the values its argument expressions fetch
 * from the current source row. The constructor records the parameter types and whether the last
 * one is an array. fetchValue then either passes the arguments one-for-one or packs the trailing
 * ones into an Object array for that last parameter. appendSourceName, replace and parseVariables
 * forward to each argument expression in list order.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * {@code JavaExpression} computes a value
 * by invoking a static Java method
 * with the values of its argument expressions.
 */
public class
                JavaExpression
        implements 
                Expression
{
    private Method method;
    private Class[] parTypes;
    private int     parCount;
    private boolean lastParIsArray;
    private List<Expression> javaArgList;
    
	public JavaExpression(Method method, List<Expression> argList)
    {
        this.method     = method;
        parTypes        = method.getParameterTypes();
        parCount        = parTypes.length;
        if ( parCount > 0 ) 
        {
            // lastParIsArray is set only when the method has parameters; for a parameterless
            // method it keeps its default false, so fetchValue takes the one-for-one path.
            Class lastParCls = parTypes[parCount-1];
            lastParIsArray   = lastParCls.isArray();
        }
        javaArgList      = argList;
    }

    @Override
    public void
      appendSourceName(LinkedHashSet<String> exprList)
    {
        Iterator<Expression> iterator = javaArgList.iterator();
        while ( iterator.hasNext() )
        {
            Expression arg   = iterator.next();
            arg.appendSourceName(exprList);
        }
    }
    @Override
    public Object 
      fetchValue(DataSource sourceRow)
    throws Exception
    {
        // With an array last parameter, the leading parameters are filled one-for-one and the
        // remaining arguments fill the last one. Example: parCount 2 and four arguments give
        // values[0] from argument 0, and an Object array of 4-2+1 = 3 values from arguments 1 to 3
        // for values[1].
        Object[] values = new Object[parCount];
        if ( lastParIsArray )
        {
            int idx;
            for ( idx=0; idx<parCount-1; idx++)
            {
                Expression   arg = javaArgList.get(idx);
                values[idx] = arg.fetchValue(sourceRow);
            }
            int     argCount  = javaArgList.size();
            Expression   arg       = javaArgList.get(idx++);
            Object  value     = arg.fetchValue(sourceRow); 
            Class   valueClass = value.getClass();
            // pass an array argument directly, otherwise collect the remaining arguments
            if ( argCount <= parCount && valueClass.isArray())
            {
                values[parCount-1] = value;
            }
            else
            {
                int   varCount    = argCount-parCount+1;
                Object[] lastValue = new Object[varCount];
                int  varIdx = 0;
                lastValue[varIdx++] = value;
                while(idx<argCount) 
                {
                    arg       = javaArgList.get(idx++);
                    value      = arg.fetchValue(sourceRow);
                    lastValue[varIdx++] = value; 
                }
                values[parCount-1] = lastValue;
            }                
        }
        else
        {
            // The list needs at least parCount entries here; any further entries are not passed to
            // the method.
            for ( int idx=0; idx<parCount; idx++)
            {
                Expression   arg = javaArgList.get(idx);
                values[idx] = arg.fetchValue(sourceRow);
            }
        }        
        // The receiver is null, which Method.invoke accepts only for a static method.
        return method.invoke(null, (Object[])values);
    }
    @Override
    public void
        replace(VariableContainer arguments)
    throws TechnicalException
    {
        Iterator<Expression> iterator = javaArgList.iterator();
        while ( iterator.hasNext() )
        {
            Expression arg   = iterator.next();
            arg.replace(arguments);
        }
    }
    @Override
    public void
      parseVariables(DBMapper mapper)
    {
        Iterator<Expression> iterator = javaArgList.iterator();
        while ( iterator.hasNext() )
        {
            Expression arg   = iterator.next();
            arg.parseVariables(mapper);
        }
    }

}
