package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** Represents the context in which a database query is executed.<br>
 * The context must conrain the running variables.<br>
 * 
 * A call context may contain multiple layers of running variables, organized
 * as a stack. Each stack frame represents a block or a macro call.<br>
 * A variable defined in a frame can only be used in the same frame or (for read access)
 * in a frame above it.
 */
public class BoQueryContext {
    /** There is a list of variables for each frame. */
    private class Frame {
        /**
         * Link to the enclosing frame; it is null for the bottom frame.
         */
        Frame old = null;
        Map<String, Object> varmap;

        Frame(Frame frame) {
            varmap = new HashMap<String, Object>();
            old = frame;
        }

        Object getValue(String path) throws ConfigurationException {
            // Each "../" prefix moves up one frame. Example: "../../x" is looked up two frames
            // above the current frame. Going above the bottom frame throws.
            if (path.startsWith("../")) {
                if (old == null)
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.wrong_lookup_path_{0}", path));
                return old.getValue(path.substring(3));
            }
            // An unknown name yields null and does not throw.
            return varmap.get(path);
        }
    }

    private Frame currentFrame = null;
    private Map<String, Object> globalVars;

    /** Fills in the initial variables and creates a new frame.
     * The set of variables is determined by the input parameters.<br>
     * And it is added the following predefined variable:
     * - currentDate
     *
     * Only variables of a simple type are taken over.
     * @param args    Value map of the variables
     */
    public void initialize(Map<String, Object> args) {
        // Calling this again discards earlier globals and stacks a new frame on top of any
        // existing frames.
        globalVars = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : args.entrySet()) {
            String argName = entry.getKey();
            Object value = entry.getValue();
            // Null values and values without a simple type are dropped silently.
            if (value==null)
                continue;
            SimpleType simpleType = SimpleTypes.getType(value);
            if (simpleType!=null)
                globalVars.put(argName, value);
        }

        // predefined variables
        GregorianCalendar now = new GregorianCalendar();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        // Rebuilding the calendar from year, month and day drops the time of day, so currentDate
        // is midnight of today in the default time zone.
        GregorianCalendar today = new GregorianCalendar(year, month, dayOfMonth);
        Date sqlDate = new Date(today.getTimeInMillis());
        // This is added after the arguments, so it overwrites an argument named currentDate.
        globalVars.put("currentDate", sqlDate);

        createFrame();
    }

    public boolean isInitialized() {
        return currentFrame != null;
    }

    /** Stores a value in the current frame.
     * A variable already defined in an outer frame can be assigned in this frame.
     * @param varname Name of the variable to be set.<br>
     *                If the variable name starts with '/', it is treated as a global variable and set at the global level (stack bottom).
     */
    public void setVarValue(String varname, Object value) throws ConfigurationException {
        // Parent frames are read-only through "../" paths.
        if (varname.startsWith("../"))
            throw new ConfigurationException(LocalizedStringRepository.get("exception.parent_variable_{0}_must_not_be_changed", varname));
        // A global name is also stored in the current frame under its key that keeps the '/'
        // prefix.
        if (varname.startsWith("/"))
            globalVars.put(varname.substring(1), value);
        currentFrame.varmap.put(varname, value);
    }

    public Object getVarValue(String path) throws ConfigurationException {
        if (path.startsWith("/"))
            return globalVars.get(path.substring(1));
        else
            return currentFrame.getValue(path);
    }

    /**
     * Must be called before any variable is set or read; until then currentFrame is null.
     */
    public void createFrame() {
        currentFrame = new Frame(currentFrame);
    }

    public void releaseFrame() {
        // Calls must be paired with createFrame. Releasing the bottom frame leaves the context
        // uninitialized.
        currentFrame = currentFrame.old;
    }
}
