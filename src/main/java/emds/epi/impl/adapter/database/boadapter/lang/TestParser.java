/*
 * Parses a fixed sample trigger script as a before-change trigger and prints the resulting
 * statement tree. Syntax errors are reported by their message, and any other failure with a stack
 * trace.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.Trigger;

/**
 * This is a simple test program for running and parsing a trigger text.
 * 
 * 
 */
public class TestParser
{

    public static final void main(String[] args) {
        try {
            String text = "if (not exists AMA_COMPSYSTEM\n" +
                    "     where COMPONENT_ID = $(compid) and SYSTEM_ID = $(../sysid) ) then\n" +
                    " update AMA_COMPSYSTEM set VALIDTO = SYSDATE\n" +
                    "  where COMPONENT_ID = $(compid);\n" +
                    "$(x) = select x from ABC where A = 1;\n" +
                    "$(y) = newID($(x), select y from DEF where D = 2);\n" +
                    "if ($(x) = $(y)) then delete from TEST where x = $(x); end;\n " +
                    "$(comsysid) = newID('AMA_COMPSYSTEM', 'COMPSYSTEM_ID');\n" +
                    " insert into AMA_COMPSYSTEM (COMPSYSTEM_ID, SYSTEM_ID, COMPONENT_ID, VALIDFROM)\n" +
                    "  values ($(comsysid), $(../sysid), $(compid), SYSDATE);\n" +
                    "end\n";

            TriggerParser parser = new TriggerParser(text, Trigger.Type.BEFORE_CHANGE);
            Statement statement = parser.parseStatements();
            System.out.print(statement);
            // parseStatements stops at the first text it does not recognise as a statement, so
            // unread input is reported here as trailing text instead of raising an error.
            if (!parser.atEnd()) {
                System.out.println("trailing garbage at " + parser);
            }
        } catch (SyntaxException se) {
            System.out.println(se.getMessage());
        } catch (Exception se) {
            se.printStackTrace();
        }
    }
}
