/*
 * Checks a key value against a compiled regular expression.
 */
package emds.epi.impl.adapter.dbmapper;

import java.util.regex.Pattern;

/**
 * 	"Like" condition ('=~').
 *  Expects a regular expression
 */
public class 
                LikeCondition 
	implements 
                Condition1
{
    private Pattern pattern;
    
    public LikeCondition(Pattern pattern)
    {
        this.pattern = pattern;
    }
    
    @Override
    public boolean 
        isValid(String keyValue)
    {
        // A null value never matches, and matches() requires the whole value, not just a part of
        // it, to fit the pattern.
        return keyValue != null 
               && pattern.matcher(keyValue).matches();
    }
}
