// Stand-in for the platform's emds.epi.impl.adapter.stream.SerializerConfigComponent2: chooses the
// (de)serializer of a stream channel.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SerializerConfigComponent2 extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<String> serializers = new JComboBox<String>(new String[] { "in.xml", "in.binary" });
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private List<StreamStepConfig> steps = new ArrayList<StreamStepConfig>();

	/**
	 * @param mode the direction (only ingoing deserializers are offered here)
	 * @param owner the owning component (not used here)
	 */
	public SerializerConfigComponent2(SerializerMode mode, Object owner) {
		super(new BorderLayout());
		add(serializers, BorderLayout.CENTER);
		serializers.addActionListener(e -> {
			for (ChangeListener listener : listeners)
				listener.stateChanged(new ChangeEvent(this));
		});
	}

	public void initialize(ProcessScenario scenario) {
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void setConfig(MessageSerializationConfig config, List<StreamStepConfig> steps) {
		this.steps = steps;
		serializers.setSelectedItem(config != null ? config.getSerializerId() : null);
	}

	public MessageSerializationConfig getConfig() {
		String id = (String) serializers.getSelectedItem();
		return id != null ? OrchestraModelImpl.getInstance().newSerializer(id) : null;
	}

	public List<StreamStepConfig> getFilterSteps() {
		return steps;
	}
}
