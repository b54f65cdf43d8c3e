/*
 * Builds the Swing editor for a DB mapper channel: a settings form for target database, data
 * source, log level, error and commit limits, referral policy and interface parameters, placed
 * above a multi-document script editor and a row of buttons. createComponents creates the widgets
 * and their listeners, and layoutComponents arranges them and loads mainScript and scripts into
 * the editor, so those fields must already hold scripts when layout runs. validate stores the open
 * document, builds a throwaway config from the form values and parses the main script through a
 * ScriptSource backed by scriptMap, then refreshes the parameter panel with the variables found.
 * writeChannelState runs validate first and only then copies the scripts and form values into the
 * channel config.
 */
package emds.epi.impl.adapter.dbmapper;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.ChannelPanelBuilder;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JInfoCalllbackProperty;
import emds.util.swing.JInfoDetailSettingColl;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DBMapperEditor extends ChannelPanelBuilder {
  /**
   * Choices for the log-level combo box, from most to least severe; the selected Level object
   * itself is written to the config and selected again on read.
   */
  static Level[] logLevels = new Level []{ Level.SEVERE, Level.WARNING, Level.INFO, 
      					   Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST };
  /**
   * Choices for the referral-policy combo box; readChannelState selects the first, empty entry for
   * a new channel.
   */
  static String[] referralPolicies = new String[] { "", "follow", "throw", "ignore" };
  
  private JEnvironmentPanel<DatabaseEnvironmentEntry> targetConnection;
  private DataSourcePanel sourceConnection;
  private JComboBox logLevelComboBox;
  private JFormattedTextField maxErrorCountField;
  private JComboBox referralPolicyBox;
  private JFormattedTextField commitMaxCountField;
  private JCheckBox commitAfterCheckBox;
  private Font scriptFont;
  private MultiEditor multiEditor;
  private JTextField validationError;
  /**
   * Name-to-script lookup handed to MultiEditorPane; this class reads it for the start script, for
   * validation and when saving, and removes entries when a script is deleted.
   */
  private Map<String, DBMapperScript> scriptMap;
  /**
   * Starts as the empty list so the loading loop in layoutComponents adds nothing for a new
   * channel, where readChannelState never assigns it.
   */
  private Collection<DBMapperScript> scripts = Collections.EMPTY_LIST;
  /**
   * Start script chosen for the channel; set by readChannelState and by the set-start-script
   * button, and used by validation and writeChannelState.
   */
  private String mainScriptName;
  private DBMapperScript mainScript;
  private JButton setStartScriptButton;
  private JButton addButton;
  private JButton removeButton;
  private JButton validateButton;
  private JPanel buttonBox;
  private JInfoDetailSettingColl propertiesTaskPane;
  private PropertiesPanelDescriptor variablesPanel;
  private JPanel settingsPanel;
  
  @Override
  protected JPanel getSettingsPanel() {
    return settingsPanel;
  }
  
  @Override
  protected void createComponents() {
    super.createComponents();
    settingsPanel = new JPanel();
    targetConnection = new JEnvironmentPanel<>(DatabaseEnvironmentEntry.class);
    sourceConnection = new DataSourcePanel();
    propertiesTaskPane = new JInfoDetailSettingColl();
    logLevelComboBox = new JComboBox(logLevels);
    referralPolicyBox = new JComboBox(referralPolicies);
    maxErrorCountField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    commitMaxCountField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    commitAfterCheckBox = new JCheckBox(LocalizedStringRepository.get("container.max._commit_count"));
    // Ticking the box enables the count field and seeds it when it holds nothing useful, e.g. a
    // new channel with count 0 shows 100 after the first tick; unticking only disables the field.
    commitAfterCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        commitMaxCountField.setEnabled(commitAfterCheckBox.isSelected());
        Number commitMaxCount = (Number) commitMaxCountField.getValue();
        if(commitMaxCount == null || commitMaxCount.intValue() == 0 ) {
          commitMaxCountField.setValue(100);
        }
      }
    });
    scriptMap = new HashMap<String, DBMapperScript>();
    variablesPanel = new PropertiesPanelDescriptor(null, 
      SimpleTypes.values(), null, true);
    validationError = new JTextField(60);
    validationError.setEditable(false);
    setStartScriptButton = new JButton(LocalizedStringRepository.get("container.set_start_script"));
    setStartScriptButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // The document currently shown becomes the start script, and its script object is looked
        // up in scriptMap under the returned name.
        mainScriptName = multiEditor.saveCurrentDocument();
        mainScript = scriptMap.get(mainScriptName);
      }
    });
    addButton = new JButton(LocalizedStringRepository.get("container.add"));
    addButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        String newName = JOptionPane.showInputDialog(getSettingsPanel(),
            					     "enter new name");
        // A cancelled dialog returns null and an empty entry is ignored, so no script is created
        // in either case.
        if (newName == null || newName.length() == 0) {
          return;
        }
        // The extension is checked case-insensitively: "Query.Sql" becomes an SQL script, "a.MCF"
        // an MCF script, "x.commands" keeps its name as CMD, and "load" becomes "load.commands"
        // with type CMD.
        String uname = newName.toUpperCase();
        String type = "CMD";
        if (uname.endsWith(".MCF")) {
          type = "MCF";
        } else if (uname.endsWith(".SQL")) {
          type = "SQL";
        } else if (!uname.endsWith(".COMMANDS")) {
          // append default extension
          newName = newName + ".commands";
        }
        DBMapperScript newScript = new DBMapperScript(newName, type, "# new file\n");
        addScript(newScript);
        multiEditor.selectDocument(newName);
      }
    });
    removeButton = new JButton(LocalizedStringRepository.get("container.remove"));
    removeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        removeCurrentScript();
      }
    });
    validateButton = new JButton(LocalizedStringRepository.get("container.validate"));
    validateButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Validation errors are not thrown on; their message is shown in the read-only field below
        // the editor instead.
        try {
          validate();
          validationError.setText(LocalizedStringRepository.get("log.no_errors_found"));
        } catch(EpiBaseException ebe) {
          validationError.setText(ebe.getMessage());
        }
      }
    });
  }
  
  /**
   * Builds the upper form with JGoodies, then places it and the script editor into settingsPanel
   * with a TableLayout, and finally loads the scripts into the editor.
   */
  protected void layoutComponents() {
    FormLayout listLayout = new FormLayout(
        "right:pref, 4dlu, fill:pref:grow",""); 
    DefaultFormBuilder listBuilder = new DefaultFormBuilder(listLayout);
    listBuilder.setDefaultDialogBorder();
    
    // The header spans all three form columns: label, gap and field.
    listBuilder.append(super.headerPanel, 3);
    listBuilder.appendSeparator(LocalizedStringRepository.get("description.configuration"));
    listBuilder.append(LocalizedStringRepository.get("description.target_database"),
		       targetConnection);
    listBuilder.append(LocalizedStringRepository.get("description.data_source"),
		       sourceConnection);
    // The combo boxes and text fields fill and share the spare width, while the labels and check
    // box keep their preferred size.
    double[] cols = { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED,
                      TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL };
    double[] rows = { TableLayout.PREFERRED };
    TableLayout propertiesLayout = new TableLayout(cols, rows);
    propertiesLayout.setHGap(4);
    JPanel properties = new JPanel(propertiesLayout);
    // Cell constraints are "column, row", so the seven controls fill the seven columns of a single
    // row from left to right.
    properties.add(logLevelComboBox, "0, 0");
    properties.add(new JLabel(LocalizedStringRepository.get("description.max._error_count")), "1, 0");
    properties.add(maxErrorCountField, "2, 0");
    properties.add(commitAfterCheckBox, "3, 0");
    properties.add(commitMaxCountField, "4, 0");
    properties.add(new JLabel(LocalizedStringRepository.get("description.referral_policy")), "5, 0");
    properties.add(referralPolicyBox, "6, 0");
    listBuilder.append("Log level", properties);
    propertiesTaskPane.setDescription(
	LocalizedStringRepository.get("description.define_the_interface_parameters_of_the_channel_"));
    propertiesTaskPane.append(variablesPanel.getPanelComponent());
    // The callback ties the collapsible pane to the variables panel that validate refills.
    propertiesTaskPane.setCallback(new JInfoCalllbackProperty(variablesPanel));

    listBuilder.append(LocalizedStringRepository.get("description.properties"), propertiesTaskPane);

    listBuilder.appendSeparator(LocalizedStringRepository.get("description.scripts"));

    JPanel propertiesPanel = listBuilder.getPanel();

    // build settings panel for multiEditor
    double[] settingsCols = { 4, TableLayout.FILL, 4 };
    // Rows: outer gap, the configuration form, the script editor (FILL takes all spare height),
    // the validation message, the button bar, outer gap.
    double[] settingsRows = { 4, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, 4};
    TableLayout tableLayout = new TableLayout(settingsCols, settingsRows);
    tableLayout.setHGap(4);
    tableLayout.setVGap(4);
    settingsPanel.setLayout(tableLayout);
    settingsPanel.add(propertiesPanel, "1,1");

    scriptFont = new Font("Courier", Font.PLAIN, 12);
    MultiEditorPane multiEditorPane = new MultiEditorPane(scriptMap, scriptFont);
    multiEditor = multiEditorPane;
    multiEditorPane.setMinimumSize(new Dimension(200, 100));
    multiEditorPane.setPreferredSize(new Dimension(600, 200));
    multiEditorPane.setMaximumSize(new Dimension(800, 500));
    // "f,f" stretches the editor to fill its cell in both directions.
    settingsPanel.add(multiEditorPane, "1,2, f,f");
    // The start script is added first; the loop then skips it by identity so it does not appear
    // twice.
    addScript(mainScript);
    for (DBMapperScript script : scripts) {
      if (script != mainScript)
	addScript(script);
    }
    multiEditor.selectDocument(mainScriptName);
    settingsPanel.add(validationError, "1,3");
    ButtonBarBuilder buttonBarBuilder = new ButtonBarBuilder();
    buttonBarBuilder.addGlue();
    buttonBarBuilder.addGridded(setStartScriptButton);
    buttonBarBuilder.addRelatedGap();
    buttonBarBuilder.addGridded(validateButton);
    buttonBarBuilder.addUnrelatedGap();
    buttonBarBuilder.addGridded(addButton);
    buttonBarBuilder.addRelatedGap();
    buttonBarBuilder.addGridded(removeButton);
    buttonBox = buttonBarBuilder.getPanel();
    settingsPanel.add(buttonBox, "1,4");
  }
  
  @Override
  protected DBMapperConfig getChannel() {
    return (DBMapperConfig)super.getChannel();
  }

  /**
   * Checks the scripts without touching the channel: the form values go into a throwaway config,
   * the start script is parsed with every script it names resolved from scriptMap, and the
   * variables found replace the parameter panel's contents.
   */
  public void validate() throws EpiBaseException {
    // Stores the open document's edits before parsing.
    multiEditor.saveCurrentDocument();
    // Fresh config named "dummy" so validation leaves the channel's own config unchanged.
    DBMapperConfig dummyConfig = new DBMapperConfig("dummy", 0L);
    // An empty error-count field is passed as 0.
    Number maxErrorCount = (Number)maxErrorCountField.getValue();
    dummyConfig.initForValidation(targetConnection.getSelectedReference(),
	sourceConnection.getSourceDBRef(),
	sourceConnection.getSourceLDAPRef(),
	sourceConnection.getSourceCredentials(),
	sourceConnection.getSourceTypeRef(),
	sourceConnection.getSourceNamespaces(),
	maxErrorCount == null ? 0 : maxErrorCount.intValue(),
 	(Level)logLevelComboBox.getSelectedItem(),
	(String)referralPolicyBox.getSelectedItem()
	); 
    try {
      DBMapper parsingContext = new DBMapper();
      parsingContext.initForValidation(scenario, dummyConfig);
      // Serves scripts by name from scriptMap; a name not present raises FileNotFoundException
      // carrying that name, which the catch below turns into an "unknown script"
      // ConfigurationException.
      ScriptSource scriptSource = new ScriptSource() {
	@Override
	public DBMapperScript get(String scriptName) throws IOException {
	  DBMapperScript result = scriptMap.get(scriptName);
	  if (result == null) {
	    throw new FileNotFoundException(scriptName);
	  }
	  return result;
	}
	@Override
	public DBMapperScript getMainScript() throws IOException {
	  return get(mainScriptName);
	}
      };
      Parser parser = new Parser(parsingContext, scriptSource);
      parser.parseMainScript();
      // Variables are collected only after the whole script tree is parsed, and are then read back
      // from the throwaway config's parameters.
      parsingContext.parseVariables();
      List<Parameter> variables = dummyConfig.getParameters();
      variablesPanel.setProperties(variables);
    } catch(IOException ioe) {
      String message = ioe.getLocalizedMessage();
      throw new ConfigurationException(
	  LocalizedStringRepository.get("exception.unknown_script_{0}", new Object[] { message }));
    }
  }

  /**
   * Removes the shown document; a null name means nothing was removed. The script is dropped from
   * scriptMap and from the channel config at once, not only on the next write.
   */
  private void removeCurrentScript() {
    String currentScriptName = multiEditor.removeCurrentDocument();
    if (currentScriptName == null) {
      return;
    }
    scriptMap.remove(currentScriptName);
    DBMapperConfig mapperConfig = getChannel();
    mapperConfig.remove(currentScriptName);
  }

  /**
   * Only the script's name, type and content reach the editor.
   */
  private void addScript(DBMapperScript script) {
    String scriptName = script.getName();
    String content = script.getContent();
    String type = script.getType();
    multiEditor.addDocument(scriptName, type, content);
  }

  @Override
  protected void readChannelState(boolean onInit) {
    super.readChannelState(onInit);
    Reference<DatabaseEnvironmentEntry> targetRef = null;
    int maxErrorCount = 10;
    Level logLevel = Level.INFO;
    String referralPolicy = "";
    int commitMaxCount = 0;

    DBMapperConfig mapperConfig = (DBMapperConfig) channel;
    if (!onInit) {
      mainScript = mapperConfig.getMainScript();
      mainScriptName = mainScript.getName();
      scripts = mapperConfig.getScripts();
      targetRef = mapperConfig.getTargetDBReference();
      maxErrorCount = mapperConfig.getMaxErrorCount();
      logLevel = mapperConfig.getLogLevel();
      referralPolicy = mapperConfig.getReferralPolicy();
      commitMaxCount = mapperConfig.getCommitMaxCount();
      variablesPanel.setProperties(mapperConfig.getParameters());
    } else {
      mainScriptName = "main";
      mainScript = new DBMapperScript(mainScriptName, "CMD", "# commands file\n");
      mapperConfig.setScript(mainScript);
      mapperConfig.setMainScriptName(mainScriptName);
    }
    // Both branches continue here, so the connection panels and form fields always reflect the
    // values chosen above.
    targetConnection.initialize(scenario);
    targetConnection.selectByReference(targetRef);
    sourceConnection.initialize(scenario, mapperConfig);
    maxErrorCountField.setValue(maxErrorCount);
    logLevelComboBox.setSelectedItem(logLevel);
    referralPolicyBox.setSelectedItem(referralPolicy);
    // A commit count below 1 means "no periodic commit": 0 leaves the box unticked and the field
    // disabled, while 250 ticks the box and shows 250.
    if (commitMaxCount < 1) {
      commitAfterCheckBox.setSelected(false);
      commitMaxCountField.setEnabled(false);
    } else {
      commitMaxCountField.setEnabled(true);
      commitMaxCountField.setValue(commitMaxCount);
      commitAfterCheckBox.setSelected(true);
    }
  }
  
  @Override
  protected void writeChannelState() throws EpiBaseException {
    validate();
    DBMapperConfig mapperConfig = getChannel();
    super.writeChannelState();
    // Scripts are written from scriptMap together with the start script's name.
    mapperConfig.setScripts(scriptMap, mainScriptName);
    ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
    List<Parameter> parameters = variablesPanel.getProperties();
    mapperConfig.setParameters(parameters);
    mapperConfig.setTargetDBReference(scenario, targetConnection.getSelectedReference());
    mapperConfig.setDataSource(scenario, sourceConnection.getSourceDBRef(),
	sourceConnection.getSourceLDAPRef(), sourceConnection.getSourceCredentials(),
	sourceConnection.getSourceTypeRef(), sourceConnection.getSourceNamespaces());

    Number maxErrorCount = (Number) maxErrorCountField.getValue();
    if (maxErrorCount == null)
      maxErrorCount = 0;
    Level logLevel = (Level) logLevelComboBox.getSelectedItem();
    String referralPolicy = (String) referralPolicyBox.getSelectedItem();
    boolean commitAfter = commitAfterCheckBox.isSelected();
    // An unticked box writes 0, which readChannelState reads back as an unticked box; an empty
    // field is also written as 0.
    Number commitMaxCount = commitAfter? (Number) commitMaxCountField.getValue() : Integer.valueOf(0);
    if (commitMaxCount == null)
      commitMaxCount = 0;
    mapperConfig.setMaxErrorCount(maxErrorCount.intValue());
    mapperConfig.setLogLevel(logLevel);
    mapperConfig.setReferralPolicy(referralPolicy);
    mapperConfig.setCommitMaxCount(commitMaxCount.intValue());
    // The channel's default operation interface is built from the same parameter list that was
    // just stored.
    interfaceHelper.prepareInterface(mapperConfig.getDefaultOperation(), parameters);
  }
}
