/*
 * Provides a Swing form that edits a DatabaseInboundConfig. createComponents builds the widgets
 * and listeners, and layoutComponents places them, so it depends on those fields already being
 * created. readChannelState copies the configuration into the widgets and loads the message type
 * to set up the primary key and foreign key panels, and writeChannelState copies the widget state
 * back. The keyData set is shared with the primary key panel and is cleared whenever another
 * message is chosen.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.DatabaseInboundConfig;
import emds.epi.impl.adapter.database.DatabaseMessageDefinition;
import emds.epi.impl.adapter.database.ScriptManager;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JErrorDialog;
import emds.util.swing.JPeriodicallyTiming;
import emds.util.swing.JStringComboBox;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Used to edit the I/O Adapter DatabaseInboundConfig
 */
public class DatabaseInboundEditor extends FormChannelEditor {

    private JEnvironmentPanel<DatabaseEnvironmentEntry> databaseConnection;
    private JTextField waitConditionField;
    private JTextField orderColumnsField;
    private JLabel setLabel;
    private JComboBox actionTypeBox;
    private JTextField updateActionField;
    private MessageSelection messageSelection;
    private PrimaryKeyPanel primaryKeyPanel;
    private JPeriodicallyTiming timingPanel;
    private JStringComboBox threshold;
    private JStringComboBox mode;
    private ForeignKeyEditor foreignKeyEditor;
    /**
     * Message definition being edited. It is replaced when the user picks another message and
     * saved by writeChannelState.
     */
    private DatabaseMessageDefinition databaseMessage;
    private String rootTable;
    /**
     * Primary key columns of the root table. The set is handed to primaryKeyPanel.init, replaced
     * by the panel's key data on each table change, cleared on a message change, and saved as the
     * config's primary keys.
     */
    private Set<ColumnDefinition> keyData = new HashSet<>();
    /**
     * Threshold labels, in the order of the stored index, which matches
     * DatabaseInboundDocu.thresholdDocu.
     */
    private static String THRESHOLD_0 = "One record per lookup";
    private static String THRESHOLD_1 = "10 records";
    private static String THRESHOLD_2 = "50 records";
    private static String THRESHOLD_3 = "100 records";
    private static String THRESHOLD_4 = "250 records";
    private static String THRESHOLD_5 = "infinite";
    /**
     * Labels of the mode box, whose choice is read and written as the config's fetchAll flag.
     */
    private static String MODE_ONE_RECORD = "One message per record";
    private static String MODE_FETCH_ALL = "Create one message with all available records";


    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        appendComponent(  LocalizedStringRepository.get("description.database"), databaseConnection);
        appendComponent(  LocalizedStringRepository.get("description.inbound_message"), messageSelection.getContainer());
         appendComponent(  LocalizedStringRepository.get("description.timing"), timingPanel);
        appendComponent(  LocalizedStringRepository.get("description.threshold"), threshold);
        appendComponent(  LocalizedStringRepository.get("description.mode"), mode);
        appendSeparator(  LocalizedStringRepository.get("description.inbound_processing"));
        appendComponent(  LocalizedStringRepository.get("description.primary_key"), primaryKeyPanel.getComponent());
        appendComponent(  LocalizedStringRepository.get("description.wait_condition"), waitConditionField);
        appendComponent(  LocalizedStringRepository.get("description.order_by"), orderColumnsField);
        // Puts the action type, the "set" label and the update assignment on one row.
        Box actionBox = Box.createHorizontalBox();
        actionBox.add(actionTypeBox);
        actionBox.add(Box.createHorizontalStrut(4));
        actionBox.add(setLabel);
        actionBox.add(Box.createHorizontalStrut(2));
        actionBox.add(updateActionField);
        appendComponent(  LocalizedStringRepository.get("description.processed_action"), actionBox);
        appendSeparator(  LocalizedStringRepository.get("description.foreign_key_definition"));
        appendComponent("", foreignKeyEditor.getComponent());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        databaseConnection = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);
        waitConditionField = new JTextField();
        waitConditionField.setToolTipText(  LocalizedStringRepository.get("description.select_condition_for_the_root_table"));
        orderColumnsField = new JTextField();
        setLabel = new JLabel( LocalizedStringRepository.get("description.set"));
        Font font = setLabel.getFont();
        setLabel.setFont(font.deriveFont(Font.PLAIN));
        // Index 0 is Update and index 1 is Delete. writeChannelState saves index 1 as the delete
        // action.
        String actionTypes[] = {"Update", "Delete"};
        actionTypeBox = new JComboBox(actionTypes);
        updateActionField = new JTextField("set");
                updateActionField.setToolTipText(  LocalizedStringRepository.get("description.assignment_used_in_the_update_statement"));
        // Enables the update assignment only for Update. JComboBox fires this listener on
        // setSelectedIndex as well, so the enabled state also follows the configuration loaded in
        // readChannelState.
        actionTypeBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                boolean isUpdate = actionTypeBox.getSelectedIndex() == 0;
                updateActionField.setEnabled(isUpdate);
                setLabel.setEnabled(isUpdate);
            }
        });
        messageSelection = new MessageSelection();
        primaryKeyPanel = new PrimaryKeyPanel();
        foreignKeyEditor = new ForeignKeyEditor();
        timingPanel = new JPeriodicallyTiming();
        threshold = new JStringComboBox(new String[] {
            THRESHOLD_0,
            THRESHOLD_1,
            THRESHOLD_2,
            THRESHOLD_3,
            THRESHOLD_4,
            THRESHOLD_5

        }
        );
        mode = new JStringComboBox(new String[]{MODE_ONE_RECORD, MODE_FETCH_ALL});


        // Old key columns belong to the previous root table, so they are cleared before
        // onMessageChanged re-initialises the key panel with the emptied set.
        messageSelection.setListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                keyData.clear();
                onMessageChanged();
                setModified(true);
            }
        });
        // Any checkbox change marks the form modified and takes the panel's current key set.
        primaryKeyPanel.setListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                setModified(true);
                keyData = primaryKeyPanel.getKeyData();
            }
        });

    }

    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        DatabaseInboundConfig config = (DatabaseInboundConfig) channel;
        databaseConnection.initialize(scenario);
        messageSelection.init(scenario);
        databaseConnection.selectByReference(config.getDatabaseReference());
        databaseMessage = config.getMessageDefinition();
        if (config.getPrimaryKeys() != null) {
            // Keys from the configuration are added into the existing shared set instead of
            // replacing it.
            keyData.addAll(config.getPrimaryKeys());
        }

        // The threshold is stored as the box index, 0 to 5.
        threshold.setSelectedIndex(config.getThreshold());
        mode.selectByBoolean(config.isFetchAll());

        PeriodicallyTimerBase timing = config.getTiming();
        // A configuration without timing is shown with a default periodic timer using a 10-second
        // Duration.
        if(timing == null) {
            timing = new PeriodicallyTimer("PeriodicallyTiming", -1, new Duration(10, TimeUnit.SECOND));
        }
        timingPanel.setPeriodicallyTiming(timing);

        // A new channel gets placeholder wait and update conditions instead of configuration
        // values; the order columns are left as they are.
        if(onInit) {
        waitConditionField.setText("<statecolumn> = 'new'");
        updateActionField.setText("<statecolumn> = 'done'");
        } else {
            waitConditionField.setText(config.getWaitCondition());
            orderColumnsField.setText(config.getOrderColumns());
            updateActionField.setText(config.getUpdateAction());
        }
        actionTypeBox.setSelectedIndex(config.isDeleteAction() ? 1 : 0);


        rootTable = config.getRootTable();
        // Without a message definition, the key, foreign key and message panels are not
        // initialised.
        if (databaseMessage != null) {
            Reference<MessageType> msgTypeRef = databaseMessage.getMessageReference();
            try {
                MessageType messageType = scenario.load(msgTypeRef);
                RootElementDef rootDef = messageType.getContentTree(scenario);
                // The stored definition is updated from the message type's current content tree
                // before the root table's columns are read.
                databaseMessage.update(rootDef);
                List<ColumnDefinition> rootTableColumns = databaseMessage.getTable(rootTable).getColumns();
                primaryKeyPanel.init(rootTableColumns, keyData);
                foreignKeyEditor.init(databaseMessage, rootTable);
                messageSelection.setBaseData(databaseMessage, config.getRootTable());
            } catch (EpiBaseException e) {
                logger.log(Level.SEVERE, "failed to read channel configuration", e);
                messageSelection.showError("failed to load message definition");
            }
        }

    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        DatabaseInboundConfig config = (DatabaseInboundConfig) channel;
        config.setDatabaseReference(databaseConnection.getSelectedReference());
        config.setMessageDefinition(databaseMessage);
        config.setRootTable(rootTable);
        config.setPrimaryKeys(keyData);
        config.setWaitCondition(waitConditionField.getText());
        config.setOrderColumns(orderColumnsField.getText());
        config.setDeleteAction(actionTypeBox.getSelectedIndex() == 1);
        config.setUpdateAction(updateActionField.getText());
        config.setTiming(timingPanel.getPeriodicallyTiming());
        config.setThreshold(threshold.getSelectedIndex());
        config.setFetchAll(mode.getBooleanVal());
    }

    /**
     * Takes the new message and root table from the selection panel. Unlike readChannelState, it
     * reads the root table's columns straight from the type tree through ScriptManager and reports
     * failures in an error dialog.
     */
    public void onMessageChanged() {
        databaseMessage = messageSelection.getDatabaseMessage();
        rootTable = messageSelection.getRootTable();

        Reference<MessageType> msgTypeRef = databaseMessage.getMessageReference();
        try {
            MessageType messageType = scenario.load(msgTypeRef);
            RootElementDef typeTree = messageType.getContentTree(scenario);
            XMLElementDef rootTableNode = ScriptManager.findChildDef(typeTree, rootTable);
            List<ColumnDefinition> rootTableColumns = ScriptManager.getColumns(rootTableNode);
            primaryKeyPanel.init(rootTableColumns, keyData);
            foreignKeyEditor.init(databaseMessage, rootTable);
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "Failed to load type tree", e);
            JErrorDialog.showErrorDialog("Database channel", "Failed to load type tree", e);
        }
    }
}
