/*
 * Builds the settings panel of a database target channel, where the user picks a database, an
 * optional message mapping and a target message type, then browses the type's element tree to
 * attach scripts, mapping modes, keys and processing flags to single nodes. readChannelState
 * copies the channel configuration into the widgets and into maps keyed by element node id, and
 * writeChannelState copies them back and also replaces the parameter list of the channel's default
 * operation. Every tree selection first saves the edits of the node being left through
 * storeLastChanges, then loads the new node into the widgets through elementSelected. Script maps
 * are cached per target type in storedElementMaps, so switching the type away and back finds the
 * earlier scripts again. The editor registers as a scenario listener when its components are
 * created and unregisters on close; in between it prunes key choices whenever the current target
 * type changes in the scenario.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.ChannelPanelBuilder;
import emds.epi.graph.GuiPreferences;
import emds.epi.graph.base.ProcessScenarioBase;
import emds.epi.graph.base.ProcessScenarioListener;
import emds.epi.graph.base.ScenarioAction;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.impl.adapter.database.DBTypeFilter;
import emds.epi.impl.adapter.database.boadapter.lang.Statement;
import emds.epi.impl.adapter.database.boadapter.lang.TriggerParser;
import emds.mapping.type.ElementKey;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.KeyCheck;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JDialogHelper;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.ScenarioElementComboBox;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.bounce.text.LineNumberMargin;

/**
 * Acts as its own listener for buttons, combo boxes, the tree, preference changes and scenario
 * actions, and tells events apart by comparing their source with its fields.
 */
