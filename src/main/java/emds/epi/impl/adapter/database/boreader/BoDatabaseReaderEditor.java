/*
 * Swing editor that binds a database reader channel's configuration to a settings panel: a
 * properties panel, a database environment selector, a message type box, a tree of queries built
 * from the chosen type's content tree, and per-node condition and statement text areas.
 * createComponents must run before layoutComponents, which places the widgets the former built.
 * readChannelState fills the widgets from the config, selecting a message type rebuilds the query
 * tree, and changing the tree selection first saves the text areas into the previously selected
 * node's query. writeChannelState flushes the open edits and stores the references, parameters and
 * query tree back into the config.
 */
package emds.epi.impl.adapter.database.boreader;

import com.jgoodies.forms.factories.ButtonBarFactory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.ChannelPanelBuilder;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.impl.adapter.database.DBTypeFilter;
import emds.epi.impl.adapter.database.boreader.lang.Parser;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.SourcePos;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.ScenarioElementComboBox;
import emds.util.swing.TableScrollPane;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as its own listener for the message type box, the attributes and validate buttons, and the
 * target tree, dispatching on the event source.
 */
public class BoDatabaseReaderEditor extends ChannelPanelBuilder implements
  ItemListener, ActionListener, TreeSelectionListener
{
  private JPanel              settingsPanel;
  private PropertiesPanelDescriptor propPanel;
  private JEnvironmentPanel<DatabaseEnvironmentEntry> databaseSelectPanel;
  private ScenarioElementComboBox<MessageType> typeSelectBox;

  /**
   * Root of the query tree shown in targetTree; taken from the config on read, and replaced by a
   * fresh query whenever a new message type is selected.
   */
  private BoQuery             rootQuery;
  /**
   * Content tree of the selected message type; null when no type is selected or loading it failed.
   */
  private RootElementDef   targetTreeDef;
  private DefaultTreeModel    targetTreeModel;
  private JTree               targetTree;
  private TreePath            selectedPath;
  /**
   * Node whose condition and statements are currently in the text areas; storeLastChanges writes
   * the areas back into this node's query.
   */
  private TypeTreeNode        selectedNode;
  private JScrollPane         targetTreePane;
  private JButton             attributesButton;
  private JLabel infoLabel;
  private JTextArea conditionArea;
  private JTextArea statementsArea;

  private JTextField          messageField;
  private JButton             validateButton;

  @Override
  protected void createComponents()
  {
    super.createComponents();
    propPanel = new PropertiesPanelDescriptor(null, null, null, true);
    databaseSelectPanel = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);

    typeSelectBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
    typeSelectBox.setToolTipText(LocalizedStringRepository.get("description.Choose_a_database_message_type"));

    infoLabel = new JLabel();
    Font font = infoLabel.getFont();
    infoLabel.setFont(font.deriveFont(Font.BOLD));

    // The initial root carries no query and is replaced by changeTargetTree once a query tree
    // exists.
    targetTreeModel = new DefaultTreeModel(new TypeTreeNode(null, null, false));
    targetTree = new JTree(targetTreeModel);
    targetTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    targetTree.addTreeSelectionListener(this);
    targetTreePane = new JScrollPane(targetTree);
    
    attributesButton = new JButton(LocalizedStringRepository.get("container.show_attributes"));
    attributesButton.setEnabled(false);
    attributesButton.addActionListener(this);
    this.listenerAdapter.dontModifyPanelWhenMousePressed(attributesButton);
    
    conditionArea = new JTextArea(4, 40);
    statementsArea = new JTextArea(10, 40);
    statementsArea.setToolTipText(LocalizedStringRepository.get("description.Optional_insert_a_database_target_scriptsee_documentation"));

    messageField = new JTextField(40);

    validateButton = new JButton(LocalizedStringRepository.get("container.validate"));
    // Stays disabled until elementSelected finds a node with a non-empty condition or statement
    // text.
    validateButton.setEnabled(false);
    validateButton.addActionListener(this);
  }

  protected void layoutComponents()
  {
    Component buttonBox = ButtonBarFactory.buildCenteredBar(validateButton);
    double f = TableLayout.FILL;
    double p = TableLayout.PREFERRED;
    // Columns are an 80-pixel label column, two preferred-width columns and a filling last column;
    // of the eight rows, only row 5 (the statements area) grows. Traced: header 0, properties 1,
    // database 2, message type 3, condition 4, statements 5, message 6, button 7, with the tree in
    // columns 0–1 spanning rows 4 to 7.
    double[] col= new double[] { 80, p, p, f };
    final int maxCol = col.length - 1;
    double[] row = new double[] { p, p, p, p, p, f, p, p };
    TableLayout layout = new TableLayout(col, row);
    layout.setVGap(4);
    layout.setHGap(4);
    settingsPanel = new JPanel(layout);
    settingsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    int rowNum = 0;
    settingsPanel.add(super.headerPanel, new TableLayoutConstraints(0, 0, maxCol, 0));
    rowNum++;
    settingsPanel.add(propPanel.getPanelComponent(), new TableLayoutConstraints(0, rowNum, maxCol, rowNum));
    rowNum++;
    // Alignment arguments 3 and 1 put the label right-aligned and vertically centred in its cell.
    settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.database")),
        new TableLayoutConstraints(0, rowNum, 0, rowNum, 3, 1));
    settingsPanel.add(databaseSelectPanel, new TableLayoutConstraints(1, rowNum));
    settingsPanel.add(attributesButton, new TableLayoutConstraints(2, rowNum));
    rowNum++;
    settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.message_type")),
        new TableLayoutConstraints(0, rowNum, 0, rowNum, 3, 1));
    settingsPanel.add(typeSelectBox, new TableLayoutConstraints(1, rowNum));

    settingsPanel.add(infoLabel, new TableLayoutConstraints(2, rowNum, maxCol, rowNum));
    rowNum++;
    settingsPanel.add(targetTreePane, new TableLayoutConstraints(0, rowNum, 1, rowNum + 3));
    JScrollPane conditionPane = new JScrollPane(conditionArea);
    settingsPanel.add(conditionPane, new TableLayoutConstraints(2, rowNum, maxCol, rowNum));

    rowNum++;
    JScrollPane statementsPane = new JScrollPane(statementsArea);
    settingsPanel.add(statementsPane, new TableLayoutConstraints(2, rowNum, maxCol, rowNum));
    rowNum++;
    settingsPanel.add(messageField, new TableLayoutConstraints(2, rowNum, maxCol, rowNum));
    rowNum++;
    settingsPanel.add(buttonBox, new TableLayoutConstraints(2, rowNum, maxCol, rowNum));
    
  }

  @Override
  protected Container getSettingsPanel()
  {
    return settingsPanel;
  }

  @Override
  protected void readChannelState(boolean onInit)
  {
    super.readChannelState(onInit);
    // Precondition: the edited channel must be a BoDatabaseReaderConfig, otherwise the cast throws
    // ClassCastException.
    BoDatabaseReaderConfig config = (BoDatabaseReaderConfig) channel;

    databaseSelectPanel.initialize(this.scenario);
    propPanel.setProperties(config.getParameters());
    // The filter is installed before initialize fills the box.
    typeSelectBox.setFilter(new DBTypeFilter());
    typeSelectBox.initialize(this.scenario);

    // onInit true means a new channel with nothing stored, so only an empty selection is made;
    // otherwise the stored references and query are restored.
    if (!onInit)
    {
      Reference<DatabaseEnvironmentEntry> dbref = config.getDatabaseReference();
      databaseSelectPanel.selectByReference(dbref);
      Reference<MessageType> messageTypeRef = config.getMessageTypeRef();
      typeSelectBox.selectByReference(messageTypeRef);
      loadTargetTypeDef();

      rootQuery = config.getQuery();
      if (rootQuery != null)
      {
        // The stored query receives the current type's child definitions with true, whereas
        // itemStateChanged passes false for a freshly created query; if the type failed to load,
        // the stored query is shown unchanged.
        if (this.targetTreeDef != null)
          rootQuery.setChildElements(this.targetTreeDef.getChildDefs(), true);
        changeTargetTree();
      }
    }
    else
    {
      typeSelectBox.selectByReference(null);
    }
    // Registered last so the selections made while reading fire no itemStateChanged, which would
    // discard the stored query and build a new one.
    typeSelectBox.addItemListener(this);
  }

  private void loadTargetTypeDef()
  {
    Reference<MessageType> targetRef = typeSelectBox.getSelectedReference();
    if (targetRef == null)
    {
      targetTreeDef = null;
      return;
    }
    try
    {
      MessageType targetType = scenario.load(targetRef);
      targetTreeDef = targetType.getContentTree(scenario);
    }
    catch (EpiBaseException e)
    {
      // On failure there is no type tree, and the error text goes to the message field.
      targetTreeDef = null;
      logger.log(Level.SEVERE, "failed to load type tree ", e);
      showError(e.getMessage());
    }
  }

  private void changeTargetTree()
  {
    // The first child of the new root is expanded so the first level under it is visible; with no
    // children nothing is expanded.
    TypeTreeNode rootNode = new TypeTreeNode(null, rootQuery, false);
    targetTreeModel.setRoot(rootNode);

    if (rootNode.getChildCount() > 0)
    {
      TypeTreeNode childNode = rootNode.getChildAt(0);
      TreePath path = new TreePath(new Object[]
      { rootNode, childNode });
      targetTree.expandPath(path);
    }
  }

  @Override
  protected void writeChannelState() throws EpiBaseException
  {
    super.writeChannelState();
    BoDatabaseReaderConfig config = (BoDatabaseReaderConfig) channel;
    ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);

    config.setDatabaseReference(databaseSelectPanel.getSelectedReference());

    Reference<MessageType> messageTypeRef = typeSelectBox.getSelectedReference();
    config.setMessageTypeRef(messageTypeRef);
    config.setParameters(propPanel.getProperties());

    // Must run before setQuery so text still sitting in the areas for the selected node reaches
    // the query tree being stored.
    storeLastChanges();

    config.setQuery(rootQuery);
    interfaceHelper.prepareInterface(config.getDefaultOperation(),
        propPanel.getProperties());
  }

  private void storeLastChanges()
  {
    // Does nothing when no node is selected or the node has no query.
    if (selectedNode != null)
    {
      BoQuery query = selectedNode.getQuery();
      if (query != null)
      {
        String condText = conditionArea.getText();
        query.setCondition(condText);
        String statements =  statementsArea.getText();
        query.setStatements(statements);
      }
    }
  }

  private void showAttributes()
  {
    // Only reachable through attributesButton, which elementSelected enables only for a node whose
    // query has attributes.
    BoQuery query = selectedNode.getQuery();
    AttributesTableModel tableModel = new AttributesTableModel(query);
    JTable table = new JTable(tableModel);
    TableScrollPane pane = new TableScrollPane(table, 30);
    JOptionPane optionPane = new JOptionPane(pane, JOptionPane.PLAIN_MESSAGE,
        JOptionPane.OK_CANCEL_OPTION);
    optionPane.setBorder(new EmptyBorder(new Insets(0, 0, 10, 0)));
    JDialog dialog = optionPane.createDialog(settingsPanel, "Attributes");
    dialog.setModal(true);
    dialog.setResizable(true);
    dialog.pack();
    dialog.setLocationRelativeTo(settingsPanel);
    dialog.setVisible(true);
    dialog.dispose();
    Object ret = optionPane.getValue();
    // getValue returns null when the dialog is closed without a button, mapped to -1; otherwise it
    // holds the option index, and only 0 (OK) applies the edited attributes and marks the channel
    // modified.
    int selectedOption = ret == null ? -1 : (Integer) ret;
    if (selectedOption == 0)
    {
      java.util.List<AttributeDefinition> changedAttributes = tableModel.getAttributes();
      query.setAttributes(changedAttributes);
      this.setModified(true);
    }
  }

  /**
   * Loads the node's query into the widgets; null clears the selection and disables both buttons
   * but leaves the areas' text in place.
   */
  private void elementSelected(TypeTreeNode selectedNode)
  {
    this.selectedNode = selectedNode;
    if (selectedNode != null)
    {
      BoQuery query = selectedNode.getQuery();
      String statements = null;
      String condText = null;
      String infoText = "";
      if (query != null)
      {
        attributesButton.setEnabled(query.hasAttributes());
        String source = query.getFrom();
        if (source != null)
        {
          condText = query.getCondition();
          statements = query.getStatements();
          // For a query whose source is ORDERS the label reads " select <columns> from ORDERS
          // where ", so the condition area holds only what follows where.
          infoText = " select <columns> from " + source + " where ";
        }
      }
      else
      {
        attributesButton.setEnabled(false);
      }
      if (condText == null)
        condText = "";
      if (statements == null)
        statements = "";
      infoLabel.setText(infoText);
      conditionArea.setText(condText);
      statementsArea.setText(statements);
      // The button state is set only here, so a node selected with both texts empty cannot be
      // validated until it is selected again.
      validateButton.setEnabled(condText.length() > 0 || statements.length() > 0);
    }
    else
    {
      attributesButton.setEnabled(false);
      validateButton.setEnabled(false);
    }
  }

  /**
   * Checks the condition, then parses the statements, throwing SyntaxException at the first
   * problem.
   */
  private void validateCurrentSourceText() throws SyntaxException
  {

    String condText = conditionArea.getText();
    if (condText != null)
    {
      SourcePos pos = new SourcePos(condText, 1);
      pos.skipSpace();
      if (!pos.atEnd())
      {
        // The label already supplies where, so a condition that itself begins with it (after
        // leading whitespace) is rejected.
        if (pos.readKey("where"))
          pos.syntaxError("condition must NOT start with where!");
      }
    }
    String statementsText = statementsArea.getText();
    Parser parser = new Parser(statementsText, 1);
    parser.skipSpace();
    // Empty or whitespace-only statement text is accepted without parsing.
    if (!parser.atEnd())
      parser.parseStatements();
  }

  public void itemStateChanged(ItemEvent evt)
  {
    // Only the SELECTED event of a selection change is handled; the accompanying deselection event
    // is ignored. If the new type fails to load, the previous tree and query stay.
    if (evt.getStateChange() == ItemEvent.SELECTED)
    {
      loadTargetTypeDef();
      if (targetTreeDef != null)
      {
        rootQuery = new BoQuery(targetTreeDef.getDisplayName());
        rootQuery.setChildElements(targetTreeDef.getChildDefs(), false);
        changeTargetTree();
      }
      // Clears selectedNode so the old tree's node no longer receives text from storeLastChanges.
      elementSelected(null);
    }
  }

  private void showError(String message)
  {
    messageField.setText(message);
  }

  public void valueChanged(TreeSelectionEvent event)
  {
    TreePath path = event.getPath();
    // Reselecting the same path neither stores nor reloads the areas.
    if (path.equals(selectedPath))
      return;
    // Called while selectedNode still refers to the old node, so the edits go to the node being
    // left.
    storeLastChanges();
    selectedPath = path;
    TypeTreeNode selectedNode = (TypeTreeNode) selectedPath.getLastPathComponent();
    elementSelected(selectedNode);
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == attributesButton)
    {
      showAttributes();
    }
    else if (event.getSource() == validateButton)
    {
      try
      {
        validateCurrentSourceText();
        // Success replaces any earlier error in the message field.
        messageField.setText("ok");
      }
      catch (SyntaxException e)
      {
        showError(e.toString());
      }
    }
    
  }
}
