package emds.epi.impl.adapter.database;

import emds.epi.decl.intellisense.ContextInfoEntry;
import emds.epi.decl.intellisense.IntelliSense;
import emds.epi.decl.intellisense.NamespaceResolver;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.graph.PositionedWindow;
import emds.epi.graph.dialogs.Wizard;

import javax.swing.JComponent;

import soffico.ui.editorbase.Editor;

/**
 * Extension to {@link IntelliSense} function to instantiate on the fly a message definition
 *
 */
public class ExternalMessageContext extends ContextInfoEntry{
	
	private DatabaseOutboundEditor outboundEditor;
	private String command;
	
	/**
	 * Creates a new {@link ContextInfoEntry} entry 
	 * @param outboundEditor outbound database editor instance
	 * @param name name of the entry with prefix of the entry
	 * @param command command read or write
	 */
	public ExternalMessageContext(DatabaseOutboundEditor outboundEditor, String name, String command) {
		// The value 2 is passed on to ContextInfoEntry unchanged.
		super(2);
		this.outboundEditor = outboundEditor;
		this.command = command;
		setInfo(name);
	}

	@Override
	public String getReplacementText(IntelliSense intellisense, JComponent ownerComponent, NamespaceResolver namespaceresolver) {
		EditorService editorService = ServiceRegistry.getServiceInstance("EditorService", EditorService.class);
		DatabaseMessageSelectorIntellisensePage1 messageIntellisense1 = new DatabaseMessageSelectorIntellisensePage1((ProcessScenario) editorService.getCurrentProcessScenario());
		// The second page holds the first page, whose choices it needs to build the statement.
		DatabaseMessageSelectorIntellisensePage2 messageIntellisense2 = new DatabaseMessageSelectorIntellisensePage2(messageIntellisense1, (ProcessScenario) editorService.getCurrentProcessScenario());
		messageIntellisense1.setNext(messageIntellisense2);
		messageIntellisense2.setPrev(messageIntellisense1);
		Wizard wizard = new Wizard(Editor.getMainFrame(), PositionedWindow.DB_OUTBOUND_CREATE_DB_MSG, "Create message", messageIntellisense1);
		// A wizard that is cancelled returns an empty string, so nothing is inserted and the
		// editor is not marked modified.
		if (wizard.start()) {
			outboundEditor.setModified(true);
			// Builds a statement for the given command against the editor's database, with columns
			// listed plainly when the first page asks for that.
			return messageIntellisense2.createSelectStatement(command, outboundEditor.getDatabase(), messageIntellisense1.wantColumnsPlain());
		}
		return "";
	}
}