public class BoDatabaseTargetEditor extends ChannelPanelBuilder implements ItemListener, ActionListener,
		TreeSelectionListener, ChangeListener, ProcessScenarioListener {

	/**
	 * Created in layoutComponents and returned by getSettingsPanel, so it is null before layout
	 * has run.
	 */
	private JPanel settingsPanel;

	private JEnvironmentPanel<DatabaseEnvironmentEntry> databaseSelectPanel;
	private ScenarioElementComboBox<InternalMessageMapping> mappingSelectBox;
	private ScenarioElementComboBox<MessageType> typeSelectBox;
	/**
	 * Holds the names of the selected element's non-reference keys; elementSelected refills it for
	 * each node.
	 */
	private DefaultComboBoxModel keyModel;
	private JComboBox keyComboBox;
	private JButton keyButton;
	private JCheckBox overrideKeyBox;
	private JCheckBox updateNullsBox;
	/**
	 * Replaced on each readChannelState; loadTargetTypeTree feeds it the loaded type tree, and
	 * itemStateChanged takes initial scripts from it when a type has no cached map.
	 */
	private BoScriptBuilder scriptBuilder;
	/**
	 * False for a new channel, otherwise taken from the configuration; nothing in this panel
	 * changes it before writeChannelState stores it again.
	 */
	private boolean useConverters;

	/**
	 * Scripts keyed by element node id; the tree nodes are built with this map, so
	 * changeTargetTree must run after the field is replaced to keep tree and map in step.
	 */
	private Map<String, BoScript> elementMap = new HashMap<>();
	/**
	 * One script map per target type, so that returning to a type restores its scripts instead of
	 * the initial ones.
	 */
	private Map<Reference<MessageType>, Map<String, BoScript>> storedElementMaps = new HashMap<>();
	/**
	 * Mode, key name and processing flags per node id; itemStateChanged clears all three whenever
	 * a new mapping target or type is loaded.
	 */
	private Map<String, MappingMode> modeMap = new HashMap<>();
	private Map<String, String> keyMap = new HashMap<>();
	private Map<String, ProcessingProps> procMap = new HashMap<>();
	/**
	 * Flags of the selected non-root, non-simple element; storeLastChanges writes the checkbox
	 * states into it before putting it in procMap.
	 */
	private ProcessingProps currentProcessingProps;
	/**
	 * Becomes true only when a loaded configuration had no processing props map; nodes without
	 * stored props then start with prefer mapping key checked.
	 */
	private boolean defaultPreferMappingKey = false;
	/**
	 * Extra parameters from the default operation or the parameters dialog; getParameters appends
	 * only those whose names are not already in its list.
	 */
	private List<Parameter> channelParameters = new ArrayList<>();
	/**
	 * Current target type; written by readChannelState, getParameters, loadMappingTargetRef and
	 * loadTargetTypeTree, and compared in itemStateChanged and onAction.
	 */
	private Reference<MessageType> targetTypeRef;
	private RootElementDef targetTreeDef;
	private DefaultTreeModel targetTreeModel;
	private JTree targetTree;
	/**
	 * Last tree path handled by valueChanged; reselecting the same path is ignored.
	 */
	private TreePath selectedPath;
	private XMLElementDef selectedElement;
	/**
	 * Key shown by the key button; null when no key is chosen or the chosen name matches no
	 * non-reference key.
	 */
	private ElementKey selectedKey;
	private JScrollPane targetTreePane;
	private JToggleButton allAttributesButton;
	private JComboBox modeBox;
	private JComboBox uniqueGeneratorBox;
	private JCheckBox hasResultCheckBox;
	private JButton otherParametersButton;
	private JTextField maxErrorCountField;
	private JLabel infoLabel;
	private JTabbedPane scriptTabs;
	private JTextPane beforeEditor;
	private JTextPane afterEditor;
	private JTextPane leaveEditor;
	private JTextField messageField;
	private JButton validateButton;
	private JCheckBox useBatchModeBox;
	/**
	 * Decided once in createComponents; useDefaultBatchModeBox exists only when this is true, so
	 * each use of that box is guarded by it.
	 */
	private boolean isDeveloper;
	private JCheckBox useDefaultBatchModeBox;
	private JTextField maxBatchCountField;

	@Override
	protected void createComponents() {
		super.createComponents();

		databaseSelectPanel = new JEnvironmentPanel(DatabaseEnvironmentEntry.class);

		mappingSelectBox = new ScenarioElementComboBox(InternalMessageMapping.class);
		mappingSelectBox.setToolTipText(LocalizedStringRepository.get("description.Choose_a_message_mapping"));

		typeSelectBox = new ScenarioElementComboBox(MessageType.class);
		typeSelectBox.setToolTipText(LocalizedStringRepository.get("description.Choose_a_database_message_type"));

		// The key button opens a dialog for selectedKey; it does nothing while no key is selected.
		ImageIcon keyIcon = new ImageIcon(BoDatabaseTargetEditor.class.getResource("/config/icon/key16.png"));
		keyButton = new JButton(keyIcon);
		keyButton.addActionListener(this);
		listenerAdapter.dontModifyPanelWhenMousePressed(keyButton);
		keyModel = new DefaultComboBoxModel<>();
		keyComboBox = new JComboBox(keyModel);
		keyComboBox.addActionListener(this);

		overrideKeyBox = new JCheckBox(LocalizedStringRepository.get("container.prefer_mapping_keys"));
		updateNullsBox = new JCheckBox(LocalizedStringRepository.get("container.write_null_values"));

		// Placeholder root without an element definition until a target type is loaded; it shares
		// the current elementMap.
		targetTreeModel = new DefaultTreeModel(new TypeTreeNode(null, null, "root", false, elementMap));
		targetTree = new JTree(targetTreeModel);
		targetTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		targetTree.addTreeSelectionListener(this);
		targetTreePane = new JScrollPane(targetTree);

		allAttributesButton = new JToggleButton(LocalizedStringRepository.get("container.show_all_attributes"));
		allAttributesButton.setEnabled(false);
		allAttributesButton.addActionListener(this);
		listenerAdapter.dontModifyPanelWhenMousePressed(allAttributesButton);

		// Stays disabled until elementSelected picks a non-root, non-simple element.
		modeBox = new JComboBox(MappingMode.values());
		modeBox.setEnabled(false);
		modeBox.addActionListener(this);
		uniqueGeneratorBox = new JComboBox(GeneratorFactory.getFactoryNames());
		uniqueGeneratorBox.setToolTipText(LocalizedStringRepository.get("description.Behaviour_of_function_newID"));
		infoLabel = new JLabel();
		Font font = infoLabel.getFont();
		infoLabel.setFont(font.deriveFont(Font.BOLD));
		otherParametersButton = new JButton(LocalizedStringRepository.get("container.more_parameters"));
		otherParametersButton.addActionListener(this);
		hasResultCheckBox = new JCheckBox(LocalizedStringRepository.get("container.has_result"));
		maxErrorCountField = new JTextField(2);
		useBatchModeBox = new JCheckBox(LocalizedStringRepository.get("container.use_batch_mode"));
		useBatchModeBox.addActionListener(this);
		// Developer mode adds a default-batch-size checkbox and makes the batch count editable.
		isDeveloper = KeyCheck.isEnabled("DEVELOPER");
		if (isDeveloper) {
			useDefaultBatchModeBox = new JCheckBox(LocalizedStringRepository.get("container.use_default_batch_size"));
			useDefaultBatchModeBox.addActionListener(this);
		}
		maxBatchCountField = new JTextField(2);

		scriptTabs = new JTabbedPane();
		beforeEditor = new JTextPane();
		JScrollPane beforePane = new JScrollPane(beforeEditor);
		setLineNumberMargin(beforePane, beforeEditor);
		beforeEditor.setToolTipText(LocalizedStringRepository
				.get("description.Optional_insert_a_database_target_scriptsee_documentation"));
		// Tab order before change, after enter, before leave must match the index mapping in
		// getEditor, setCurrentEditor and getCurrentEditorType.
		scriptTabs.addTab(LocalizedStringRepository.get("description.before_change"), beforePane);

		afterEditor = new JTextPane();
		JScrollPane afterPane = new JScrollPane(afterEditor);
		setLineNumberMargin(afterPane, afterEditor);
		scriptTabs.addTab(LocalizedStringRepository.get("description.after_enter"), afterPane);
		afterEditor.setToolTipText(LocalizedStringRepository
				.get("description.Optional_insert_a_database_target_scriptsee_documentation"));

		leaveEditor = new JTextPane();
		JScrollPane leavePane = new JScrollPane(leaveEditor);
		setLineNumberMargin(leavePane, leaveEditor);
		scriptTabs.addTab(LocalizedStringRepository.get("description.before_leave"), leavePane);
		leaveEditor.setToolTipText(LocalizedStringRepository
				.get("description.Optional_insert_a_database_target_scriptsee_documentation"));
		// The font is applied first; setSyntaxHighlighting then swaps in highlighted documents
		// built with the same preferred font.
		setScriptFont();
		setSyntaxHighlighting();
		messageField = new JTextField(20);
		messageField.setEditable(false);
		validateButton = new JButton(LocalizedStringRepository.get("container.validate"));
		// Enabled by elementSelected once a tree node is selected, because validation depends on
		// whether that element is simple.
		validateButton.setEnabled(false);
		validateButton.addActionListener(this);

		hasResultCheckBox.addActionListener(this);
		uniqueGeneratorBox.addActionListener(this);

		// Paired with removeListener in onEditorClose; until then onAction receives every scenario
		// action.
		ProcessScenarioBase.addListener(this);
	}

	/**
	 * Puts a line number margin for the text pane into the row header of its scroll pane.
	 */
	private static void setLineNumberMargin(JScrollPane scrollPane, JTextPane textPane) {
		JPanel rowHeader = new JPanel(new BorderLayout());
		rowHeader.add(new LineNumberMargin(textPane), BorderLayout.WEST);
		scrollPane.setRowHeaderView(rowHeader);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Other change sources are ignored; only preference changes refresh the script font.
		if (e.getSource() instanceof GuiPreferences) {
			setScriptFont();
		}
	}

	private void setScriptFont() {
		Font scriptFont = GuiPreferences.getPreferredScriptFont();
		beforeEditor.setFont(scriptFont);
		afterEditor.setFont(scriptFont);
		leaveEditor.setFont(scriptFont);
	}

	private void setSyntaxHighlighting() {
		Font scriptFont = GuiPreferences.getPreferredScriptFont();
		DBTargetHighlitedDocument beforeDocument = new DBTargetHighlitedDocument(scriptFont);
		DBTargetHighlitedDocument afterDocument = new DBTargetHighlitedDocument(scriptFont);
		DBTargetHighlitedDocument leaveDocument = new DBTargetHighlitedDocument(scriptFont);
		beforeEditor.setDocument(beforeDocument);
		afterEditor.setDocument(afterDocument);
		leaveEditor.setDocument(leaveDocument);
	}

	/**
	 * Six columns and eight rows: row 0 holds the header, columns 0 and 1 hold the database,
	 * mapping, type, element tree and key controls, and columns 2 to 5 hold mode, parameters,
	 * flags, script tabs, message and validate button. Row 4 is the only filling row; it holds the
	 * tree and the top part of the script tabs.
	 */
	protected void layoutComponents() {
		final double f = TableLayout.FILL;
		final double p = TableLayout.PREFERRED;
		double[] col = { 80, p, p, f, p, p };
		int maxCol = col.length - 1;
		// @formatter:off
		double[] row = { 
				p, 
				p, 
				p, 
				p, 
				f, 
				p, p, p };
		// @formatter:on

		TableLayout layout = new TableLayout(col, row);
		layout.setVGap(4);
		layout.setHGap(4);

		settingsPanel = new JPanel(layout);
		settingsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		settingsPanel.add(super.headerPanel, new TableLayoutConstraints(0, 0, maxCol, 0));

		int line = 1;
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.database")),
				new TableLayoutConstraints(0, line, 0, line, TableLayoutConstraints.RIGHT, TableLayoutConstraints.CENTER));
		// line is 1 here, so the panel goes to column 1 of row 1.
		settingsPanel.add(databaseSelectPanel, new TableLayoutConstraints(line, line));
		line++;

		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.mapping")),
				new TableLayoutConstraints(0, line, 0, line, TableLayoutConstraints.RIGHT, TableLayoutConstraints.CENTER));
		settingsPanel.add(mappingSelectBox, new TableLayoutConstraints(1, line));
		line++;

		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.target_type")),
				new TableLayoutConstraints(0, line, 0, line, TableLayoutConstraints.RIGHT, TableLayoutConstraints.CENTER));
		settingsPanel.add(typeSelectBox, new TableLayoutConstraints(1, line));
		line++;

		settingsPanel.add(targetTreePane, new TableLayoutConstraints(0, line, 1, line));
		line++;

		settingsPanel.add(keyButton,
				new TableLayoutConstraints(0, line, 0, line, TableLayoutConstraints.RIGHT, TableLayoutConstraints.CENTER));
		settingsPanel.add(keyComboBox, new TableLayoutConstraints(1, line));
		line++;

		settingsPanel.add(overrideKeyBox, new TableLayoutConstraints(1, line));
		line++;

		settingsPanel.add(allAttributesButton,
				new TableLayoutConstraints(0, line, 1, line, TableLayoutConstraints.CENTER, TableLayoutConstraints.CENTER));

		// Restarts at row 1 to fill the right-hand columns beside the controls already placed.
		line = 1;
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.mode")),
				new TableLayoutConstraints(2, line));
		settingsPanel.add(modeBox, new TableLayoutConstraints(3, line, 4, line));
		settingsPanel.add(uniqueGeneratorBox, new TableLayoutConstraints(5, line));
		line++;

		Box parBox = Box.createHorizontalBox();
		parBox.add(otherParametersButton);
		parBox.add(Box.createHorizontalStrut(4));
		parBox.add(hasResultCheckBox);
		settingsPanel.add(parBox, new TableLayoutConstraints(3, line));
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.max_error_count")),
				new TableLayoutConstraints(4, line, 4, line, TableLayoutConstraints.RIGHT, TableLayoutConstraints.CENTER));
		settingsPanel.add(maxErrorCountField, new TableLayoutConstraints(5, line));
		line++;

		Box propsBox = Box.createHorizontalBox();
		propsBox.add(updateNullsBox);
		propsBox.add(Box.createHorizontalStrut(4));
		propsBox.add(useBatchModeBox);
		settingsPanel.add(propsBox, new TableLayoutConstraints(3, line));
		// Developers get the default batch size checkbox; others see a disabled label beside the
		// count field.
		if (isDeveloper) {
			settingsPanel.add(useDefaultBatchModeBox, new TableLayoutConstraints(4, line));
		} else {
			JLabel label = new JLabel(LocalizedStringRepository.get("description.max_batch_count"));
			label.setEnabled(false);
			settingsPanel.add(label, new TableLayoutConstraints(4, line, 4, line, TableLayoutConstraints.RIGHT,
					TableLayoutConstraints.CENTER));
		}
		settingsPanel.add(maxBatchCountField, new TableLayoutConstraints(5, line));
		line++;

		// The script tabs span rows 4 and 5, so they take the filling row as well.
		settingsPanel.add(scriptTabs, new TableLayoutConstraints(2, line, maxCol, line + 1));
		line += 2;

		settingsPanel.add(infoLabel, new TableLayoutConstraints(2, line, 2, line, TableLayoutConstraints.RIGHT,
				TableLayoutConstraints.CENTER));
		settingsPanel.add(messageField, new TableLayoutConstraints(3, line, maxCol, line));
		line++;

		settingsPanel.add(validateButton, new TableLayoutConstraints(2, line, maxCol, line,
				TableLayoutConstraints.CENTER, TableLayoutConstraints.CENTER));
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	/**
	 * Accepts a mapping only when it is among the referrers of some message type whose isBoType
	 * property is the string true; every type is scanned for each mapping offered.
	 */
	private boolean isBoMapping(ScenarioElementInfo<InternalMessageMapping> mappingInfo) {
		for (ScenarioElementInfo<MessageType> typeInfo : scenario.getInfos("MessageType")) {
			String val = typeInfo.getProperty("isBoType");
			if ("true".equals(val)) {
				Reference<MessageType> typeRef = typeInfo.getReference();
				List<ScenarioElementInfo<?>> referrers = scenario.getReferrers(typeRef);
				if (referrers.contains(mappingInfo)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Keys by node id; a later script with the same id replaces an earlier one.
	 */
	private void fillElementMap(Collection<BoScript> scripts) {
		for (BoScript script : scripts) {
			elementMap.put(script.getTypeNodeId(), script);
		}
	}

	/**
	 * onInit true stands for a new channel, whose widgets are reset to defaults instead of read
	 * from the configuration. The item listeners of the two combo boxes are added only at the end,
	 * so the selections made while loading do not run itemStateChanged.
	 */
	@Override
	protected void readChannelState(boolean onInit) {

		super.readChannelState(onInit);

		BoDatabaseTargetConfig config = (BoDatabaseTargetConfig) channel;

		useConverters = onInit ? false : config.isUseConverters();

		databaseSelectPanel.initialize(scenario);

		// Limits the mapping list to mappings accepted by isBoMapping.
		mappingSelectBox.setFilter(new ScenarioFilter<InternalMessageMapping>() {

			@Override
			public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<InternalMessageMapping> info) {
				return isBoMapping(info);
			}
		});
		mappingSelectBox.initialize(scenario, LocalizedStringRepository.get("description.ltno_mappinggt"));
		typeSelectBox.setFilter(new DBTypeFilter());
		typeSelectBox.initialize(scenario);
		showInfo("");

		scriptBuilder = new BoScriptBuilder();

		if (onInit == false) {

			Reference<DatabaseEnvironmentEntry> dbref = config.getDatabaseReference();
			databaseSelectPanel.selectByReference(dbref);

			String method = config.getUniqueIdGenerationMethod();
			uniqueGeneratorBox.setSelectedItem(method);
			hasResultCheckBox.setSelected(config.hasResult());
			maxErrorCountField.setText(Integer.toString(config.getMaxErrCount()));

			useBatchModeBox.setSelected(config.isUseBatchMode());
			// Example: with the default flag set the field shows the default batch count whatever
			// count is stored.
			int maxBatchCount = config.isUseDefaultBatchCount() ? BoDatabaseTargetConfig.getDefaultBatchCount() : config
					.getMaxBatchCount();
			if (isDeveloper) {
				useDefaultBatchModeBox.setSelected(config.isUseDefaultBatchCount());
			}
			maxBatchCountField.setText(Integer.toString(maxBatchCount));

			// Loads into the current elementMap, which the next steps register as the cache of the
			// configured type.
			fillElementMap(config.getScripts());
			modeMap = config.getMappingModes();
			keyMap = config.getUsedKeys();
			procMap = config.getProcessingProps();
			// Without stored props a fresh map is used, and nodes then default to preferring
			// mapping keys.
			if (procMap == null) {
				procMap = new HashMap<>();
				defaultPreferMappingKey = true;
			}

			targetTypeRef = config.getTargetType();
			if (targetTypeRef != null) {
				storedElementMaps.put(targetTypeRef, elementMap);
			}
			// Order matters: the stored type is selected first, then the mapping, then
			// loadMappingTargetRef may switch the type to the mapping's target, and
			// loadTargetTypeTree reads whichever type the combo box ends up showing.
			typeSelectBox.selectByReference(targetTypeRef);

			Reference<InternalMessageMapping> mappingRef = config.getMessageMapping();

			mappingSelectBox.selectByReference(mappingRef);
			loadMappingTargetRef();
			loadTargetTypeTree();

			// The default operation's parameters become channelParameters, which getParameters
			// merges in later.
			ServiceInterface defaultOp = scenario.load(config.getDefaultOperation());
			channelParameters = defaultOp.getParameter();

			changeTargetTree();
		} else {
			mappingSelectBox.selectByReference(null);
			typeSelectBox.selectByReference(null);
			overrideKeyBox.setEnabled(false);
			hasResultCheckBox.setSelected(false);
			if (isDeveloper) {
				useDefaultBatchModeBox.setSelected(false);
			}
			maxBatchCountField.setText(Integer.toString(BoDatabaseTargetConfig.getDefaultBatchCount()));
		}
		// Runs after the checkboxes and fields hold their values, since it derives enabled states
		// from them.
		setBatchModeState();
		typeSelectBox.addItemListener(this);
		mappingSelectBox.addItemListener(this);
	}

	/**
	 * Builds mapping properties, then the standard parameters, then the optional result parameter,
	 * then channel parameters with unseen names. Example: mapping properties a and b with channel
	 * parameters b and c give a, b, the standard ones, c. With allowMessages false, MESSAGE-typed
	 * entries are dropped. Also sets targetTypeRef to the mapping's target.
	 */
	private List<Parameter> getParameters(Reference<InternalMessageMapping> mappingRef, boolean hasResultMsg,
			boolean allowMessages) {
		List<Parameter> paramList = new ArrayList<>();
		if (mappingRef != null) {
			InternalMessageMapping mapping = scenario.load(mappingRef);
			targetTypeRef = mapping.getTarget();
			paramList.addAll(mapping.getProperties());
		}
		BoDatabaseTargetConfig.addParameters(paramList, mappingRef != null);
		if (hasResultMsg) {
			paramList.add(BoDatabaseTargetConfig.makeResultParameter());
		}
		Set<String> parNames = new HashSet<>();
		for (Parameter par : paramList) {
			parNames.add(par.getName());
		}
		for (Parameter par : channelParameters) {
			String parName = par.getName();
			if (!parNames.contains(parName)) {
				paramList.add(par);
			}
		}
		if (allowMessages) {
			return paramList;
		}
		List<Parameter> simpleList = new ArrayList<>();
		for (Parameter par : paramList) {
			if (par.getType() != PropertyTypes.MESSAGE) {
				simpleList.add(par);
			}
		}
		return simpleList;
	}

	@Override
	protected void writeChannelState() throws EpiBaseException {

		super.writeChannelState();

		BoDatabaseTargetConfig config = (BoDatabaseTargetConfig) channel;

		config.setDatabaseReference(databaseSelectPanel.getSelectedReference());

		String uniqueIdGenerationMethod = (String) uniqueGeneratorBox.getSelectedItem();
		config.setUniqueIdGenerationMethod(uniqueIdGenerationMethod);

		// Local value read from the combo box; it hides the field of the same name.
		Reference<MessageType> targetTypeRef = typeSelectBox.getSelectedReference();
		Reference<InternalMessageMapping> mappingRef = mappingSelectBox.getSelectedReference();
		boolean hasResultMsg = hasResultCheckBox.isSelected();
		// The default operation gets the full parameter list, message parameters included, and is
		// stored back into the scenario.
		ServiceInterface defaultOp = scenario.load(config.getDefaultOperation());
		List<Parameter> paramList = getParameters(mappingRef, hasResultMsg, true);
		defaultOp.setParameter(paramList);
		scenario.store(defaultOp);
		config.setTargetType(targetTypeRef);
		config.setHasResultMsg(hasResultMsg);
		config.setMessageMapping(mappingRef);

		config.setUseBatchMode(useBatchModeBox.isSelected());
		if (isDeveloper) {
			// Only developers write a batch count; an empty or non-numeric field stores 100.
			int maxBatchCount = parseIntValue(maxBatchCountField.getText(), 100);
			config.setMaxBatchCount(maxBatchCount);
			config.setUseDefaultBatchCount(useDefaultBatchModeBox.isSelected());
		}

		// An empty or non-numeric field stores 0.
		int maxErrorCount = parseIntValue(maxErrorCountField.getText(), 0);
		config.setMaxErrCount(maxErrorCount);

		List<BoScript> scripts = new ArrayList<>();

		// Saves the open node's edits first, so they are included in the scripts collected below.
		storeLastChanges();
		for (BoScript script : elementMap.values()) {
			// Scripts without text are not written to the configuration.
			if (script.hasText()) {
				scripts.add(script);
			}
		}

		config.setUseConverters(useConverters);
		config.setMappingModes(modeMap);
		config.setUsedKeys(keyMap);
		config.setProcessingProps(procMap);
		config.setScripts(scripts);
	}

	/**
	 * Example: "12" gives 12, while "" or " 12" gives the default, the latter after a logged
	 * warning because parseInt rejects the space.
	 */
	private int parseIntValue(String text, int defaultValue) {
		if (text.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "invalid integer " + text, e);
			return defaultValue;
		}
	}

	private void showError(String message) {
		infoLabel.setText("Error");
		messageField.setText(message);
	}

	private void showInfo(String message) {
		infoLabel.setText("Info");
		messageField.setText(message);
	}

	/**
	 * Types other than before change and after enter fall through to tab 2.
	 */
	private JTextPane getEditor(Trigger.Type type) {
		JScrollPane component;
		if (type == Trigger.Type.BEFORE_CHANGE) {
			component = (JScrollPane) scriptTabs.getComponentAt(0);
		} else if (type == Trigger.Type.AFTER_ENTER) {
			component = (JScrollPane) scriptTabs.getComponentAt(1);
		} else {
			component = (JScrollPane) scriptTabs.getComponentAt(2);
		}
		Component content = component.getViewport().getView();
		return (JTextPane) content;
	}

	private void setText(Trigger.Type type, String text) {
		JTextPane area = getEditor(type);
		area.setText(text);

		// tweak to enforce re-parsing
		DBTargetHighlitedDocument doc = (DBTargetHighlitedDocument) area.getDocument();
		doc.invalidate();
	}

	private void setCurrentEditor(Trigger.Type type) {
		if (type == Trigger.Type.BEFORE_CHANGE) {
			scriptTabs.setSelectedIndex(0);
		} else if (type == Trigger.Type.AFTER_ENTER) {
			scriptTabs.setSelectedIndex(1);
		} else {
			scriptTabs.setSelectedIndex(2);
		}
	}

	/**
	 * Returns the text pane inside the scroll pane of the selected tab.
	 */
	private JTextComponent getCurrentEditor() {
		JScrollPane component = (JScrollPane) scriptTabs.getSelectedComponent();
		Component content = component.getViewport().getView();
		return (JTextComponent) content;
	}

	/**
	 * Any index other than 0 or 1, including -1 with no tab selected, maps to before leave.
	 */
	private Trigger.Type getCurrentEditorType() {
		int tabIndex = scriptTabs.getSelectedIndex();
		if (tabIndex == 0) {
			return Trigger.Type.BEFORE_CHANGE;
		} else if (tabIndex == 1) {
			return Trigger.Type.AFTER_ENTER;
		} else {
			return Trigger.Type.BEFORE_LEAVE;
		}
	}

	/**
	 * Blank text passes. For a simple element the text must be one expression, with ";" handed to
	 * expectExpression, and nothing after it; otherwise it must be a sequence of statements that
	 * consumes the whole text. Errors surface as SyntaxException.
	 */
	private void validateCurrentSourceText() throws SyntaxException {
		String scriptText = getCurrentEditor().getText();

		TriggerParser parser = new TriggerParser(scriptText, getCurrentEditorType());

		parser.skipSpace();
		if (parser.atEnd()) {
			return;
		}

		if (selectedElement != null) {
			if (selectedElement.isSimple()) {
				parser.expectExpression(";");
				if (!parser.atEnd()) {
					parser.syntaxError("expected expression");
				}
			} else {
				// The loop body is empty because parsing consumes the input; the parsed statements
				// themselves are discarded.
				for (Statement next = parser.parseStatement(); next != null; next = parser.parseStatement()) {
				}

				if (!parser.atEnd()) {
					parser.syntaxError("expected statement");
				}
			}
		}
	}

	/**
	 * Writes the widget state of the selected node into modeMap, keyMap, procMap and elementMap;
	 * it must run before selectedElement changes. Mode, key and flags apply only to non-simple
	 * elements, and an empty key selection removes the node's key entry.
	 */
	private void storeLastChanges() {
		if (selectedElement != null) {
			String nodeId = selectedElement.getId();
			if (!selectedElement.isSimple()) {
				MappingMode selectedMode = (MappingMode) modeBox.getSelectedItem();
				modeMap.put(nodeId, selectedMode);
				Object usedKey = keyComboBox.getSelectedItem();
				if (usedKey == null) {
					keyMap.remove(nodeId);
				} else {
					keyMap.put(nodeId, (String) usedKey);
				}
				// Root elements get no processing props, matching elementSelected, which does not
				// load currentProcessingProps for them.
				if (!(selectedElement instanceof RootElementDef)) {
					currentProcessingProps.preferMappingKey = overrideKeyBox.isSelected();
					currentProcessingProps.writeNulls = updateNullsBox.isSelected();
					procMap.put(nodeId, currentProcessingProps);
				}
			}
			BoScript script = elementMap.get(nodeId);
			String beforeText = getEditor(Trigger.Type.BEFORE_CHANGE).getText();
			String afterText = getEditor(Trigger.Type.AFTER_ENTER).getText();
			String leaveText = getEditor(Trigger.Type.BEFORE_LEAVE).getText();
			// With no stored script a new one is made only when there is text: a lookup from the
			// before text for simple elements, a trigger script from all three texts otherwise.
			if (script == null) {
				if (selectedElement.isSimple()) {
					if (beforeText.length() == 0) {
						return;
					}
					String objectName = selectedElement.getOwner().getDisplayName();
					String attributeName = selectedElement.getSimpleName();
					script = new LookupStatement(nodeId, objectName, attributeName, null, beforeText);
				} else {
					if (beforeText.length() == 0 && afterText.length() == 0 && leaveText.length() == 0) {
						return;
					}
					String objectName = selectedElement.getSimpleName();
					script = new TriggerScript(nodeId, objectName, null, beforeText, afterText, leaveText);
				}
			} else {
				// Edits go into the clone, which then replaces the map entry; emptying all
				// relevant text removes the entry instead.
				script = script.clone();
				if (script instanceof LookupStatement) {
					LookupStatement lookup = (LookupStatement) script;
					if (beforeText.length() == 0) {
						elementMap.remove(nodeId);
						return;
					}
					lookup.setText(beforeText);
				} else {
					TriggerScript triggerScript = (TriggerScript) script;
					if (beforeText.length() == 0 && afterText.length() == 0 && leaveText.length() == 0) {
						elementMap.remove(nodeId);
						return;
					}

					triggerScript.setBeforeText(beforeText);
					triggerScript.setAfterText(afterText);
					triggerScript.setLeaveText(leaveText);
				}
			}
			elementMap.put(nodeId, script);
		}

		// Clears the message line after the node is saved.
		showInfo("");
	}

	/**
	 * Enables the prefer-mapping-keys box only with a mapping. Returns true only when the
	 * mapping's target differs from targetTypeRef, in which case the field and the type combo box
	 * switch to it; no mapping or the same target gives false.
	 */
	private boolean loadMappingTargetRef() {

		Reference<InternalMessageMapping> mappingRef = mappingSelectBox.getSelectedReference();
		overrideKeyBox.setEnabled(mappingRef != null);
		if (mappingRef != null) {
			InternalMessageMapping mapping = scenario.load(mappingRef);
			if (!mapping.getTarget().equals(targetTypeRef)) {
				targetTypeRef = mapping.getTarget();
				typeSelectBox.selectByReference(targetTypeRef);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the type from the combo box. No type, or an error while building the content tree,
	 * returns false and leaves targetTreeDef null, the error going to the message line.
	 */
	private boolean loadTargetTypeTree() {
		targetTreeDef = null;
		targetTypeRef = typeSelectBox.getSelectedReference();
		if (targetTypeRef == null) {
			return false;
		}

		MessageType targetType = scenario.load(targetTypeRef);
		allAttributesButton.setEnabled(true);
		try {
			targetTreeDef = targetType.getContentTree(scenario);
			scriptBuilder.buildOriginalScripts(targetTreeDef);
			return true;
		} catch (EpiBaseException e) {
			showError(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Keeps the old tree when no definition is loaded; otherwise builds a fresh root with the
	 * all-attributes setting and expands the path to its first child.
	 */
	private void changeTargetTree() {
		if (targetTreeDef == null) {
			return;
		}

		TypeTreeNode rootNode = new TypeTreeNode(null, targetTreeDef, targetTreeDef.getSimpleName(),
				allAttributesButton.isSelected(), elementMap);
		targetTreeModel.setRoot(rootNode);

		if (rootNode.getChildCount() > 0) {
			TypeTreeNode childNode = rootNode.getChildAt(0);
			TreePath path = new TreePath(new TypeTreeNode[] { rootNode, childNode });
			targetTree.expandPath(path);
		}
	}

	/**
	 * Loads a node into the widgets; null clears all three script texts and disables the mode box.
	 * For trigger scripts the tab opened is the first with text in the order after enter, before
	 * change, before leave, defaulting to before change.
	 */
	private void elementSelected(XMLElementDef def) {

		selectedElement = def;
		selectedKey = null;
		validateButton.setEnabled(selectedElement != null);

		String infoText = "";
		String beforeText = "";
		String afterText = "";
		String leaveText = "";
		MappingMode mappingMode = null;

		if (selectedElement != null) {
			String nodeId = selectedElement.getId();
			BoScript script = elementMap.get(nodeId);
			if (script != null) {
				if (script instanceof LookupStatement) {
					LookupStatement lookup = (LookupStatement) script;
					String attributeName = lookup.getAttributeName();
					String referenced = lookup.getReferencedObject();
					if (referenced == null) {
						infoText = "Lookup " + attributeName;
					} else {
						infoText = String.format("Lookup: %s references %s", attributeName, referenced);
					}
					beforeText = lookup.getText();
					setCurrentEditor(Trigger.Type.BEFORE_CHANGE);
				}
				if (script instanceof TriggerScript) {
					TriggerScript triggerScript = (TriggerScript) script;
					String objectName = selectedElement.getSimpleName();
					String relationName = triggerScript.getSubjectName();
					beforeText = triggerScript.getBeforeText();
					afterText = triggerScript.getAfterText();
					leaveText = triggerScript.getLeaveText();
					if (afterText.length() > 0) {
						setCurrentEditor(Trigger.Type.AFTER_ENTER);
					} else if (beforeText.length() > 0) {
						setCurrentEditor(Trigger.Type.BEFORE_CHANGE);
					} else if (leaveText.length() > 0) {
						setCurrentEditor(Trigger.Type.BEFORE_LEAVE);
					} else {
						setCurrentEditor(Trigger.Type.BEFORE_CHANGE);
					}
					if (relationName != null) {
						infoText = String.format("On creation of %s: Change relation table %s", objectName,
								relationName);
					} else {
						infoText = "On creation of " + objectName;
					}
				}
			} else {
				infoText = selectedElement.getSimpleName();
			}
			// The item listener is detached while the key model is refilled and reattached
			// afterwards, so refilling does not reach it.
			keyComboBox.removeItemListener(listenerAdapter);
			keyModel.removeAllElements();
			if (!(selectedElement instanceof RootElementDef) && !selectedElement.isSimple()) {
				mappingMode = modeMap.get(nodeId);
				if (mappingMode == null) {
					// Nodes without a stored mode default to INSERT.
					mappingMode = MappingMode.INSERT;
				}
				String usedKeyName = keyMap.get(nodeId);

				selectedKey = null;
				boolean keyExists = false;
				for (ElementKey keyDef : selectedElement.getKeys()) {
					// Reference keys are never offered for selection.
					if (keyDef.isReference()) {
						continue;
					}
					String keyName = keyDef.getName();
					if (keyName.equals(usedKeyName)) {
						selectedKey = keyDef;
						keyExists = true;
					}
					keyModel.addElement(keyName);
				}
				// Example: keyMap holds K1 for the node but the element no longer has a
				// non-reference K1, so the entry is dropped and the panel marked modified.
				if (usedKeyName != null && !keyExists) {
					keyMap.remove(nodeId);
					usedKeyName = null;
					setModified(true);
				}
				keyModel.setSelectedItem(usedKeyName);

				currentProcessingProps = procMap.get(nodeId);
				if (currentProcessingProps == null) {
					currentProcessingProps = new ProcessingProps();
					currentProcessingProps.preferMappingKey = defaultPreferMappingKey;
				}
				updateNullsBox.setSelected(currentProcessingProps.writeNulls);
				Reference<InternalMessageMapping> selectedMapping = mappingSelectBox.getSelectedReference();
				// Without a mapping the box is shown unchecked; loadMappingTargetRef also disables
				// it then.
				if (selectedMapping == null) {
					overrideKeyBox.setSelected(false);
				} else {
					overrideKeyBox.setSelected(currentProcessingProps.preferMappingKey);
				}
			} else {
				overrideKeyBox.setSelected(false);
				updateNullsBox.setSelected(false);
			}
			keyComboBox.addItemListener(listenerAdapter);
		}

		showInfo(infoText);
		setText(Trigger.Type.BEFORE_CHANGE, beforeText);
		setText(Trigger.Type.AFTER_ENTER, afterText);
		setText(Trigger.Type.BEFORE_LEAVE, leaveText);
		if (mappingMode != null) {
			// The listener is detached while the mode is set programmatically and attached again
			// afterwards.
			modeBox.removeItemListener(listenerAdapter);
			modeBox.setSelectedItem(mappingMode);
			modeBox.setEnabled(true);
			modeBox.addItemListener(listenerAdapter);
		} else {
			modeBox.setEnabled(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		// Rebuilds the tree with or without all attributes; unlike changeTargetTree this does not
		// expand the first child.
		if (source == allAttributesButton) {
			if (targetTreeDef == null) {
				return;
			}
			TypeTreeNode rootNode = new TypeTreeNode(null, targetTreeDef, targetTreeDef.getSimpleName(),
					allAttributesButton.isSelected(), elementMap);
			targetTreeModel.setRoot(rootNode);
		} else if (source == keyComboBox) {
			// Resolves the chosen name to a non-reference key of the selected element; no match
			// leaves selectedKey null.
			Object selectedKeyName = keyComboBox.getSelectedItem();
			selectedKey = null;
			if (selectedKeyName != null) {
				for (ElementKey keyDef : selectedElement.getKeys()) {
					if (keyDef.isReference()) {
						continue;
					}
					String keyName = keyDef.getName();
					if (keyName.equals(selectedKeyName)) {
						selectedKey = keyDef;
					}
				}
			}
		} else if (source == keyButton) {
			if (selectedKey != null) {
				showKey();
			}
		} else if (source == validateButton) {
			try {
				validateCurrentSourceText();
				showInfo("ok");
			} catch (SyntaxException e) {
				showError(e.toString());
			}
		} else if (source == hasResultCheckBox) {
			setBatchModeState();
		} else if (source == otherParametersButton) {
			editParameters();
		} else if (source == useBatchModeBox) {
			setBatchModeState();
		} else if (source == useDefaultBatchModeBox) {
			setBatchModeState();
		} else if (source == uniqueGeneratorBox) {
			setBatchModeState();
		}
	}

	/**
	 * Opens a modal dialog with a read-only table of the selected key, at least 300 pixels wide.
	 * The owner frame is used only when the button's root window is a Frame, otherwise null.
	 */
	private void showKey() {
		Component root = SwingUtilities.getRoot(keyButton);
		Frame frame = null;
		if (root instanceof Frame) {
			frame = (Frame) root;
		}
		KeyTableModel tableModel = new KeyTableModel(selectedKey);
		JTable keyTable = new JTable(tableModel);
		keyTable.setEnabled(false);
		JTableHeader keyTableHeader = keyTable.getTableHeader();
		keyTableHeader.setReorderingAllowed(false);
		Font font = keyTableHeader.getFont();
		keyTableHeader.setFont(font.deriveFont(Font.BOLD));
		Box tableBox = Box.createVerticalBox();
		tableBox.add(keyTableHeader);
		tableBox.add(keyTable);

		JPanel keyPanel = new JPanel(new BorderLayout());
		keyPanel.add(tableBox, BorderLayout.CENTER);
		keyPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 2));
		Dimension panelSize = keyPanel.getPreferredSize();
		if (panelSize.width < 300) {
			Dimension newSize = new Dimension(300, panelSize.height);
			keyPanel.setMinimumSize(newSize);
			keyPanel.setPreferredSize(newSize);
		}

		String title = LocalizedStringRepository.get("dialog.elements_of_{0}", selectedKey.getName());
		JDialog dialog = JDialogHelper.createDialog(frame, keyPanel, title, true);
		dialog.setLocationRelativeTo(keyButton);
		dialog.setVisible(true);
	}

	/**
	 * The dialog shows the merged parameters without message-typed ones and without the result
	 * parameter. On confirmation its whole list becomes channelParameters, mapping and standard
	 * parameters included; getParameters skips those names later, so they are not duplicated.
	 */
	private void editParameters() {
		Reference<InternalMessageMapping> mappingRef = mappingSelectBox.getSelectedReference();
		List<Parameter> parameters = getParameters(mappingRef, false, false);
		PropertiesPanelDescriptor propPanel = new PropertiesPanelDescriptor(parameters, SimpleTypes.values(), null,
				true);
		Dimension dimension = null;
		if (propPanel.showDialog(settingsPanel,
				LocalizedStringRepository.get("dialog.configure_additional_parameters"), dimension)) {
			parameters = propPanel.getProperties();
			channelParameters = parameters;
			setModified(true);
		}
	}

	/**
	 * Batch mode is allowed only without a result message and when the generator is not the max-id
	 * one. Example: checking has result disables the batch box; for developers it also disables
	 * the default box and the count field and resets the count to the default. Non-developers
	 * never get an editable count field.
	 */
	private void setBatchModeState() {
		String uniqueIdGenerationMethod = (String) uniqueGeneratorBox.getSelectedItem();
		String maxIdMethodName = GeneratorFactory.getName(MaxIdGeneratorFactory.class);
		boolean allowBatchMode = !hasResultCheckBox.isSelected() && !maxIdMethodName.equals(uniqueIdGenerationMethod);
		boolean useBatchMode = useBatchModeBox.isSelected() && allowBatchMode;
		useBatchModeBox.setEnabled(allowBatchMode);
		boolean allowBatchCount;
		if (isDeveloper) {
			useDefaultBatchModeBox.setEnabled(useBatchMode);
			allowBatchCount = !useDefaultBatchModeBox.isSelected() && useBatchMode;
			if (!allowBatchCount) {
				int maxBatchCount = BoDatabaseTargetConfig.getDefaultBatchCount();
				maxBatchCountField.setText(Integer.toString(maxBatchCount));
			}
		} else {
			allowBatchCount = false;
		}
		maxBatchCountField.setEnabled(allowBatchCount);
	}

	@Override
	public void itemStateChanged(ItemEvent evt) {
		// Only selections count; deselection events are ignored.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			// A mapping whose target equals the current type changes nothing else. If selecting
			// the new target type fires an item event, that nested call returns early because
			// targetTypeRef already matches.
			if (evt.getSource() == mappingSelectBox && !loadMappingTargetRef()) {
				return;
			}

			if (evt.getSource() == typeSelectBox) {
				Reference<MessageType> selectedType = typeSelectBox.getSelectedReference();
				if (selectedType != null && selectedType.equals(targetTypeRef)) {
					return;
				}
			}
			// On success the script map of the new type is taken from the cache, or built from the
			// initial scripts and cached when it is empty.
			if (loadTargetTypeTree()) {
				elementMap = getStoredElementMap();
				if (elementMap.isEmpty()) {
					fillElementMap(scriptBuilder.getInitialScripts());
					storedElementMaps.put(targetTypeRef, elementMap);
				}
			}
			// Modes, keys and flags belong to nodes of the old tree, so they are dropped before
			// the tree is rebuilt and the selection cleared.
			modeMap.clear();
			keyMap.clear();
			procMap.clear();
			changeTargetTree();
			elementSelected(null);
		}

	}

	/**
	 * Returns a new empty map when the type has none cached; the caller decides whether to cache
	 * it.
	 */
	private Map<String, BoScript> getStoredElementMap() {
		Map<String, BoScript> storedMap = storedElementMaps.get(targetTypeRef);
		if (storedMap == null) {
			storedMap = new HashMap<>();
		}
		return storedMap;
	}

	@Override
	public void valueChanged(TreeSelectionEvent event) {
		TreePath path = event.getPath();
		// Reselecting the same path would otherwise save and reload the same node.
		if (path.equals(selectedPath)) {
			return;
		}

		// Saving must come before selectedPath and selectedElement move to the new node.
		storeLastChanges();

		selectedPath = path;

		TypeTreeNode selectedNode = (TypeTreeNode) selectedPath.getLastPathComponent();
		elementSelected(selectedNode.getElementDef());

	}

	@Override
	public void onEditorClose() {
		super.onEditorClose();
		ProcessScenarioBase.removeListener(this);
	}

	@Override
	public void onAction(ScenarioAction action, Reference<?> reference, ScenarioElement element) {
		// Reacts only to changes of the current target type: after reloading its tree, every key
		// choice whose name no longer exists on the same element id is dropped. Example: keyMap
		// maps node n1 to K, but the new tree has K only on n2, so the n1 entry is removed and the
		// panel marked modified.
		if (action == ScenarioAction.CHANGED_ELEMENT && reference != null && reference.equals(targetTypeRef)) {
			if (loadTargetTypeTree()) {
				List<ElementKey> allKeys = new ArrayList<>(10);
				targetTreeDef.getAllKeys(allKeys);
				// Iterates over a copy of the key set because entries are removed inside the loop.
				List<String> usedKeyNodes = new ArrayList<>(keyMap.keySet());
				for (String usedKeyNode : usedKeyNodes) {
					String usedKeyName = keyMap.get(usedKeyNode);
					boolean found = false;
					for (ElementKey key : allKeys) {
						if (key.getName().equals(usedKeyName) && usedKeyNode.equals(key.getElementDef().getId())) {
							found = true;
							break;
						}
					}
					if (!found) {
						String keyName = keyMap.remove(usedKeyNode);
						// When the affected node is selected, the stale name also leaves the combo
						// box and its selection is cleared if it was chosen.
						if (selectedElement != null && usedKeyNode.equals(selectedElement.getId())) {
							keyModel.removeElement(keyName);
							Object selectedKeyName = keyModel.getSelectedItem();
							if (keyName.equals(selectedKeyName)) {
								keyModel.setSelectedItem(null);
							}
						}
						setModified(true);
					}
				}
			}

		}
	}
}
