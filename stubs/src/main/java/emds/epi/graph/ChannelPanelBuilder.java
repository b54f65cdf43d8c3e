// Stand-in for the platform's emds.epi.graph.ChannelPanelBuilder: the base of a channel type's editor
// in the designer. The designer creates the components, reads the channel into them, lays them out
// and shows the settings panel; on save it writes them back into the channel.
package emds.epi.graph;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ChannelPanelBuilder {

	protected Channel channel;
	protected ProcessScenario scenario;
	protected Logger logger = Logger.getLogger(getClass().getName());
	/** Shows the channel's name and type above the settings. */
	protected JPanel headerPanel;
	/** Marks the editor modified when a component it listens to changes. */
	protected ListenerAdapter listenerAdapter = new ListenerAdapter();

	/** Opens the editor on the channel: creates, reads (onInit for a new channel) and lays out. */
	public void initialize(ProcessScenario scenario, Channel channel, boolean onInit) {
		this.scenario = scenario;
		this.channel = channel;
		createComponents();
		readChannelState(onInit);
		layoutComponents();
	}

	/** Writes the components into the channel. */
	public void save() throws EpiBaseException {
		writeChannelState();
	}

	protected void createComponents() {
		headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.add(new JLabel(channel.getName() + " (" + channel.getChannelTypeName() + ")"));
	}

	protected void layoutComponents() {
	}

	protected void readChannelState(boolean onInit) {
	}

	protected void writeChannelState() throws EpiBaseException {
	}

	protected Channel getChannel() {
		return channel;
	}

	protected abstract Container getSettingsPanel();

	/** The panel the designer shows. */
	public Container getComponent() {
		return getSettingsPanel();
	}

	/** The example host asks no editor whether it was modified: nothing to keep. */
	public void setModified(boolean modified) {
	}

	public void onEditorClose() {
	}

	/** Listens to the editor's components and marks the editor modified. */
	public class ListenerAdapter implements ItemListener, ActionListener {

		private boolean pressed;

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (!pressed)
				setModified(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!pressed)
				setModified(true);
		}

		/** Presses of the component (a button that only shows something) do not modify. */
		public void dontModifyPanelWhenMousePressed(JComponent component) {
			component.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					pressed = true;
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					pressed = false;
				}
			});
		}
	}
}
