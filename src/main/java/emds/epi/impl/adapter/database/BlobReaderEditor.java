/*
 * Swing form for editing a BlobReaderConfig. createComponents builds the widgets and
 * layoutComponents places them. readChannelState loads the config into the widgets, and
 * writeChannelState stores the widgets back into the config and aligns the default operation with
 * the parameters. The content type field cannot be edited by the user; it shows the stored value
 * and is updated from the default content type of the deserializer picked in the serializer
 * component.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JInfoCalllbackProperty;
import emds.util.swing.JInfoDetailSettingColl;

import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is the editor for the configuration class BlobReaderConfig
 * 
 */
public class BlobReaderEditor extends FormChannelEditor
{

    private JEnvironmentPanel<DatabaseEnvironmentEntry> databaseConnection;

    private JTextField                whereStatement;
    private JTextField                table;
    private JTextField                column;
    private JTextField                contentTypeField;

    private SerializerConfigComponent2 serializerConfigComponent;
    private PropertiesPanelDescriptor propPanel;
    private JInfoDetailSettingColl    jxTaskPaneProp;

    @SuppressWarnings("unchecked")
    @Override
    protected void createComponents()
    {
        super.createComponents();
        this.databaseConnection = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);
        this.whereStatement = new JTextField();
        this.table = new JTextField();
        this.column = new JTextField();
        this.contentTypeField = new JTextField();
        // The field is filled only from the config or from the serializer change listener, so the
        // stored content type always comes from one of these.
        this.contentTypeField.setEditable(false);

        this.propPanel = new PropertiesPanelDescriptor(null, null, null, true);
        // Keeps at least four rows visible in the parameter table.
        this.propPanel.setMinRowCount(4);
        this.jxTaskPaneProp = new JInfoDetailSettingColl();
        // Ingoing mode matches the serializer config and stream steps that BlobReader.init reads.
        this.serializerConfigComponent = new SerializerConfigComponent2(SerializerMode.INGOING, null);
        // The listener is added once, with the component, so it is registered before
        // readChannelState's setConfig and that call already updates the content type field.
        this.serializerConfigComponent.addChangeListener(new ChangeListener()
        {

            @Override
            public void stateChanged(ChangeEvent e)
            {
                MessageSerializationConfig selectedConfig = BlobReaderEditor.this.serializerConfigComponent.getConfig();
                // With no selection, the field keeps its previous text.
                if (selectedConfig != null)
                {
                    String contentType = selectedConfig.getDefaultContentType();
                    BlobReaderEditor.this.contentTypeField.setText(contentType);
                }
            }
        });
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        appendComponent(LocalizedStringRepository.get("description.database"), databaseConnection);
        this.jxTaskPaneProp.setDescription(LocalizedStringRepository.get("description.define_the_interface_parameters_of_the_channel_"));
        this.jxTaskPaneProp.setCallback(new JInfoCalllbackProperty(this.propPanel));
        this.jxTaskPaneProp.append(this.propPanel.getPanelComponent());
        appendComponent(LocalizedStringRepository.get("description.properties"), this.jxTaskPaneProp);
        appendSeparator(LocalizedStringRepository.get("description.inbound_processing"));
        appendComponent(LocalizedStringRepository.get("description.table_name"), table);
        appendComponent(LocalizedStringRepository.get("description.column_name"), column);
        appendComponent(LocalizedStringRepository.get("description.additional_(where_...)"), whereStatement);
        appendComponent(LocalizedStringRepository.get("description.deserializer"), this.serializerConfigComponent);
        appendComponent(LocalizedStringRepository.get("description.content_type"), this.contentTypeField);
    }


    @Override
    protected void readChannelState(boolean onInit)
    {
        super.readChannelState(onInit);
        BlobReaderConfig config = (BlobReaderConfig) channel;

        // The panel is initialized with the scenario before selectByReference, so the referenced
        // entry can be found among the scenario's databases.
        this.databaseConnection.initialize(scenario);
        this.databaseConnection.selectByReference(config.getDatabaseReference());
        this.propPanel.setProperties(config.getParameters());
        this.whereStatement.setText(config.getWhereStatement());
        this.table.setText(config.getTable());
        this.column.setText(config.getColumn());
        // This stored value may be replaced right away when setConfig below fires the change
        // listener.
        this.contentTypeField.setText(config.getContentType());

        MessageSerializationConfig deserializationConfig = config.getSerializationConfig(SerializerMode.INGOING);
        // A default deserializer is created only when the form is first opened and none is stored;
        // later reads pass a null config through unchanged.
        if (onInit && deserializationConfig == null)
        {
            deserializationConfig = OrchestraModelImpl.getInstance().newSerializer("in.binary");
        }
        List<StreamStepConfig> streamSteps = config.getStreamSteps(SerializerMode.INGOING);
        // initialize must run before setConfig so the component knows the scenario.
        serializerConfigComponent.initialize(scenario);

        serializerConfigComponent.setConfig(deserializationConfig, streamSteps);
    }

    @Override
    protected void writeChannelState() throws EpiBaseException
    {
        super.writeChannelState();
        BlobReaderConfig config = (BlobReaderConfig) channel;
        ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);

        config.setDatabaseReference(this.databaseConnection.getSelectedReference());
        config.setWhereStatement(this.whereStatement.getText());
        config.setTable(table.getText());
        config.setColumn(column.getText());

        // The same parameter list also drives prepareInterface at the end of this method.
        config.setParameters(this.propPanel.getProperties());

        MessageSerializationConfig deserializationConfig = serializerConfigComponent.getConfig();
        List<StreamStepConfig> steps = serializerConfigComponent.getFilterSteps();
        config.setSerializationConfig(deserializationConfig, SerializerMode.INGOING);
        config.setStreamSteps(steps, SerializerMode.INGOING);
        // Stores whatever the read-only field shows, which is the last value set from the config
        // or by the listener.
        config.setContentType(this.contentTypeField.getText());
        // Runs after all setters, so the default operation is aligned with the parameters just
        // written.
        interfaceHelper.prepareInterface(config.getDefaultOperation(), this.propPanel.getProperties());
    }

}
