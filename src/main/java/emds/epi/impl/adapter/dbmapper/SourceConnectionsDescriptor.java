/*
 * A wizard page for the DB mapper where the user picks one data source: a database entry, an LDAP
 * connection with an optional technical-login credential, or a message type with namespace
 * declarations. onActivate copies the stored selections from DBMapperConfig into the widgets,
 * checkInputFields reads them back into fields, and onDeactivate writes those fields and the
 * namespace table into the config. Choosing a source in one widget clears the other two through
 * sourceChanged. The namespace editor is enabled only while the message type is the chosen source.
 */
package emds.epi.impl.adapter.dbmapper;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.mapping.ngraph.NamespaceTable;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceTableModel;
import emds.util.EnvironmentPanelChangeListener;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Select db connection for wizard.
 */
public class SourceConnectionsDescriptor extends LinkedPanelDescriptor
  implements EnvironmentPanelChangeListener
{
	  protected DefaultFormBuilder builder;
	  protected ProcessScenario scenario;
	  protected DBMapperConfig mapperConfiguration;
	  /**
	   * Holds whichever source widget sourceChanged last accepted, so a repeated event from the
	   * same widget is ignored.
	   */
	  private JComponent selectedComponent;
	  private JEnvironmentPanel<DatabaseEnvironmentEntry> sourceDBPanel;
	  private JEnvironmentPanel<LDAPData> ldapPanel;
	  private JSecurityComboBox userBox;
	  private ScenarioElementComboBox<MessageType> messageTypeBox;
	  /**
	   * These four references are filled by onActivate and checkInputFields, and onDeactivate
	   * saves these cached values, not the live widget state. A widget change reaches the config
	   * only if checkInputFields ran after it.
	   */
	  private Reference<DatabaseEnvironmentEntry> sourceDBReference;
	  private Reference<LDAPData> sourceLDAPReference;
	  private NamedReference<Credential> sourceUserRef;
	  private Reference<MessageType> sourceMessageTypeRef;
	  private NamespaceTableModel namespaceTableModel;
	  private NamespaceTable namespaceTable;
	  private JButton removeNamespaceButton;
	  private JButton addNamespaceButton;
	  private Component namespaceButtonBox;
	
	public SourceConnectionsDescriptor(
			LinkedPanelDescriptor prev,
			ProcessScenario scenario, 
		    DBMapperConfig config)
	    {
	      super("SourceConnections", prev);
	      this.scenario = scenario;
	      this.mapperConfiguration = config;

	      sourceDBPanel = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);
	      sourceDBPanel.setName("sourceDBPanel");
	      ldapPanel = new JEnvironmentPanel<LDAPData>(LDAPData.class);
	      ldapPanel.setName("ldapPanel");
	      userBox = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
	      userBox.setName("userBox");
	      messageTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
	      messageTypeBox.setName("messageTypeBox");

	      sourceDBPanel.initialize(scenario, LocalizedStringRepository.get("description.not_used"));
	      ldapPanel.initialize(scenario, LocalizedStringRepository.get("description.not_used"));
	      userBox.initialize(scenario, LocalizedStringRepository.get("description.not_used"));
	      messageTypeBox.initialize(scenario, LocalizedStringRepository.get("description.not_used"));

	      // Both panels report to panelStateChanged, which passes them to sourceChanged.
	      ldapPanel.addPanelStateListener(this);
	      sourceDBPanel.addPanelStateListener(this);

	      messageTypeBox.addItemListener(new ItemListener(){
	        @Override
			public void itemStateChanged(ItemEvent evt)
	        {
	          // Deselect events and selections with no reference are ignored. Clearing this box
	          // with selectByReference(null) therefore never counts as choosing it as the source.
	          if ((evt.getStateChange() == ItemEvent.SELECTED) &&
	              (SourceConnectionsDescriptor.this.messageTypeBox.getSelectedReference() != null))
	          {
	            SourceConnectionsDescriptor.this.sourceChanged(SourceConnectionsDescriptor.this.messageTypeBox);
	          }
	        }
	      });

	      initNamespaceTable();

	      // The row spec is empty because DefaultFormBuilder adds a row for each append. The label
	      // column is right-aligned and the field column takes the extra width.
	      FormLayout layout = new FormLayout("right:pref,4dlu,fill:pref:grow", ""); // 3 columns
	      builder = new DefaultFormBuilder(layout);
	      builder.setDefaultDialogBorder();
	    }
	
	@Override
    public void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> eventSource)
    {
      // A null selection, such as one set by sourceChanged while clearing a panel, does not switch
      // the source.
      if (eventSource.getSelectedReference() != null)
      {
        sourceChanged(eventSource);
      }
    }
	
	/**
	 * The add and remove buttons come from the table, so they act on its model. They are kept in
	 * fields so sourceChanged can enable them together with the table.
	 */
	private void initNamespaceTable()
    {
      this.namespaceTableModel = new NamespaceTableModel();
      // URIs are editable so the user can enter namespace URIs directly in the table.
      this.namespaceTableModel.setUriEditable(true);
      this.namespaceTable = new NamespaceTable(this.namespaceTableModel);
      this.addNamespaceButton = this.namespaceTable.createAddButton("Add");
      this.removeNamespaceButton = this.namespaceTable.createRemoveButton("Delete");

      ButtonBarBuilder stackBuilder = new ButtonBarBuilder();

      stackBuilder.addGridded(this.addNamespaceButton);
      stackBuilder.addRelatedGap();
      stackBuilder.addGridded(this.removeNamespaceButton);

      this.namespaceButtonBox = stackBuilder.getPanel();
    }
	
	protected void layout()
    {
      builder.append(LocalizedStringRepository.get("description.source_database"), this.sourceDBPanel);
      builder.append(LocalizedStringRepository.get("description.source_ldap_connection"), this.ldapPanel);
      builder.append(LocalizedStringRepository.get("description.ldap_user"), this.userBox);

      builder.append(LocalizedStringRepository.get("description.source_message_type"), this.messageTypeBox);

      // The table sits in a scroll pane with a small preferred height of 50 pixels, so a long
      // namespace list scrolls instead of growing the form.
      JScrollPane namespacePane = new JScrollPane(this.namespaceTable);
      namespacePane.setPreferredSize(new Dimension(200, 50));
      builder.append(LocalizedStringRepository.get("description.source_namespaces"), namespacePane);
      // With an empty label, the button bar is placed in the field column directly under the
      // table.
      builder.append("",  this.namespaceButtonBox);
    }
	
	@Override
    public Component getPanelComponent()
    {
      // Each call of layout() appends all rows again to the single builder created in the
      // constructor.
      layout();
      return builder.getPanel();
    }

    @Override
	public String getTitle()
    {
      return "Select source connections";
    }
    
    @Override
	public void onActivate()
    {
      this.sourceDBReference = mapperConfiguration.getSourceDBReference();
      this.sourceLDAPReference = mapperConfiguration.getSourceLDAPReference();
      this.sourceUserRef = mapperConfiguration.getSourceUserRef();
      this.sourceMessageTypeRef = mapperConfiguration.getSourceType();

      this.sourceDBPanel.selectByReference(this.sourceDBReference);
      this.ldapPanel.selectByReference(this.sourceLDAPReference);
      this.userBox.selectByReference(this.sourceUserRef);
      this.messageTypeBox.selectByReference(this.sourceMessageTypeRef);

      // The config's namespaces replace whatever the table showed before.
      BasicNamespaceContext namespaces = this.mapperConfiguration.getSourceNamespaces();
      this.namespaceTableModel.setNamespaces(namespaces);
    }
    
    @Override
	public boolean checkInputFields()
    {
      this.sourceDBReference = this.sourceDBPanel.getSelectedReference();
      this.sourceLDAPReference = this.ldapPanel.getSelectedReference();
      this.sourceUserRef = this.userBox.getSelectedReference();
      this.sourceMessageTypeRef = this.messageTypeBox.getSelectedReference();
      // The credential is not counted. For example, LDAP plus a user gives 1 and passes; database
      // plus message type gives 2 and fails; nothing selected gives 0 and fails.
      int referenced = 0;
      if (this.sourceDBReference != null) referenced++;
      if (this.sourceLDAPReference != null) referenced++;
      if (this.sourceMessageTypeRef != null) referenced++;
      return referenced == 1;
    }
    
    @Override
	public void onDeactivate()
    {
      try
      {
        // If setDataSource throws EpiBaseException, the error is shown and the exception goes no
        // further, so the config may keep its earlier source.
        BasicNamespaceContext namespaces = this.namespaceTableModel.getNamespaces();
        this.mapperConfiguration.setDataSource(scenario, this.sourceDBReference, 
        		this.sourceLDAPReference, this.sourceUserRef, this.sourceMessageTypeRef, 
        		namespaces);
      }
      catch (EpiBaseException ebe)
      {
        showError(ebe);
      }
    }
    
    private void sourceChanged(JComponent src)
    {
      // Returning here keeps the other widgets from being cleared again when the current source
      // fires another event.
      if (src == selectedComponent) return;

      if (src == sourceDBPanel)
      {
        selectedComponent = sourceDBPanel;
        // The other two sources are cleared so that at most one stays selected, which is what
        // checkInputFields requires.
        ldapPanel.selectByReference(null);
        messageTypeBox.selectByReference(null);
        // Namespaces only apply to a message type source, so the table and both buttons are
        // disabled for a database source.
        namespaceTable.setEnabled(false);
        removeNamespaceButton.setEnabled(false);
        addNamespaceButton.setEnabled(false);
      }
      else if (src == ldapPanel)
      {
        selectedComponent = ldapPanel;
        sourceDBPanel.selectByReference(null);
        messageTypeBox.selectByReference(null);
        namespaceTable.setEnabled(false);
        removeNamespaceButton.setEnabled(false);
        addNamespaceButton.setEnabled(false);
      }
      else if (src == messageTypeBox)
      {
        // The namespace editor is enabled for this source. The user box is left untouched, so a
        // credential chosen earlier remains selected.
        selectedComponent = messageTypeBox;
        namespaceTable.setEnabled(true);
        removeNamespaceButton.setEnabled(true);
        addNamespaceButton.setEnabled(true);

        sourceDBPanel.selectByReference(null);
        ldapPanel.selectByReference(null);
      }
    }
    
    @Override
	public String getTaskDescription()
    {
      return LocalizedStringRepository.get("dialog.define_the_source_connection_properties_for_the_db-mapper");
    }
}
