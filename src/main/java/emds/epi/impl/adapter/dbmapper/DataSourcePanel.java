/*
 * Shows the DB mapper's data source as a read-only summary text beside a "..." button that opens a
 * SourceConnectionsDescriptor dialog. initialize must be called with the scenario and config
 * before the button is used, because both the dialog and changed() depend on them. changed()
 * copies the source references, credentials and namespaces from the config into fields, which the
 * getters return, and rebuilds the summary text.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.mapping.type.BasicNamespaceContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DataSourcePanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;
  private JTextField textField;
  private JButton jButtonEdit;
  private ProcessScenario scenario;
  private DBMapperConfig mapperConfig;
  private Reference<DatabaseEnvironmentEntry> sourceDBRef;
  private Reference<LDAPData> sourceLDAPRef;
  private NamedReference<Credential> sourceUserRef;
  private Reference<MessageType> sourceMessageTypeRef;
  private BasicNamespaceContext sourceNamespaces;
	
  public DataSourcePanel() {
    setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    textField = new JTextField();
    textField.setEditable(false);
    jButtonEdit = new JButton("...");

    add(textField);
    add(jButtonEdit);

    jButtonEdit.addActionListener(this);
  }

  public void initialize(ProcessScenario scenario, DBMapperConfig mapperConfig) {
    this.scenario = scenario;
    this.mapperConfig = mapperConfig;
    changed();
  }

  /**
   * The summary follows a fixed priority: a database reference wins over LDAP, and LDAP over a
   * message type, so with both a database and an LDAP source set the text reads "database: " plus
   * the entry name; with none set the text is empty.
   */
  private void changed() {
    sourceDBRef = mapperConfig.getSourceDBReference();
    sourceLDAPRef = mapperConfig.getSourceLDAPReference();
    sourceUserRef = mapperConfig.getSourceUserRef();
    sourceMessageTypeRef = mapperConfig.getSourceType();
    sourceNamespaces = mapperConfig.getSourceNamespaces();
    // A missing namespace context is replaced with an empty one, so getSourceNamespaces returns
    // non-null after changed().
    if (sourceNamespaces == null) {
      sourceNamespaces = new BasicNamespaceContext();
    }
    String text = "";
    if (sourceDBRef != null) {
      DatabaseEnvironmentEntry entry = (DatabaseEnvironmentEntry) scenario.load(sourceDBRef);
      text = "database: " + entry.getName();
    } else if (sourceLDAPRef != null) {
      LDAPData entry = (LDAPData) scenario.load(sourceLDAPRef);
      text =  "ldap: " + entry.getName();
    } else if (sourceMessageTypeRef != null) {
      MessageType type = (MessageType) scenario.load(sourceMessageTypeRef);
      text =  "message: " + type.getName();
    }
    textField.setText(text);
  }

  public Reference<DatabaseEnvironmentEntry> getSourceDBRef() {
    return sourceDBRef;
  }

  public Reference<LDAPData> getSourceLDAPRef() {
    return sourceLDAPRef;
  }

  public Reference<MessageType> getSourceTypeRef() {
    return sourceMessageTypeRef;
  }

  public BasicNamespaceContext getSourceNamespaces() {
    return sourceNamespaces;
  }

  public NamedReference<Credential> getSourceCredentials() {
    return sourceUserRef;
  }

  @Override
  public void actionPerformed(ActionEvent action) {
    SourceConnectionsDescriptor desc = new SourceConnectionsDescriptor(null, scenario, mapperConfig);
    // Only a confirmed dialog rereads the config; after a cancel the fields and text keep their
    // previous values.
    if (desc.showDialog(this)) {
      changed();
    }
  }
}
