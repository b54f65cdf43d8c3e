/*
 * Provides the Swing form for editing a database outbound channel: it builds the widgets, lays
 * them out, loads them from the channel's DatabaseOutboundConfig and writes them back.
 * createComponents creates every field, layoutComponents places them, readChannelState fills them
 * from the config and writeChannelState copies them back, so the later methods rely on
 * createComponents having run first. The script pane uses a highlighting document whose local
 * names are refreshed from the parameter table. It also gets a completion helper that offers
 * script templates. The validate button parses and checks the unsaved script and reports to the
 * shared message panel. The namespace panel also backs this class's NamespaceResolver methods.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.intellisense.ContextInfo;
import emds.epi.decl.intellisense.IntelliSense;
import emds.epi.decl.intellisense.NamespaceResolver;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.NamespacePanel;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.graph.dialogs.szenariotest.JMessagePanel;
import emds.epi.impl.adapter.database.parser.DatabaseScriptParserV2;
import emds.epi.impl.adapter.database.parser.StringProvider;
import emds.epi.impl.adapter.database.parser.syntax.Script;
import emds.epi.impl.expressionservice.BaseExpressionJanino;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.intellisense.AnalyzerBase;
import emds.util.intellisense.DatabaseHighlitedDocument;
import emds.util.intellisense.JavaExpressionIntellisense;
import emds.util.intellisense.TextUtil;
import emds.util.intellisense.XPathIntellisense;
import emds.util.swing.JCombindedInfoDetailCallback;
import emds.util.swing.JDefaultExtField;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JInfoCalllbackProperty;
import emds.util.swing.JInfoComboBoxDetailCallback;
import emds.util.swing.JInfoDetailCallback;
import emds.util.swing.JInfoDetailSettingColl;
import emds.util.swing.JStringComboBox;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Editor for a database outbound adapter
 *
 */
public class DatabaseOutboundEditor extends FormChannelEditor implements NamespaceResolver {

	/* components used in the config panel */
	JEnvironmentPanel<DatabaseEnvironmentEntry> databaseConnection;
	private JTextPane databaseScript;
	private JScrollPane areaScrollPane;
	/**
	 * Free-text list of variables for the preprocessor; it is enabled only while preProcessMode
	 * shows the active entry.
	 */
	private JTextField preProcessFields;
	private JStringComboBox preProcessMode;
	private JButton validateScript;
	private NamespacePanel namespacePanel;
	private PropertiesPanelDescriptor propPanel;

	private JInfoDetailSettingColl jxTaskPaneProp;
	private JInfoDetailSettingColl jxTaskPaneNamespace;
		
	/* icons */
	static final ImageIcon validateIcon = new ImageIcon(DatabaseOutboundEditor.class.getResource("/emds/epi/graph/icon/finished_small.png"));
	
	/**
	 * Adds rows in order: the database selector, the properties pane, the collapsed namespace
	 * pane, and then the script area with the validate button beside it.
	 */
	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		appendComponent(LocalizedStringRepository.get("description.database"), databaseConnection);
		appendGap();
		Box hBox = Box.createHorizontalBox();
		hBox.add(preProcessMode);
		hBox.add(Box.createHorizontalStrut(10));		
		hBox.add(preProcessFields);
		propPanel.setMinRowCount(4);
		Component comp = propPanel.getPanelComponent();
		jxTaskPaneProp.setDescription(LocalizedStringRepository.get("description.define_the_interface_parameters_of_the_channel_"));
		// The mode combo and the variable field share one horizontal row above the parameter
		// table.
		jxTaskPaneProp.append(hBox);
		jxTaskPaneProp.append(comp);
		// The collapsed pane's summary joins the selected mode, prefixed "Mode: ", with the
		// summary of the property table.
		jxTaskPaneProp.setCallback(new JCombindedInfoDetailCallback(new JInfoDetailCallback[] {new JInfoComboBoxDetailCallback("Mode: ",preProcessMode),new JInfoCalllbackProperty(propPanel)}));
		jxTaskPaneNamespace.append(namespacePanel.getPanelComponent());
		jxTaskPaneNamespace.setCollapsed(true);
		// The summary is recomputed from the namespace panel on each call, e.g. three declarations
		// give "3 namespaces defined".
		jxTaskPaneNamespace.setCallback(new JInfoDetailCallback() {
			@Override
			public String getInfoMessage(Object owner) {
				StringBuffer result = new StringBuffer();
				int size = namespacePanel.getNamespaceDeclarations().size();
				result.append(size);
				result.append(" namespaces defined");
				return result.toString();
			}			
		});

