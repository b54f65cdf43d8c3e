/*
 * Writes the documentation text section for a database mapper channel, starting with the main
 * script under the type "Start". Next come the scripts the main script references, found by
 * parsing it with a DBMapper set up for validation. If parsing or lookup throws, the failure
 * message is written instead, followed by every stored script except the main one.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DBMapperDocu implements DocuTypeEmitter {
    /**
     * Emittiert für ein Objekt Typinformationen.
     */
    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter,
                             ScenarioElement element)
    throws XMLStreamException
    {
        DBMapperConfig dbmapperConfig = (DBMapperConfig) element;

        EmitterBase.beginTextSection(streamWriter);

        // Script emittieren
        DBMapperScript mainscript = dbmapperConfig.getMainScript();
        emitScript(streamWriter, "Start", mainscript);

        // Include files emittieren
        try {
            DBMapper dbMapper = new DBMapper();
            dbMapper.initForValidation(scenario, dbmapperConfig);
            Parser parser = new Parser(dbMapper, dbmapperConfig);
            ArrayList<String> scriptNames = new ArrayList<>(20);
            Executable prog = parser.parseMainScript();
            // addReferencedScripts fills scriptNames with the script names the parsed program
            // refers to.
            prog.addReferencedScripts(scriptNames);
            for (String scriptName : scriptNames) {
                DBMapperScript script = dbmapperConfig.get(scriptName);
                // Compared by identity, so the main script is not written a second time.
                if (script != mainscript) {
                    emitScript(streamWriter, script.getType(), script);
                }
            }
        } catch (Exception e) {
            String failure = e.getLocalizedMessage();
            EmitterBase.emitTextElement(streamWriter, "parse failure", failure);
            // The fallback follows the order the script map yields its values.
            for (DBMapperScript script : dbmapperConfig.getScripts()) {
                if (script != mainscript) emitScript(streamWriter, script.getType(), script);
            }
        }

        EmitterBase.endTextSection(streamWriter);
    }

    private void emitScript(XMLStreamWriter streamWriter, String type, DBMapperScript script)
            throws XMLStreamException {
        // The title is type, " script " and name, e.g. "Start script " followed by the main
        // script's name.
        String title = type + " script " + script.getName();
        EmitterBase.emitTextElement(streamWriter, title, script.getContent());
    }

    public String getSupportedType() {
        return "Channel.DBMapperConfig";
    }
}
