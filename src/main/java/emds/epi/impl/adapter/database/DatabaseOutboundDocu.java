/*
 * Writes the documentation section for a database outbound channel. The supported type string ties
 * this emitter to elements of that channel type, and emitTypeInfo writes their database script as
 * a single titled text element.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;

import javax.xml.stream.XMLStreamWriter;

/**
 * Implementation of Emitter for the database outbound interface
 *
 */
public class DatabaseOutboundDocu implements DocuTypeEmitter {

    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {
        // The element must be a DatabaseOutboundConfig, or the cast throws ClassCastException.
        DatabaseOutboundConfig dbConfig = (DatabaseOutboundConfig)element;
        EmitterBase.beginTextSection(streamWriter);
        EmitterBase.emitTextElement(streamWriter, "Database script", dbConfig.getDatabaseScript());
        EmitterBase.endTextSection(streamWriter);
    }
    
    public String getSupportedType() {
        return "Channel.DatabaseOutboundConfig";
    }
    
}