		appendComponent(LocalizedStringRepository.get("description.properties"), jxTaskPaneProp);
		appendGap();
		appendComponent(LocalizedStringRepository.get("description.namespaces"), jxTaskPaneNamespace);
		appendGap();
		/* script */
		areaScrollPane.setMinimumSize(new Dimension(50, 25));
		areaScrollPane.setPreferredSize(new Dimension(50, 25));
		areaScrollPane.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		Box hBox2 = Box.createHorizontalBox();
		hBox2.add(areaScrollPane);
		Box vBox2 = Box.createVerticalBox();
		vBox2.add(validateScript);
		// Glue below the button keeps it at the top of the column next to the script.
		vBox2.add(Box.createVerticalGlue());
		hBox2.add(vBox2);
		appendComponentSized(hBox2);
	}

	static final String CONTEXT_COMMANDS[][] = {
				{ "create message", " create message <name> in namespace <namespace>\n{\n\tselect into <name>: <projectionlist> from <tables>;\n}" },
				{"create temporary message"," create temporary message\n{\n\tselect into <name>: <projectionlist> from <tables>;\n}"},
				{"create external message", " create external message <name> in namespace <namespace>\n{\n\tselect into <name>: <projectionlist> from <tables>;\n}"},
				{ "create resultset", " create resultset select <projection> from <tables>;"},
				{ "XPath expression", " XPath( <path> );" }
		};

	/**
	 * The same templates with a leading "MSG =" assignment, used by the general context menu where
	 * no variable has been typed yet.
	 */
	static final String STATIC_COMMANDS[][] = {
			{ "create message", "MSG = create message <name> in namespace <namespace>\n{\n\tselect into <name>: <projectionlist> from <tables>;\n}" },
			{"create temporary message","MSG = create temporary message\n{\n\tselect into <name>: <projectionlist> from <tables>;\n}"},
			{"create external message", "MSG = create external message <name> in namespace <namespace>\n{\n\tselect into <name>: <projectionlist> from <tables>;\n}"},
			{ "create resultset", "MSG = create resultset select <projection> from <tables>;"}
		};

	
	/**
	 * Routes completion either to Java-expression completion or to XPath completion.
	 * lastIntellisense records which one the latest inferContext used, so that createXPath goes to
	 * the same helper.
	 */
	private class ScriptIntellisense implements IntelliSense {

		private JavaExpressionIntellisense intellisenseJava = new JavaExpressionIntellisense(BaseExpressionJanino.class, ExtendedTypes.defaultImports());
		private XPathIntellisense intellisenseXPath = new XPathIntellisense();
		private IntelliSense lastIntellisense = null;
		
		public ScriptIntellisense() {
			// XPath is turned off here because XPath fragments go to the separate XPath helper.
			intellisenseJava.setSupportXPath(false);
		}

		static final String XPATH = "XPath";
		static final String ASSIGN = "=";

		@Override
		public ContextInfo getContextMenu() {
			// Builds the menu from the four static templates plus three editor-backed entries that
			// insert the matching "MSG = create ..." prefix.
			ContextInfo result = new ContextInfo();
			for (int i = 0; i < STATIC_COMMANDS.length; i++)
				result.add(STATIC_COMMANDS[i][0], STATIC_COMMANDS[i][1], 2);

			result.add(new ExternalMessageContext(DatabaseOutboundEditor.this,
					"create message (Editor)", "MSG = create message"));
			result.add(new ExternalMessageContext(DatabaseOutboundEditor.this,
					"create external message (Editor)", "MSG = create external message"));
			result.add(new ExternalMessageContext(DatabaseOutboundEditor.this,
					"create temporary message(Editor)", "MSG = create temporary message"));
			return result;
		}

		@Override
		public ContextInfo inferContext(String expression, List<Parameter> params) {
			// Java completion is the default; when the fragment ends with "XPath", the fragment
			// and the one character after it are dropped. For example, with a fragment of "XPath",
			// "XPath(/a/b" becomes "/a/b".
			String frag = AnalyzerBase.findFragmentPrefix(expression);
			lastIntellisense = intellisenseJava;
			if (frag.endsWith(XPATH)) {
				lastIntellisense = intellisenseXPath;
				expression = expression.substring(frag.length() + 1).trim();
			} 

			// Completion is always computed against the current parameter table, not against the
			// saved config.
			ContextInfo ii = lastIntellisense.inferContext(expression,propPanel.getProperties());
			// On a trailing "=", the text after the last newline (or the whole text when there is
			// none, since lastIndexOf gives -1) minus the "=" is the target. For example, "x;\n
			// result =" yields "result". Templates are added only when that name is a declared
			// parameter.
			if (expression.trim().endsWith(ASSIGN)) {
				int idx = expression.lastIndexOf('\n'); 
				String var = expression.substring(idx+1).trim();
				var = var.substring(0, var.length()-1).trim();
				boolean isVar = false;
				for (Parameter parm : propPanel.getProperties()) {
					if (parm.getName().equals(var)) {
						isVar = true;
						break;
					}
				}
				
				if (isVar) {
					for (int i = 0; i < CONTEXT_COMMANDS.length; i++)
						ii.add(CONTEXT_COMMANDS[i][0], CONTEXT_COMMANDS[i][1], 2);
					ii.add(new ExternalMessageContext(DatabaseOutboundEditor.this, "create message (Editor)", " create message"));
					ii.add(new ExternalMessageContext(DatabaseOutboundEditor.this, "create external message (Editor)", " create external message"));
					ii.add(new ExternalMessageContext(DatabaseOutboundEditor.this, "create temporary message (Editor)", " create temporary message"));
				}
				return ii;
			} else
				return ii;
		}

		@Override
		public boolean isContextChar(char in) {
			// Adding '=' makes typing an assignment trigger inferContext, which then offers the
			// templates.
			return intellisenseJava.isContextChar(in) || intellisenseXPath.isContextChar(in) || in=='=';
		}

		@Override
		public String createXPath(String path, String src, String type) {
			return lastIntellisense.createXPath(path, src, type);
		}
	}
	
	/**
	 * The listener compares the selected item by identity, so it depends on the combo returning
	 * these same String instances.
	 */
	static final String PREPROCESSOR_ACTIVE = LocalizedStringRepository.get("description.execute_preprocessor_before_execution");
	static final String PREPROCESSOR_PASSIVE = LocalizedStringRepository.get("description.execute_plain_script");

	@Override
	protected void createComponents() {
		super.createComponents();
		Font font = new Font("Courier", Font.PLAIN, 12);

		databaseConnection = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);
		preProcessFields = new JDefaultExtField(20, LocalizedStringRepository.get("description.ltenter_a_comma_seperated_list_of_variables_that_should_be_preprocessedgt"));
		preProcessMode = new JStringComboBox(new String[] { PREPROCESSOR_PASSIVE,PREPROCESSOR_ACTIVE });
		databaseScript = new JTextPane();
		databaseScript.setToolTipText(LocalizedStringRepository.get("description.insert_Orchestra_intern_script_see_documentation"));
		validateScript = new JButton(validateIcon);
		validateScript.setToolTipText(LocalizedStringRepository.get("container.validate"));
		areaScrollPane = new JScrollPane(databaseScript);
		
		propPanel = new PropertiesPanelDescriptor(null, ExtendedTypes.values(), null, true);
		namespacePanel = new NamespacePanel();
		jxTaskPaneProp = new JInfoDetailSettingColl();
		jxTaskPaneNamespace = new JInfoDetailSettingColl();

		DatabaseHighlitedDocument document = new DatabaseHighlitedDocument(font);
		// On every table change the document's local names are cleared and rebuilt from the
		// parameters, so removed or renamed parameters stop being highlighted before the document
		// is invalidated.
		propPanel.getTableModel().addTableModelListener(new TableModelListener() {			
			@Override
			public void tableChanged(TableModelEvent e) {
				document.clear();
				for (Parameter param : propPanel.getProperties())
					document.addLocal(param.getName());
				document.invalidate();
			}
		});
		
		
		/* initialize script area */
		areaScrollPane.setMinimumSize(new Dimension(50, 50));
		areaScrollPane.setMaximumSize(new Dimension(100, 100));
		areaScrollPane.setPreferredSize(new Dimension(100, 400));
		areaScrollPane.setSize(new Dimension(100, 100));
		databaseScript.setDocument(document);
		// The helper gets the document set just above and this editor as the namespace resolver.
		TextUtil.attachAll(databaseScript,new ScriptIntellisense(),this);

		databaseScript.setFont(font);
		areaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		areaScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		validateScript.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validateDatabaseScript();			
			}
		});
		

		preProcessMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The variable field is editable only in preprocessor mode.
				preProcessFields.setEnabled(preProcessMode.getSelectedItem() == PREPROCESSOR_ACTIVE);
			}
		});
	}

	/**
	 * Runs the same parse and check steps as DatabaseOutboundValidator, but on the unsaved text,
	 * parameter table and namespace panel rather than on the stored config. On success it writes a
	 * "no errors" line to the message panel, and on any exception it logs at FINE and writes error
	 * lines instead.
	 */
	private void validateDatabaseScript() {
		DatabaseScriptParserV2 parser = new DatabaseScriptParserV2(new StringProvider(databaseScript.getText()));
		ExtendedTypes.all();
		try {
			Script script = parser.parse();
			script.setDeclarations(propPanel.getProperties());
			TypeHelper.checkInterfaceParameters(script.getDeclarations());
			script.validate(channel, namespacePanel.getNamespaceDeclarations());
			JMessagePanel.getOrCreatePanel().addMessageEntry(LocalizedStringRepository.get("log.no_errors_found"),true);
		} catch (Exception e) {
			Logger.getLogger(DatabaseOutboundValidator.class.getCanonicalName()).log(Level.FINE, "Failed to validate database script", e);
			// A non-empty exception message is shown after the generic error line; a null or empty
			// message leaves only the generic line.
			if( e.getMessage()!=null && e.getMessage().length()!=0 ) {
				JMessagePanel.getOrCreatePanel().addMessageEntry(LocalizedStringRepository.get("exception.unspecified_error_in_database_script_found"), true);
				JMessagePanel.getOrCreatePanel().addMessageEntry(e.getMessage(), true);
			}
			else {
				JMessagePanel.getOrCreatePanel().addMessageEntry(LocalizedStringRepository.get("exception.unspecified_error_in_database_script_found"), true);
			}
		}
	}

	@Override
	protected void readChannelState(boolean init) {
		super.readChannelState(init);
		Reference<DatabaseEnvironmentEntry> databaseRef = null;

		DatabaseOutboundConfig config = (DatabaseOutboundConfig) channel;
		if (!init) {
			databaseScript.setText(config.getDatabaseScript());
			databaseRef = config.getDatabaseReference();
			propPanel.setProperties(config.getParameters());
		}
		areaScrollPane.setBounds(0, 0, 100, 100);
		namespacePanel.setNamespaceDeclarations(config.getNamespaceContext());
		// The selector is filled from the scenario before the reference is selected from it.
		databaseConnection.initialize(scenario);
		databaseConnection.selectByReference(databaseRef);
		preProcessMode.selectByBoolean(config.isPreProcessorMode());
		preProcessFields.setText(config.getPreProcessorVars());
	}

	/**
	 * get the parameter list from the adapter
	 */
	public List<Parameter> getParameters() {
		return propPanel.getProperties();
	}

	public Reference<DatabaseEnvironmentEntry> getDatabase() {
		return databaseConnection.getSelectedReference();
	}

	@Override
	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		
		
		ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);

		DatabaseOutboundConfig config = (DatabaseOutboundConfig) channel;
		config.setParameters(propPanel.getProperties());
		config.setDatabaseScript(databaseScript.getText());
		config.setDatabaseReference(databaseConnection.getSelectedReference());
		config.setNamespaceContext(namespacePanel.getNamespaceDeclarations());
		config.setPreProcessorMode(preProcessMode.getBooleanVal());
		config.setPreProcessorVars(preProcessFields.getText());
		interfaceHelper.prepareInterface(config.getDefaultOperation(), propPanel.getProperties());
	}

	@Override
	public List<NamespaceDeclaration> getNamespaceDeclaration() {
		return namespacePanel.getNamespaceDeclarations();
	}

	@Override
	public void updateNamespaceDeclaration(List<NamespaceDeclaration> declarations) {
		namespacePanel.setNamespaceDeclarations(declarations);
	}


}
